/*
 * Tests media loaders against recordings made by RecordAndPlay. The loaders are the one the
 * recording creates, a Relay fed page by page through relay, and a Rollover with two half-second
 * buffers. Each test waits with await until loading completes, reads every packet with readAll,
 * which also closes the reader, and checks them against the recording's tail with assertEndsWith.
 * Input streams taken from a source's tempStream are handed back with tempStream.close, and every
 * loader is closed in a finally block. The last test counts cleanUp calls to show cleanup waits
 * for the last user.
 */
package com.fenvetro.media.fileloader;

import com.fenvetro.example.RecordAndPlay;
import com.fenvetro.example.RecordAndPlay.Recording;
import com.fenvetro.media.MediaReader;
import com.fenvetro.media.MediaStreamPacket;
import com.fenvetro.media.MuxedMediaPacket;
import com.fenvetro.media.data.DataPacket;
import com.fenvetro.media.data.VideoStreamNamePacket;
import com.fenvetro.media.ogg.OggDecoder;
import com.fenvetro.media.ogg.OggEncoder;
import com.fenvetro.media.playback.model.MediaPacketType;
import com.fenvetro.media.util.SharedTempFile;
import com.fenvetro.media.util.SharedTempStream;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MediaLoaderTest {

    @Test
    public void everyPacketComesBackWithItsStreamFromTheAskedPosition() throws Exception {
        Recording recording = RecordAndPlay.record(3);
        AbstractMediaLoader loader = recording.createLoader(0);
        try {
            // Readers are made only after loading completes, so every packet is present.
            await(loader::isCompleted);
            MediaReader reader = loader.createReader(0);
            // Formats are looked up by the packet type's id, which is also the stream id.
            assertEquals("video/ss", reader.getFormat(MediaPacketType.VIDEO.getId()));
            assertEquals("audio/vc", reader.getFormat(MediaPacketType.AUDIO.getId()));
            assertEquals("data", reader.getFormat(MediaPacketType.DATA.getId()));
            assertEquals("captions", reader.getFormat(MediaPacketType.CLOSED_CAPTIONS.getId()));
            List<MediaStreamPacket> packets = readAll(reader);
            // From position 0 every recorded entry comes back, one packet each.
            assertEquals(recording.entries.size(), packets.size());
            assertEndsWith(recording.entries, packets);

            // the reader seeks to the position less the preload, 2000 ms, and reads on to the end
            List<MediaStreamPacket> fromMiddle = readAll(loader.createReader(3200));
            long first = fromMiddle.get(0).getPacket().getTime();
            // Asking for 3200 less the 2000 ms preload gives 1200, so the first packet lies after
            // 0 and at or before 1200.
            assertTrue("starts at " + first, first > 0 && first <= 1200);
            assertEndsWith(recording.entries, fromMiddle);

            List<MediaStreamPacket> fromEnd = readAll(loader.createReader(7000));
            // A later position must return strictly fewer packets.
            assertTrue(fromEnd.size() < fromMiddle.size());
        } finally {
            loader.close();
        }
    }

    @Test
    public void relayedPagesReadBackAndUnknownStreamsAreDropped() throws Exception {
        Recording recording = RecordAndPlay.record(3);
        RecordAndPlay.Loader source = recording.createLoader(0);
        // The source must finish first, so its temporary stream holds every page to relay.
        await(source::isCompleted);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        Relay relay = new Relay();
        // Events go into a blocking queue, so the test thread can wait for them in arrival order.
        relay.setLoaderListener(new MediaLoaderListener() {
            public void loadingStarted(AbstractMediaLoader loader) { events.add("started"); }
            public void loadingCompleted(AbstractMediaLoader loader) { events.add("completed"); }
            public void dataLoaded(MediaPacketType type, long position) { events.add(type.name()); }
        });
        InputStream pages = source.tempStream.getInputStream();
        try {
            relay(relay, pages);
            await(relay::isCompleted);
            List<MediaStreamPacket> packets = readAll(relay.createReader(0));
            // relay also wrote a page of an unannounced stream, so an equal count shows that page
            // was dropped.
            assertEquals(recording.entries.size(), packets.size());
            assertEndsWith(recording.entries, packets);
            assertEquals("started", events.poll(5, TimeUnit.SECONDS));
            List<String> loaded = new ArrayList<>();
            // Collects every dataLoaded event up to "completed".
            for (String event; !"completed".equals(event = events.poll(5, TimeUnit.SECONDS)); )
                loaded.add(event);
            // Each of the four stream types must be reported at least once, in any order.
            assertTrue(loaded.toString(), loaded.containsAll(List.of("VIDEO", "AUDIO", "DATA", "CLOSED_CAPTIONS")));
        } finally {
            // The input stream is handed back to the temporary stream before the source closes.
            source.tempStream.close(pages);
            source.close();
            relay.close();
        }
    }

    @Test
    public void rolloverLoaderRingsItsBuffersAndReadsFromTheOldest() throws Exception {
        Recording recording = RecordAndPlay.record(3);
        RecordAndPlay.Loader source = recording.createLoader(0);
        await(source::isCompleted);
        Rollover loader = new Rollover();
        BlockingQueue<long[]> rollovers = new LinkedBlockingQueue<>();
        loader.setBufferRolloverListener((request, bufferedUpTo) -> rollovers.add(new long[] {request, bufferedUpTo}));
        InputStream pages = source.tempStream.getInputStream();
        try {
            relay(loader, pages);
            await(loader::isCompleted);
            long[] rollover = rollovers.poll(5, TimeUnit.SECONDS);
            // With half-second buffers, the first buffer has been dropped, so the kept data starts
            // after 0.
            assertTrue("the remaining buffer starts after the first", rollover[0] > 0);
            assertEquals(rollover[0], rollover[1]); // no preload

            List<MediaStreamPacket> packets = readAll(loader.createReader(0));
            // Fewer packets than recorded come back, but they are still the recording's last ones.
            assertTrue(packets.size() < recording.entries.size());
            long first = packets.get(0).getPacket().getTime();
            assertTrue("from the oldest buffer on: " + first, first > 0);
            assertEndsWith(recording.entries, packets);
        } finally {
            source.tempStream.close(pages);
            source.close();
            loader.close();
        }
    }

    @Test
    public void resourcesAreCleanedUpWhenTheLastUserCloses() throws Exception {
        Recording recording = RecordAndPlay.record(3);
        AtomicInteger cleanUps = new AtomicInteger();
        // The subclass counts cleanups and still calls super, so the resources are released.
        RecordAndPlay.Loader loader = new RecordAndPlay.Loader(0, recording.entries) {
            protected void cleanUp() throws IOException {
                cleanUps.incrementAndGet();
                super.cleanUp();
            }
        };
        await(loader::isCompleted);
        MediaReader reader = loader.createReader(0);
        loader.close();
        loader.close(); // a second close does not count for the open reader
        // The pause gives any background cleanup time to run, so a count of 0 shows the open
        // reader keeps the loader alive.
        Thread.sleep(200);
        assertEquals(0, cleanUps.get());
        reader.close();
        // Closing the last reader leads to exactly one cleanup, possibly on another thread, hence
        // await.
        await(() -> cleanUps.get() == 1);

        // a reader whose input cannot be opened leaves no user behind
        Relay failing = new Relay() {
            protected SharedTempStream createTempStream() throws IOException {
                throw new IOException("no room for a temporary file");
            }

            protected void cleanUp() {
                cleanUps.incrementAndGet();
            }
        };
        try {
            // createTempStream throws, and createReader must surface that as a RuntimeException.
            failing.createReader(0);
            fail();
        } catch (RuntimeException expected) {
        }
        // The failed reader left no user, so closing the loader alone brings the count to 2.
        failing.close();
        await(() -> cleanUps.get() == 2);
    }

    /**
     * Relays the pages of another stream, as a client does with a server's, and a page of a stream
     * that no beginning announced.
     */
    static void relay(AbstractMediaLoader loader, InputStream in) {
        // The loop runs as the loader's loading task, not on the calling thread.
        loader.runLoadingTask(() -> {
            try {
                DataInputStream pages = new DataInputStream(in);
                OggDecoder decoder = new OggDecoder();
                loader.notifyRawBeginningOfStream();
                boolean injected = false;
                while (decoder.readPage(pages)) {
                    loader.writeRawPage(decoder);
                    // A foreign page is inserted once, right after the first page that does not
                    // begin a stream, so no beginning ever announces its stream.
                    if (!decoder.isBOS() && !injected) {
                        loader.writeRawPage(unknownStreamPage(decoder.getPageNumber()));
                        injected = true;
                    }
                }
                loader.notifyRawEndOfStream();
            } catch (IOException e) {
                // The task is a lambda that cannot throw checked exceptions, so IOException is
                // wrapped.
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Builds one page for stream 9 holding a 3-byte packet and re-reads it into a decoder, because
     * writeRawPage takes a decoder; the page number copies the current page's.
     */
    private static OggDecoder unknownStreamPage(int pageNumber) throws IOException {
        OggEncoder encoder = new OggEncoder();
        encoder.setStreamId(9);
        encoder.setPageNumber(pageNumber);
        encoder.processPacket(new byte[] {1, 2, 3}, 0, 3);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        encoder.writePageTo(new DataOutputStream(page));
        OggDecoder decoder = new OggDecoder();
        decoder.readPage(new DataInputStream(new ByteArrayInputStream(page.toByteArray())));
        return decoder;
    }

    static class Relay extends AbstractFileMediaLoader {
        Relay() {
            super(0, 0);
        }

        protected SharedTempStream createTempStream() throws IOException {
            return new SharedTempFile("relay", ".ogg");
        }
    }

    /** Two buffers of half a second each. */
    static class Rollover extends AbstractRolloverMediaLoader {
        Rollover() {
            super(0, 0, 500, 2, 1000);
        }

        protected SharedTempStream createTempStream() throws IOException {
            return new SharedTempFile("rollover", ".ogg");
        }
    }

    /** The packets read are the last ones recorded, each with its stream, time and bytes. */
    private static void assertEndsWith(List<Recording.Entry> recorded, List<MediaStreamPacket> read) throws IOException {
        // Example: with 10 recorded and 7 read, skipped is 3, so read[0] is compared with
        // recorded[3].
        int skipped = recorded.size() - read.size();
        for (int i = 0; i < read.size(); i++)
            assertSame(recorded.get(skipped + i), read.get(i));
    }

    private static void assertSame(Recording.Entry expected, MediaStreamPacket actual) throws IOException {
        assertEquals(expected.type().getId(), actual.getStreamId());
        assertEquals(expected.packet().getTime(), actual.getPacket().getTime());
        // Entries carrying data are checked by their parsed stream name instead of raw bytes.
        if (expected.data() != null) {
            DataPacket data = DataPacket.parse(actual.getPacket().getData());
            assertEquals("presenter", ((VideoStreamNamePacket) data).getStreamName());
        } else {
            assertArrayEquals(expected.packet().getData(), actual.getPacket().getData());
        }
        // Video packets must also carry muxed id 3.
        if (expected.type() == MediaPacketType.VIDEO)
            assertEquals(3, ((MuxedMediaPacket) actual.getPacket()).getMuxedId());
    }

    /**
     * Reads until readPacket returns null, then closes the reader, which ends its use of the
     * loader.
     */
    private static List<MediaStreamPacket> readAll(MediaReader reader) throws IOException {
        List<MediaStreamPacket> packets = new ArrayList<>();
        for (MediaStreamPacket packet; (packet = reader.readPacket()) != null; )
            packets.add(packet);
        reader.close();
        return packets;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails once 10 seconds pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
