package com.fenvetro.media.voice;

/**
 * A provider of time position of full voice channel to VoiceChannel.
 */
public interface PositionProvider {
	/**
	 * @return time position (in millis) of playing stream
	 * @see VoiceChunk#getEndTime()
	 */
	public long getPosition();
}
