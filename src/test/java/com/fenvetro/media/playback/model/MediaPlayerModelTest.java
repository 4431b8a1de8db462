/*
 * Plays RecordAndPlay recordings through a MediaPlayerModel and checks the order of what its
 * listeners report. play builds the model on the event dispatch thread and registers a listener
 * and a data processor that turn each callback into a string on the events queue. It then opens
 * the recording and sets the play rate to 1.0. The test thread drains the queue with until, which
 * leaves later events queued for the next call, and checks subsequences with assertInOrder. Every
 * model call goes through onEdt, and @After closes the model there too.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.example.RecordAndPlay;
import com.fenvetro.example.RecordAndPlay.Recording;
import com.fenvetro.media.data.DataPacket;
import com.fenvetro.media.data.VideoStreamNamePacket;
import com.fenvetro.media.data.VideoSwitchRequestedPacket;
import com.fenvetro.media.video.ImageDecoder;
import com.fenvetro.tos.s2t.data.ClosedCaptions;
import org.junit.After;
import org.junit.Test;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MediaPlayerModelTest {

    /**
     * A field because play assigns it inside a lambda, where a local could not be assigned.
     */
    private MediaPlayerModel model;
    /** What the listeners got, in order: "state ...", "image <colour> <x>", "mouse <x>", "caption ...", "data ...", "voice". */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> model.close());
    }

    @Test
    public void aRecordingPlaysToTheEnd() throws Exception {
        play(RecordAndPlay.record(3), true);
        List<String> heard = until("end");
        // Other events may fall between the expected ones; only their relative order counts.
        assertInOrder(heard, "state LOADING", "state PLAYING", "image red 0", "image red 10", "image red 20", "image red 30");
        assertInOrder(heard, "mouse 0", "mouse 50", "mouse 100", "mouse 150");
        assertInOrder(heard, "caption hello from the recording", "caption and goodbye");
        assertTrue(heard.toString(), heard.contains("data presenter") && heard.contains("voice"));
        onEdt(() -> {
            assertEquals("presenter", model.getStreamName(3));
            // At the end the position rests at 2000 and the play rate at 0, the same test the
            // listener uses for "end".
            assertEquals(2000, model.getPosition());
            assertEquals(0, model.getPlayRate(), 0);
        });
    }

    @Test
    public void setPositionResumesFromTheNewPlace() throws Exception {
        play(RecordAndPlay.record(3), true);
        until("mouse 0");
        onEdt(() -> model.setPosition(1200));
        List<String> heard = until("end");
        // heard starts after "mouse 0", so the first "state LOADING" here comes from setPosition.
        int moved = heard.indexOf("state LOADING");
        List<String> after = heard.subList(moved, heard.size());
        // the frames before the position are preloaded, so the picture is whole at once
        assertInOrder(after, "image red 20", "image red 30", "mouse 150", "end");
        assertTrue(after.toString(), after.contains("mouse 100") && after.contains("caption and goodbye"));
        // Nothing from before 1200 is replayed after the jump.
        assertTrue(after.toString(), !after.contains("mouse 50") && !after.contains("image red 10"));
    }

    @Test
    public void aSwitchRequestChoosesWhoseImagesArrive() throws Exception {
        Recording recording = RecordAndPlay.record(3, 4);
        recording.addData(new VideoSwitchRequestedPacket(4), 800);
        // Sorting by packet places the switch request at 800 among the recorded entries by time.
        recording.entries.sort((a, b) -> a.packet().compareTo(b.packet()));
        play(recording, true);
        until("image red 0");
        onEdt(() -> assertEquals(3, model.getActiveStream()));
        List<String> heard = until("image blue 20");
        // Neither a blue image at 10 nor a red one at 20 arrives, so the switch lands between
        // those frames.
        assertTrue(heard.toString(), !heard.contains("image blue 10") && !heard.contains("image red 20"));
        // Switching back by hand must bring stream 3's images again.
        onEdt(() -> model.setActiveStream(3));
        until("image red 30");
    }

    private void play(Recording recording, boolean autoSwitch) throws Exception {
        BufferedImage screen = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        onEdt(() -> {
            model = new MediaPlayerModel(new MediaPlayerSettings(0.5, false, autoSwitch));
            model.addListener(new MediaPlayerAdapter() {
                public void notifyUpdate() {
                    events.add("state " + model.getState());
                    // "voice" is reported when user 1 is among the speaking users.
                    if (model.getAudioModel().getProcessor().getSpeakingUserIds().contains(1))
                        events.add("voice");
                    // Every update at position 2000 with rate 0 adds "end", so it can appear more
                    // than once.
                    if (model.getPosition() == 2000 && model.getPlayRate() == 0)
                        events.add("end");
                }

                public void notifyImageUpdate(ImageDecoder image) {
                    Graphics g = screen.getGraphics();
                    // The screen is cleared before each frame, so squareAt finds only the current
                    // square.
                    g.clearRect(0, 0, 64, 48);
                    image.beginUpdate();
                    image.draw(g, image.getWidth() / 2, image.getHeight() / 2, 1.0);
                    image.endUpdate();
                    // The red square's x is used when found; otherwise the blue square's x is
                    // reported.
                    int red = RecordAndPlay.squareAt(screen, Color.RED);
                    events.add(red >= 0 ? "image red " + red : "image blue " + RecordAndPlay.squareAt(screen, Color.BLUE));
                }

                public void notifyMouseUpdate(int x, int y, int flags) {
                    events.add("mouse " + x);
                }

                public void notifyClosedCaptionsUpdate(ClosedCaptions captions) {
                    events.add("caption " + captions.getText());
                }
            });
            model.addDataProcessor((DataPacket packet, boolean fastForward) -> {
                if (packet instanceof VideoStreamNamePacket)
                    events.add("data " + ((VideoStreamNamePacket) packet).getStreamName());
            });
            model.open(recording);
            model.setPlayRate(1.0);
        });
    }

    /** The events up to and including the given one. */
    private List<String> until(String event) throws InterruptedException {
        // Each poll waits up to 10 seconds and fails if nothing arrives; the returned list
        // includes the marker.
        List<String> heard = new ArrayList<>();
        String next;
        do {
            next = events.poll(10, TimeUnit.SECONDS);
            assertTrue("no " + event + " after " + heard, next != null);
            heard.add(next);
        } while (!next.equals(event));
        return heard;
    }

    private static void assertInOrder(List<String> heard, String... expected) {
        // at is the index of the last match; for [a, b, c] and expected b, c: b gives at 1, then c
        // is found at 0 in the rest, giving at 2.
        int at = -1;
        for (String event : expected) {
            int next = heard.subList(at + 1, heard.size()).indexOf(event);
            assertTrue(event + " in order in " + heard, next >= 0);
            at += next + 1;
        }
    }

    private static void onEdt(Runnable task) throws Exception {
        // invokeAndWait rethrows a failure in the task wrapped in InvocationTargetException, so
        // assertions run on the EDT still fail the test.
        SwingUtilities.invokeAndWait(task);
    }
}
