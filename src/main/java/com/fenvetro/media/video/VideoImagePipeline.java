/*
 * Buffers video packets and decodes them one at a time on a single background thread, then applies
 * each decoded image once playback time reaches its start. store() queues a packet, blocking while
 * too much is buffered, and takes the next packet as current. The decode task and the later apply
 * task from execute() both run on the same executor, so they run in the order they were submitted.
 * One ReentrantLock guards current, decoded and the decoder's applied image. It also lets drawing
 * code pin the image between beginUpdate() and endUpdate().
 */
package com.fenvetro.media.video;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.MediaProcessor;
import com.fenvetro.media.playback.model.MediaPacketType;
import com.fenvetro.media.playback.model.delayer.AbstractDelayedDataStream;
import com.fenvetro.media.screenshow.codec.ScreenShowDecoder;
import com.fenvetro.tos.util.NamedThreadFactory;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Packet processing queue with asynchronous packet decoding.
 */
class VideoImagePipeline extends AbstractDelayedDataStream<MediaPacket> implements MediaProcessor, ImageDecoder {
	private static final Logging log = Logging.getLogging(VideoImagePipeline.class);
	static {
		log.configureDebugEnabled(false);
	}

        private static final ThreadFactory threadFactory = new NamedThreadFactory("video-decoder-");

        private final VideoListener listener;
        private final long maxBufferedDuration;
	/**
	 * Single worker thread, so decode and apply tasks run strictly in the order they were
	 * submitted.
	 */
	private final ExecutorService exec = Executors.newSingleThreadExecutor(threadFactory);
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Signalled when a packet leaves the queue, the start is reset or the pipeline closes, waking
	 * store() calls blocked on the buffer limit.
	 */
	private final Condition packetUnqueued = lock.newCondition();

	/**
	 * Most recently stored packet; its end time marks how far ahead the buffer reaches.
	 */
	private MediaPacket prev;
	/**
	 * Packet taken from the queue whose image is being decoded or waits to be applied; null when
	 * there is none.
	 */
	private MediaPacket current;
	/**
	 * Set true when the decode task for current starts; an apply task that finds it false returns,
	 * because the decode for the new current is still queued behind it.
	 */
	private boolean decoded = false;
	private final ScreenShowDecoder decoder = new ScreenShowDecoder();

	VideoImagePipeline(VideoListener listener, long maxBufferedDuration) {
		this.listener = listener;
		this.maxBufferedDuration = maxBufferedDuration;
	}

	@Override
	public long nextPacketStart() {
		lock.lock();
		try {
			// A taken but not yet applied packet still counts as the next start, since it has
			// already left the base queue.
			return current != null ? current.getTime() : super.nextPacketStart();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public MediaPacketType getType() {
		return MediaPacketType.VIDEO;
	}

	@Override
	public boolean isContinuousAt(long time) {
		lock.lock();
		try {
			// The taken packet covers any time up to its end.
			if (current != null && current.getEndTime() >= time) {
				if (log.debugEnabled())
					log.debug(String.format("\t\t[to %d] %s continuous till %d unpacked=%s", time, getType(), getLatestContinuousPosition(), current));
				return true;
			}
			return super.isContinuousAt(time);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void store(final MediaPacket packet) {
		lock.lock();
		try {
			// Blocks while the queue holds more than one packet and the buffer spans too far. For
			// example, with maxBufferedDuration 5000, prev ending at 12000 and next start 6000,
			// the span is 6000 > 5000, so it waits.
			while (isLongerThan(1) && prev != null && prev.getEndTime() - nextPacketStart() > maxBufferedDuration)
				try {
					packetUnqueued.await();
				} catch (InterruptedException e) {
					// On interrupt the flag is restored and this packet is dropped without being
					// stored.
					Thread.currentThread().interrupt();
					return;
				}

			prev = packet;
			super.store(packet);
			// Starts decoding at once if no packet is current.
			processNextPacket();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void preload(final MediaPacket packet) {
		try {
			// Decodes and applies on the worker thread and waits via get(), so this runs after any
			// tasks already queued and returns only once the image is in place.
			exec.submit(new Runnable() {
				@Override
				public void run() {
					try {
						if (log.debugEnabled())
							log.debug("decoding immediately: " + packet + "...");
						long t = System.currentTimeMillis();
						decoder.processImageData(packet.getData());
						lock.lock();
						try {
							// Applying under the lock keeps the image from changing while a
							// beginUpdate() holder reads it.
							decoder.applyImageData();
						} finally {
							lock.unlock();
						}
						if (log.debugEnabled())
							log.debug("decoding immediately: " + packet + ": done (" + (System.currentTimeMillis() - t) + " ms)");
					} catch (Throwable e) {
						log.error("Error decoding video packet.", e);
					}
				}
			}).get();
		} catch (InterruptedException e) {
			log.error("unexpected interrupt", e);
		} catch (ExecutionException e) {
			log.error("unexpected exception", e);
		}
	}

	/**
	 * The caller must hold the lock, since signalAll() requires it. Returns true only when a
	 * packet was taken, and never after close().
	 */
	private boolean processNextPacket() {
		if (current == null && !isQueueEmpty() && !exec.isShutdown()) {
			current = takeNextPacket();
			decoded = false;
			packetUnqueued.signalAll();
			scheduleProcessing();
			return true;
		}
		return false;
	}

	private void scheduleProcessing() {
		if (log.debugEnabled())
			log.debug("scheduled for processing: " + current);
		exec.execute(new Runnable() {
			public void run() {
				try {
					final MediaPacket packet;
					lock.lock();
					try {
						packet = current;
						// Marked before decoding so that apply tasks queued behind this one
						// proceed; they can only run once decoding ends on this same thread.
						decoded = true;
					} finally {
						lock.unlock();
					}

					long t = System.currentTimeMillis();
					if (log.debugEnabled())
						log.debug("decoding " + packet + "...");
					// Decoding runs outside the lock, so store() and the other locked calls are
					// not held up.
					decoder.processImageData(packet.getData());
					if (log.debugEnabled())
						log.debug("decoding " + packet + ": done (" + (System.currentTimeMillis() - t) + " ms)");
				} catch (Throwable e) {
					log.error("Error decoding video packet.", e);
					lock.lock();
					try {
						// A packet that fails to decode is dropped and the next one is taken.
						current = null;
						processNextPacket();
					} finally {
						lock.unlock();
					}
				}
			}
		});
	}

	@Override
	public void resetStart(long toTime) {
		lock.lock();
		try {
			super.resetStart(toTime);
			// Wakes blocked store() calls so they recheck the limit against the new start.
			packetUnqueued.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public void close() {
		lock.lock();
		try {
			// After shutdown, processNextPacket() takes no more packets; tasks already queued
			// still run.
			exec.shutdown();
			clearQueue();
			current = null;
			packetUnqueued.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public boolean execute(final long toTime, boolean fastForward) {
		boolean processed = false;
		lock.lock();
		try {
			// With nothing current, this call only takes a packet and starts its decode; the image
			// is applied on a later call.
			if (current == null && !isQueueEmpty())
				processed = processNextPacket();
			else if (current != null && toTime >= current.getTime()) {
				processed = true;
				exec.execute(new Runnable() {
					public void run() {
						lock.lock();
						try {
							if (!decoded)
								return;
							// current is null if a decode failed or close() ran before this task.
							if (current == null) {
								processNextPacket();
								return;
							}
							// current may be a newer packet than the one checked when this task
							// was queued.
							if (toTime < current.getTime())
								return;
							if (log.debugEnabled())
								log.debug("applying " + current + "...");
							decoder.applyImageData();
							if (log.debugEnabled())
								log.debug("applying " + current + ": done");
							// Listeners are called on the worker thread with the lock held, so a
							// beginUpdate() from them on that thread throws IllegalStateException.
							listener.imageApplied(current.getTime(), current.getEndTime());
							// Fires an update only for images less than a second behind toTime.
							// With packet time 5000, toTime 5400 fires but toTime 7000 does not,
							// so catching up skips repaints.
							boolean fireUpdate = toTime - current.getTime() < 1000;
							current = null;
							processNextPacket();
							// If the next packet is also due, this task is queued again behind
							// that packet's decode task, and the update is left to it.
							if (current != null && toTime >= current.getTime())
								exec.execute(this);
							else if (fireUpdate)
								listener.imageUpdated(VideoImagePipeline.this);
						} finally {
							lock.unlock();
						}
					}
				});
			}
		} finally {
			lock.unlock();
		}
		return processed;
	}

	public void forceNotifyImageUpdate() {
		lock.lock();
		try {
			// Runs on the caller's thread with the lock held.
			listener.imageUpdated(this);
		} finally {
			lock.unlock();
		}
	}

	// =================== ImageDecoder methods ===================

	public void beginUpdate() {
		// A nested beginUpdate() on the same thread is refused, because the reentrant lock alone
		// would allow it.
		if (lock.isHeldByCurrentThread())
			throw new IllegalStateException("endUpdate() wasn't called");
		// The lock stays held until endUpdate(), which blocks image application in the meantime.
		lock.lock();
	}

	public void endUpdate() {
		// Must run on the thread that called beginUpdate(); otherwise unlock() throws
		// IllegalMonitorStateException.
		lock.unlock();
	}

	public int getWidth() {
		if (!lock.isHeldByCurrentThread())
			throw new IllegalStateException("beginUpdate() must be called to call this method()");
		return decoder.getWidth();
	}

	public int getHeight() {
		if (!lock.isHeldByCurrentThread())
			throw new IllegalStateException("beginUpdate() must be called to call this method()");
		return decoder.getHeight();
	}

	public void draw(Graphics g, int cx, int cy, double scale) {
		if (!lock.isHeldByCurrentThread())
			throw new IllegalStateException("beginUpdate() must be called to call this method()");
		if (g instanceof Graphics2D)
			draw2D((Graphics2D) g, cx, cy, scale);
		else
			log.error("Graphics2D not supported");
	}

	private void draw2D(Graphics2D g, int cx, int cy, double scale) {
		int w = decoder.getWidth();
		int h = decoder.getHeight();

		AffineTransform t = new AffineTransform();
		t.scale(scale, scale);
		// Centres the scaled image on (cx, cy). For example, with w 800, scale 0.5 and cx 300, x
		// is 300 - 200 = 100.
		int x = (int) (cx - scale * w / 2);
		int y = (int) (cy - scale * h / 2);
		g.drawImage(decoder.getImage(), new AffineTransformOp(t, AffineTransformOp.TYPE_BILINEAR), x, y);
	}
}
