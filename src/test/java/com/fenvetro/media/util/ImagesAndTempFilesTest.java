/*
 * Checks three utilities. ImageLoader reads numbered images stored beside a class into an
 * AnimatedImage, and throws a RuntimeException for a missing file. SharedTempFile hands out a
 * writer, a random-access reader and a sequential reader over one temporary file, and deletes the
 * file when the last of them is closed through it. CompositeInputStream reads its streams one
 * after another, lets a stream be dropped before it is read, and keeps reading streams added after
 * it reported the end.
 */
package com.fenvetro.media.util;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ImagesAndTempFilesTest implements ImageLoaderClient {

    @Test
    public void imagesLoadFromTheClientsPackage() {
        // Prefix, suffix and the index range 1 to 2 give two frames, which getImage then addresses
        // from 0.
        AnimatedImage animation = ImageLoader.loadAnimatedImage(ImagesAndTempFilesTest.class, "frame", ".png", 1, 2);
        assertEquals(2, animation.getImagesNumber());
        assertEquals(0xffff0000, animation.getImage(0).getRGB(3, 2));
        assertEquals(0xff0000ff, animation.getImage(1).getRGB(0, 0));
        assertEquals(4, ImageLoader.loadImage(ImagesAndTempFilesTest.class, "frame2.png").getWidth());
        try {
            ImageLoader.loadImage(ImagesAndTempFilesTest.class, "frame3.png");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void readersSeeTheWriterAndTheFileGoesWithItsLastStream() throws Exception {
        // nanoTime makes the prefix unique, so the temp-directory listing finds only this file.
        String prefix = "shared-" + System.nanoTime();
        SharedTempFile file = new SharedTempFile(prefix, ".bin");
        // Exactly one match shows the constructor already created the file on disk.
        File[] created = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith(prefix));
        assertEquals(1, created.length);
        DataOutputStream out = file.getDataOutputStream();
        RandomAccessDataInput random = file.getRandomAccessDataInput();
        InputStream in = file.getInputStream();
        out.writeInt(42);
        out.writeUTF("written");
        // The reader is expected to see what out wrote without a flush.
        assertEquals(42, random.readInt());
        assertEquals("written", random.readUTF());
        random.seek(0);
        assertEquals(42, random.readInt());
        // 13 bytes: 4 for the int, plus writeUTF's 2-byte length and 7 characters.
        assertEquals(13, random.length());
        // writeInt is big-endian, so 42 is stored as bytes 0,0,0,42; the OR of the first three
        // reads is 0 and the fourth read is 42.
        assertEquals(0, in.read() | in.read() | in.read());
        assertEquals(42, in.read());

        // Streams are closed through the file, which keeps the file on disk while any stream is
        // still open.
        file.close(out);
        file.close(random);
        assertTrue("a reader keeps it", created[0].exists());
        file.close(in);
        assertFalse(created[0].exists());
        // Once the file has been deleted, opening a new stream fails with FileNotFoundException.
        try {
            file.getInputStream();
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void compositeStreamReadsItsStreamsInOrder() throws Exception {
        CompositeInputStream composite = new CompositeInputStream();
        InputStream dropped = new ByteArrayInputStream(new byte[] {9});
        composite.addStream(new ByteArrayInputStream(new byte[] {1, 2}));
        composite.addStream(dropped);
        composite.addStream(new ByteArrayInputStream(new byte[] {3}));
        // dropStream reports true only the first time, and the dropped stream's byte never appears
        // in the output.
        assertTrue(composite.dropStream(dropped));
        assertFalse(composite.dropStream(dropped));
        byte[] read = new byte[3];
        // A read stops at the end of the current stream: 2 bytes come from the first stream, then
        // 1 from the third.
        assertEquals(2, composite.read(read, 0, 3));
        assertEquals(1, composite.read(read, 2, 1));
        assertArrayEquals(new byte[] {1, 2, 3}, read);
        // The stream returns -1 once every stream has been read, yet a stream added afterwards is
        // still read.
        assertEquals(-1, composite.read());
        composite.addStream(new ByteArrayInputStream(new byte[] {4}));
        assertEquals("an added stream is read on", 4, composite.read());
    }
}
