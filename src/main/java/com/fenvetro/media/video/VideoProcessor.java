/*
 * Splits video packets between an image pipeline and a mouse pipeline and drives both on each
 * playback step. Timing queries such as continuity and next start are answered by the image
 * pipeline alone. execute() reports whether either pipeline did work. It also tells the listener
 * when no work has been done for longer than noDataTimeout, and again when work resumes.
 */
package com.fenvetro.media.video;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.MediaProcessor;
import com.fenvetro.media.playback.model.MediaPacketType;
import com.fenvetro.media.playback.model.delayer.DelayedDataStream;
import com.fenvetro.media.video.codec.VideoImageDecoder;
import com.fenvetro.media.video.codec.VideoMouseCodec;

public class VideoProcessor implements MediaProcessor, DelayedDataStream<MediaPacket> {
	private static final Logging log = Logging.getLogging(VideoProcessor.class);
	static {
		log.configureDebugEnabled(false);
	}

	private final VideoMousePipeline mousePipeline;
	private final VideoImagePipeline imagePipeline;
	private final VideoListener listener;
	private final long noDataTimeout;

	/**
	 * Playback time of the last step that processed anything; -1 until one does.
	 */
	private long lastTimeProcessed;
	/**
	 * Starts true, so the first statusChanged() call comes only once data stops.
	 */
	private boolean isProcessingData;

	public VideoProcessor(VideoListener listener, long maxBufferedDuration, long noDataTimeout) {
		this.listener = listener;
		this.noDataTimeout = noDataTimeout;
		this.lastTimeProcessed = -1;
		this.isProcessingData = true;
		mousePipeline = new VideoMousePipeline(listener, maxBufferedDuration);
		imagePipeline = new VideoImagePipeline(listener, maxBufferedDuration);
	}

	@Override
	public MediaPacketType getType() {
		return MediaPacketType.VIDEO;
	}

	@Override
	public long getLatestContinuousPosition() {
		return imagePipeline.getLatestContinuousPosition();
	}

	@Override
	public long nextPacketStart() {
		return imagePipeline.nextPacketStart();
	}

	@Override
	public boolean isContinuousAt(long time) {
		return imagePipeline.isContinuousAt(time);
	}

	@Override
	public void resetStart(long toTime) {
		// Only the image pipeline is reset; queued mouse events stay.
		imagePipeline.resetStart(toTime);
	}

	@Override
	public void store(MediaPacket packet) {
		if (log.debugEnabled())
			log.debug("processing packet: " + packet);
		if (VideoImageDecoder.isImagePacket(packet))
			imagePipeline.store(packet);
		else if (VideoMouseCodec.isMousePacket(packet))
			mousePipeline.store(packet);
		else
			log.error("Invalid packet: " + packet);
	}

	@Override
	public void close() {
		log.info("close");
		mousePipeline.close();
		imagePipeline.close();
	}

	@Override
	public boolean execute(long toTime, boolean fastForward) {
		boolean processed = mousePipeline.execute(toTime);
		// The image call comes first in the ||, so it always runs even when the mouse pipeline
		// already did work.
		processed =  imagePipeline.execute(toTime, fastForward) || processed;
		if (processed) {
			lastTimeProcessed = toTime;
			if (!isProcessingData) {
				isProcessingData = true;
				listener.statusChanged(true);
			}
		} else {
			// For example, with lastTimeProcessed 10000, noDataTimeout 2000 and toTime 12500, the
			// gap is 2500 > 2000, so no-data is reported once, until processing resumes.
			if (isProcessingData && toTime - lastTimeProcessed > noDataTimeout) {
				isProcessingData = false;
				listener.statusChanged(false);
			}
		}
		return processed;
	}

	public boolean isProcessingData() {
		return isProcessingData;
	}

	@Override
	public void preload(MediaPacket packet) {
		// Unlike store(), packets of other kinds are ignored without logging.
		if (VideoImageDecoder.isImagePacket(packet))
			imagePipeline.preload(packet);
		else if (VideoMouseCodec.isMousePacket(packet))
			mousePipeline.preload(packet);
	}

	public void forceNotifyImageUpdate() {
		imagePipeline.forceNotifyImageUpdate();
	}
}
