package com.fenvetro.media.voice;

/**
 * VoiceChannel implementation for voice chat.
 */
public class VoiceChatChannel extends VoiceChannel {
	// prefetch 250 ms for live
	private static final int PREFETCH_TIME = 250;

	protected VoiceChatChannel(VoiceFormat format, int sampleRate) {
		// 250 ms of prefetch and a 10 s capacity, in samples; e.g. 8000 Hz gives 2000 and 80000.
		super(format, sampleRate, PREFETCH_TIME * sampleRate / 1000, VoiceChunk.BUFFER_LENGTH * sampleRate / 1000);
	}

	protected long getInitialPosition(VoiceChunk chunk) {
		// chunks can arrive with lag, so compensate it with prefetch time
		return chunk.getTime() - PREFETCH_TIME;
	}
}
