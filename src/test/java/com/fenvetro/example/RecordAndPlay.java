/*
 * Builds an in-memory list of screen-show frames, mouse tracks, Speex voice chunks, captions and a
 * stream-name data packet, then sorts it by time. Recording serves as both the media source and
 * its stream. Each createLoader call gets a Loader that replays the entries into a temporary file.
 * main opens the recording in a MediaPlayerModel on the Swing thread at rate 1 and blocks on a
 * latch. The listener releases the latch once the position reaches the end with the rate at zero,
 * and main then exits.
 */
package com.fenvetro.example;

import com.fenvetro.media.*;
import com.fenvetro.media.data.*;
import com.fenvetro.media.fileloader.AbstractFileMediaLoader;
import com.fenvetro.media.playback.model.*;
import com.fenvetro.media.screenshow.codec.ScreenShowEncoder;
import com.fenvetro.media.util.*;
import com.fenvetro.media.video.*;
import com.fenvetro.media.video.codec.VideoMouseCodec;
import com.fenvetro.media.voice.*;
import com.fenvetro.tos.s2t.data.ClosedCaptions;
import com.fenvetro.tos.ui.user.chat.voice.VoiceChunkFactory;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import javax.swing.SwingUtilities;

/** Records two seconds of a screen show, its mouse, voice, captions and name through a file-backed
 *  loader, and plays them with MediaPlayerModel, printing what the listeners get until the end. */
public class RecordAndPlay {
    /** The caller's part: the recorded packets, which a file-backed loader writes from any position. */
    public static class Recording implements MediaSource, MediaStream {
        /**
         * data is set only for DATA entries made by addData; every other entry carries its payload
         * in packet.
         */
        public record Entry(MediaPacketType type, MediaPacket packet, DataPacket data) { }
        public final List<Entry> entries = new ArrayList<>();
        public void add(MediaPacketType type, MediaPacket packet) { entries.add(new Entry(type, packet, null)); }
        public void addData(DataPacket data, long position) {
            // The empty placeholder packet stores the position as its time, so sorting places it
            // among the others and the loader reads the position back from it.
            entries.add(new Entry(MediaPacketType.DATA, new MediaPacket(position, 0, new byte[0]), data));
        }
        public MediaStream createStream() { return this; }
        /**
         * 2000 ms: the last video and mouse packets start at 1500 and last 500, and the twenty
         * voice chunks cover 32000 samples at 16000 Hz.
         */
        public long getLength() { return 2000; }
        public void close() { }
        public StreamPlaybackParameters getParameters() { return StreamPlaybackParameters.createTimedSyncParameters(false, 5000); }
        /**
         * Each call builds a new Loader for the requested position over the same shared entries.
         */
        public Loader createLoader(long position) { return new Loader(position, entries); }
    }

    public static class Loader extends AbstractFileMediaLoader {
        public Loader(long position, List<Recording.Entry> entries) {
            super(position, 2000); // a reader preloads from the start: frames carry only changed cells
            runLoadingTask(() -> {
                try {
                    writeBeginningOfStream();
                    for (Recording.Entry entry : entries) {
                        // DATA entries go through writeDataPacket at the placeholder's time; all
                        // others go through writePacket with their recorded type.
                        if (entry.data() != null)
                            writeDataPacket(entry.data(), entry.packet().getTime());
                        else
                            writePacket(entry.packet(), entry.type());
                    }
                    writeEndOfStream();
                } catch (IOException e) {
                    // An IOException leaves the task as an UncheckedIOException.
                    throw new UncheckedIOException(e);
                }
            });
        }
        /**
         * Backs the loader with a SharedTempFile made with prefix "recording" and suffix ".ogg".
         */
        protected SharedTempStream createTempStream() throws IOException { return new SharedTempFile("recording", ".ogg"); }
    }

    /** Each video stream: a frame and a mouse track every half second, its square moving right. */
    public static Recording record(int... videoStreams) throws IOException {
        Recording recording = new Recording();
        for (int s = 0; s < videoStreams.length; s++) {
            // Each stream gets its own encoder, so frames of different streams are encoded
            // separately.
            ScreenShowEncoder encoder = new ScreenShowEncoder();
            // t takes the values 0, 500, 1000 and 1500, so each stream gets four frames and four
            // mouse packets.
            for (int t = 0; t < 2000; t += 500) {
                Graphics g = encoder.getGraphics(new Dimension(64, 48));
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, 64, 48);
                g.setColor(s == 0 ? Color.RED : Color.BLUE);
                // The square's left edge is t / 50, which gives x = 0, 10, 20 and 30 across the
                // four frames.
                g.fillRect(t / 50, 8, 16, 16);
                // The frame and its mouse track share time t, duration 500 and the stream id, and
                // both go in as VIDEO packets.
                recording.add(MediaPacketType.VIDEO, new MuxedMediaPacket(t, 500, encoder.encodeFrame(), videoStreams[s]));
                ByteArrayOutputStream mouse = new ByteArrayOutputStream();
                VideoMouseCodec.writeTo(new DataOutputStream(mouse), List.of(new MouseEvent(t / 10, 20 + s, 0, t + 100)), t);
                recording.add(MediaPacketType.VIDEO, new MuxedMediaPacket(t, 500, mouse.toByteArray(), videoStreams[s]));
            }
        }
        VoiceChunkFactory voice = new VoiceChunkFactory(VoiceFormat.SPEEX_Q5_WB_16K);
        voice.setTime(1); // the server time: 0 would mean none
        // 1600 samples is 0.1 s at 16000 Hz, so twenty chunks cover the 32000 samples of two
        // seconds.
        int[] pcm = new int[1600];
        for (int i = 0; i < 32000; i += pcm.length) {
            for (int j = 0; j < pcm.length; j++)
                pcm[j] = (int) (8000 * Math.sin(2 * Math.PI * 440 * (i + j) / 16000));
            VoiceChunk chunk = voice.getVoiceChunk(pcm, 0, pcm.length, 1, 7);
            // Time and duration come from the chunk, as the factory set them.
            recording.add(MediaPacketType.AUDIO, new MediaPacket(chunk.getTime(), chunk.getDuration(), chunk.toByteArray()));
        }
        // captions run through the recording as the voice and the video do: playback waits for each
        String[] captions = {"hello from the recording", "and goodbye"};
        // Two captions, at 0 and 1000 ms and each lasting 1000 ms, with the same time in the
        // packet and in the caption.
        for (int i = 0; i < captions.length; i++)
            recording.add(MediaPacketType.CLOSED_CAPTIONS, new MediaPacket(i * 1000, 1000,
                    new ClosedCaptions(i * 1000, 1000, captions[i], 1, 7).toByteArray()));
        // Names the first video stream "presenter" through a data packet at position 50.
        recording.addData(new VideoStreamNamePacket(videoStreams[0], "presenter"), 50);
        recording.entries.sort((a, b) -> a.packet().compareTo(b.packet())); // a loader writes in time order
        return recording;
    }

    /** Where the square of that colour starts in a drawn frame, or -1. */
    public static int squareAt(BufferedImage image, Color color) {
        // Scans row 10, which lies inside the square's rows 8 to 23, for the first pixel exactly
        // equal to the colour's opaque ARGB value.
        int x = 0;
        while (x < image.getWidth() && image.getRGB(x, 10) != color.getRGB())
            x++;
        return x < image.getWidth() ? x : -1;
    }

    public static void main(String[] args) throws Exception {
        // Records a single video stream with id 3.
        Recording recording = record(3);
        CountDownLatch ended = new CountDownLatch(1);
        BufferedImage screen = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        SwingUtilities.invokeAndWait(() -> {
            // Half volume, not muted, and a recorded stream switch request changes the active
            // stream.
            MediaPlayerModel model = new MediaPlayerModel(new MediaPlayerSettings(0.5, false, true));
            model.addListener(new MediaPlayerAdapter() {
                // Starts empty, so the first status line always prints; later lines print only
                // when they differ from the one before.
                private String last = "";
                public void notifyUpdate() {
                    String now = String.format("state %s at %d of %d, rate %.1f, speaking %s", model.getState(),
                            model.getPosition(), model.getStreamLength(), model.getPlayRate(),
                            model.getAudioModel().getProcessor().getSpeakingUserIds());
                    if (!now.equals(last)) System.out.println(last = now);
                    // A position at the recording's 2000 ms length with rate 0 counts as the end
                    // and releases main.
                    if (model.getPosition() == recording.getLength() && model.getPlayRate() == 0)
                        ended.countDown();
                }
                public void notifyStreamsUpdate() {
                    model.getVideoStreams().forEach(id -> System.out.println("video stream " + id + ": " + model.getStreamName(id)));
                }
                public void notifyImageUpdate(ImageDecoder image) {
                    image.beginUpdate();
                    int width = image.getWidth(), height = image.getHeight();
                    image.draw(screen.getGraphics(), width / 2, height / 2, 1.0); // centred on the point
                    image.endUpdate();
                    // squareAt reads the shared screen image, which is never cleared, so it holds
                    // every draw made so far.
                    System.out.printf("image %dx%d, red square at x=%d%n", width, height, squareAt(screen, Color.RED));
                }
                public void notifyMouseUpdate(int x, int y, int flags) { System.out.println("mouse at " + x + "," + y); }
                public void notifyClosedCaptionsUpdate(ClosedCaptions captions) { System.out.println("caption: " + captions.getText()); }
            });
            model.addDataProcessor((packet, fastForward) -> System.out.println("data packet: " + packet.getClass().getSimpleName()));
            // The rate of 1.0 is requested only after the source is opened.
            model.open(recording);
            model.setPlayRate(1.0);
        });
        // Blocks the main thread, not the Swing thread, until the listener sees the end.
        ended.await();
        System.out.println("playback ended");
        // Ends the JVM even if other non-daemon threads are still alive.
        System.exit(0);
    }
}
