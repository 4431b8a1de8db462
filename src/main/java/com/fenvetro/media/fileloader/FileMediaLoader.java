package com.fenvetro.media.fileloader;

import com.fenvetro.media.MediaLoader;

/**
 * A loader whose readers can wait for a page to load and report their own closing.
 */
public interface FileMediaLoader extends MediaLoader {

    /**
     * Waits for the specified page number to be loaded.
     *
     * @param pageNumber page's sequence number
     */
    void awaitLoading(int pageNumber) throws InterruptedException;

    /**
     * Notifies this loader that the reader has been closed.
     */
    void notifyReaderClosed(FileMediaReader reader);
}
