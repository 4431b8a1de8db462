/*
 * Callbacks through which the video pipelines report status, mouse moves and image changes.
 */
package com.fenvetro.media.video;

public interface VideoListener {
	public void statusChanged(boolean isProcessingData);
	public void mouseUpdated(int x, int y, int keyFlags);
	public void imageUpdated(ImageDecoder imageDecoder);
	public void imageApplied(long fromTime, long toTime);
}
