package com.fenvetro.media.util;

import com.fenvetro.logging.Logging;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>SharedTempFile</code> represents a shared temporary file. File is shared among data input/output streams and
 * autmatically deleted when all streams are closed.<br/>
 * 
 * Can be used to download media files when RandomAccessInputStream is required for processing.
 * 
 * This class is thread safety.
 */
public class SharedTempFile implements SharedTempStream {
    private static final Logging log = Logging.getLogging(SharedTempFile.class);
    static { log.configureDebugEnabled(true); }

    private static final Object shutdownListLock = new Object();
    private static final List<SharedTempFile> shutdownList = new ArrayList<SharedTempFile>();
    private static volatile boolean shutdownPerformed = false;
    /**
     * Runs at VM exit. It closes and deletes every file still registered, then sets
     * shutdownPerformed so later constructors fail instead of leaving files behind.
     */
    private static final Thread cleanupThread = new Thread() {

        @Override
        public void run() {
            // Holding shutdownListLock keeps addToShutdownList from changing the list during
            // iteration. Each file's lock is taken inside this lock.
            synchronized (shutdownListLock) {
                // remove any file that's left in shutdown list
                for (SharedTempFile file : shutdownList)
                    file.closeAllStreamsAndDeleteFile();
                // make it impossible to add new files
                shutdownPerformed = true;
            }
        }
    };

    private static void addToShutdownList(SharedTempFile file) throws IOException {
        synchronized (shutdownListLock) {
            // Once the hook has run, a new file would never be deleted, so creation is refused.
            if (shutdownPerformed)
                throw new IOException("VM is shutting down, will not be able to remove temp file");
            shutdownList.add(file);
        }
    }

    private static void removeFromShutdownList(SharedTempFile file) {
        synchronized (shutdownListLock) {
            shutdownList.remove(file);
        }
    }

    static {
        // VM is shutting down: remove all files from the list
        try {
            // If the hook cannot be registered, the failure is only logged, and temporary files
            // are not removed at exit.
            Runtime.getRuntime().addShutdownHook(cleanupThread);
        } catch (Exception e) {
            log.error("Can't register shutdown hook to clean up temporary files", e);
        }
    }

    private final File file;
    private final Object lock = new Object();
    private final List<Closeable> openStreams = new ArrayList<Closeable>();
    /**
     * Set once the last tracked stream is closed and the file is deleted. After that, every get
     * method throws.
     */
    private boolean closed = false;

    /**
     * Constructs a new instance of <code>SharedTempFile</code> and creates an empty file underneath.
     * 
     * @param prefix - prefix string to be used in generating the file's name
     * @param suffix - suffix string to be used in generating the file's name
     * @throws IOException - if temporary file cannot be created
     */
    public SharedTempFile(String prefix, String suffix) throws IOException {
        // Registration comes first, so during shutdown the constructor fails before any file
        // exists.
        addToShutdownList(this);
        try {
            file = File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            removeFromShutdownList(this);
            throw e;
        }
    }

    /**
     * Creates a data output stream to write to this file.
     * 
     * @return data output stream
     * @throws FileNotFoundException - if file has been closed
     */
    public DataOutputStream getDataOutputStream() throws FileNotFoundException {
        DataOutputStream os;
        synchronized (lock) {
            // A file with no streams is deleted only when some stream is opened and closed again,
            // or at VM exit.
            if (closed)
                throw new FileNotFoundException("Temporary file has been closed: " + file);
            // FileOutputStream truncates the file, so each new output stream starts from an empty
            // file.
            os = new DataOutputStream(new FileOutputStream(file));
            openStreams.add(os);
        }
        if (log.debugEnabled())
            log.debug("+data output stream " + file);
        return os;
    }

    /**
     * Creates a file input stream to read from this file.
     * 
     * @return data input stream
     * @throws IOException - if file has been closed
     */
    public InputStream getInputStream() throws IOException {
        InputStream is;
        synchronized (lock) {
            if (closed)
                throw new FileNotFoundException("Temporary file has been closed: " + file);
            is = new FileInputStream(file);
            openStreams.add(is);
        }
        if (log.debugEnabled())
            log.debug("+input stream " + file);
        return is;
    }

    /**
     * Creates a random access file input stream to read from this file.
     * 
     * @return - random access data input stream
     * @throws FileNotFoundException - if file has been closed
     */
    public RandomAccessDataInput getRandomAccessDataInput() throws FileNotFoundException {
        FileRandomAccessDataInput radi;
        synchronized (lock) {
            if (closed)
                throw new FileNotFoundException("Temporary file has been closed: " + file);
            radi = new FileRandomAccessDataInput(new RandomAccessFile(file, "r"));
            openStreams.add(radi);
        }
        if (log.debugEnabled())
            log.debug("+random access stream " + file);
        return radi;
    }

    /**
     * Closes data output stream.
     * 
     * @param os - stream to close
     */
    public void close(DataOutputStream os) {
        if (log.debugEnabled())
            log.debug("-data output stream " + file);
        closeStream(os);
    }

    /**
     * Closes input stream.
     * 
     * @param is - stream to close
     */
    public void close(InputStream is) {
        if (log.debugEnabled())
            log.debug("-input stream " + file);
        closeStream(is);
    }

    /**
     * Closes random access input stream.
     * 
     * @param is - stream to close
     */
    public void close(RandomAccessDataInput is) {
        if (log.debugEnabled())
            log.debug("-random access stream " + file);
        // Only a stream from getRandomAccessDataInput may be passed here. Any other implementation
        // throws ClassCastException.
        closeStream((FileRandomAccessDataInput) is);
    }

    //=================== private instance methods ===================

    // closes all streams and deletes the file
    private void closeAllStreamsAndDeleteFile() {
        synchronized (lock) {
            // Skips a file that closeStream already deleted.
            if (closed)
                return;
            for (Closeable closeable : openStreams)
                try {
                    closeable.close();
                } catch (IOException e) {
                    log.error("Can't close stream for " + file);
                }
            openStreams.clear();
            deleteFile();
        }
    }

    // closes one of the streams
    private void closeStream(Closeable closeable) {
        synchronized (lock) {
            // An unknown or already closed stream is only logged, so closing the same stream twice
            // does nothing more.
            if (!openStreams.remove(closeable)) {
                log.error("Passed invalid open stream to close");
                return;
            }
            try {
                closeable.close();
            } catch (IOException e) {
                log.error("Can't close stream for " + file);
            }
            // The file is deleted as soon as the last tracked stream closes, whatever its kind.
            // Open the reader before closing the writer, or the data is gone.
            if (openStreams.isEmpty()) {
                deleteFile();
                closed = true;
            }
        }
        // This runs after the file lock is released. The shutdown hook takes shutdownListLock
        // before a file lock, so the opposite nesting here could deadlock.
        if (closed)
            removeFromShutdownList(this);
    }

    // deletes this file from the file system
    private void deleteFile() {
        // A failed delete is only logged, and the file stays on disk.
        if (!file.delete())
            log.error("Can't delete temporary file " + file);
        else
            if (log.debugEnabled())
                log.debug("Deleted temporary file " + file);
    }
}
