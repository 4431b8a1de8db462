/*
 * Turns batches of recorded mouse events into one queue. It drops events outside each batch's
 * position range and inserts synthetic events between nearby moves, so the pointer advances in
 * steps of 33 position units. The last queued event is kept across enqueue calls, so gaps are also
 * filled between batches until clear resets it.
 */
package com.fenvetro.media.video;

import com.fenvetro.logging.Logging;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MouseEventsProcessor {
    private static final Logging log = Logging.getLogging(MouseEventsProcessor.class);
    private static final long INTERPOLATION_UPPER_LIMIT = 5000;
    private static final long INTERPOLATION_LOWER_LIMIT = 50;
    private static final int INTERPOLATION_STEP = 33;

    private final Queue<MouseEvent> eventQueue = new LinkedList<MouseEvent>();
    private MouseEvent prev;

    public void enqueue(List<MouseEvent> sourceEvents, long startPos, long endPos) {
        for (MouseEvent event : sourceEvents) {
            // An event outside [startPos, endPos] is logged and skipped.
            if (event.getPos() < startPos || event.getPos() > endPos) {
                log.debug(String.format("Skipping source mouse event! Event = %s, interval = [%d, %d]", event, startPos, endPos));
                continue;
            }

            // fill gaps between moved positions with intermediate events
            if (prev != null && event.getPos() - prev.getPos() < INTERPOLATION_UPPER_LIMIT &&
                (prev.getX() != event.getX() || prev.getY() != event.getY()))
            {
                int dt;
                // Each pass steps 33 units from the last queued event toward the target and stops
                // once 50 or fewer units remain; for example, x 0 at pos 0 and x 100 at pos 100
                // yield x 33 at pos 33 and x 66 at pos 66, leaving a gap of 34.
                while ((dt = (int) (event.getPos() - prev.getPos())) > INTERPOLATION_LOWER_LIMIT) {
                    int ix = interpolate(prev.getX(), event.getX(), dt, INTERPOLATION_STEP);
                    int iy = interpolate(prev.getY(), event.getY(), dt, INTERPOLATION_STEP);
                    // Synthetic events reuse the previous event's flags.
                    eventQueue.add(prev = new MouseEvent(ix, iy, prev.getFlags(), prev.getPos() + INTERPOLATION_STEP));
                }
            }

            eventQueue.add(prev = event);
        }
    }

    // value at distance step from v0 on the way to v1 that is dt away
    private static int interpolate(int v0, int v1, int dt, int step) {
        return (v0 * (dt - step) + v1 * step) / dt;
    }

    public Queue<MouseEvent> getEventQueue() {
        return eventQueue;
    }

    public void clear() {
        // Dropping prev keeps the next event from being interpolated against one queued before the
        // clear.
        getEventQueue().clear();
        prev = null;
    }
}
