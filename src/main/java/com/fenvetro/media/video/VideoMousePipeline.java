/*
 * Decodes mouse packets into timed events and hands out each event once playback reaches its
 * position. store() and execute() share one monitor. store() waits while the oldest queued event
 * is too far behind a new packet, and execute() wakes it after removing events. A preloaded packet
 * is held back and decoded at the next store() or execute().
 */
package com.fenvetro.media.video;

import com.fenvetro.io.ByteArrayInput;
import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.video.codec.VideoMouseCodec;

import javax.swing.SwingUtilities;

/**
 * A queue of mouse packets with position-based alignment.
 */
class VideoMousePipeline {
	private static final Logging log = Logging.getLogging(VideoMousePipeline.class);
	static {
		log.configureDebugEnabled(false);
	}

        private final VideoListener listener;
        private final long maxBufferedDuration;
	private final Object lock = new Object();

	private final VideoMouseCodec codec = new VideoMouseCodec();
	private final ByteArrayInput buf = new ByteArrayInput();

	/**
	 * Only the latest preloaded packet is kept; a second preload() before processing replaces the
	 * first.
	 */
	private MediaPacket preloadPacket;
	private final MouseEventsProcessor mouseEventsProcessor = new MouseEventsProcessor();

	VideoMousePipeline(VideoListener listener, long maxBufferedDuration) {
		this.listener = listener;
		this.maxBufferedDuration = maxBufferedDuration;
	}

	public void store(MediaPacket packet) {
		synchronized (lock) {
			if (preloadPacket != null) {
				processPacket(preloadPacket);
				preloadPacket = null;
			}
			// For example, with maxBufferedDuration 3000, the oldest event at 1000 and the packet
			// at 5000, the gap is 4000 > 3000, so it waits.
			while (!mouseEventsProcessor.getEventQueue().isEmpty() && packet.getTime() - mouseEventsProcessor.getEventQueue().peek().getPos() > maxBufferedDuration)
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// On interrupt the flag is restored and the packet is dropped.
					Thread.currentThread().interrupt();
					return;
				}
			processPacket(packet);
		}
	}

	public void preload(MediaPacket preloadPacket) {
		synchronized (lock) {
			this.preloadPacket = preloadPacket;
		}
	}

	private void processPacket(MediaPacket packet) {
		try {
			buf.setBuffer(packet.getData());
			codec.setPosition(packet.getTime());
			codec.readFrom(buf);
			mouseEventsProcessor.enqueue(codec.getList(), packet.getTime(), packet.getEndTime());
		} catch (Throwable e) {
			log.error("Corrupted mouse packet!", e);
		} finally {
			// Cleared even on failure, so the next packet does not repeat these events.
			codec.getList().clear();
		}
	}

	boolean execute(long toTime) {
		boolean processed = false;
		synchronized (lock) {
			if (preloadPacket != null) {
				processPacket(preloadPacket);
				preloadPacket = null;
			}
			while (!mouseEventsProcessor.getEventQueue().isEmpty() && mouseEventsProcessor.getEventQueue().peek().getPos() <= toTime) {
				processed = true;
				final MouseEvent event = mouseEventsProcessor.getEventQueue().remove();
				// Wakes store() calls waiting for the queue to shrink.
				lock.notifyAll();
				// Listeners receive mouse updates later on the Swing event thread, not on this
				// one.
				SwingUtilities.invokeLater(() -> listener.mouseUpdated(event.getX(), event.getY(), event.getFlags()));
			}
		}
		return processed;
	}

	public void close() {
		synchronized (lock) {
			mouseEventsProcessor.clear();
			// Wakes a blocked store(), which then finds the queue empty and proceeds.
			lock.notifyAll();
		}
	}

}
