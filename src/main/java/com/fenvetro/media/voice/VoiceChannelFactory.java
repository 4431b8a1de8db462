package com.fenvetro.media.voice;

/**
 * Factory for voice channels.
 */
public interface VoiceChannelFactory {
	/**
	 * The default implementation builds {@link VoiceChatChannel}.
	 */
	public static final VoiceChannelFactory DEFAULT = new VoiceChannelFactory() {
		// Each call returns a new channel; the factory holds no state, so one shared instance
		// serves every caller.
		public VoiceChannel createVoiceChannel(VoiceFormat format, int sampleRate) {
			return new VoiceChatChannel(format, sampleRate);
		}
	};

	/**
	 * Creates new voice channel for the specified format and target sample rate.
	 * @param format the source data format of voice channel
	 * @param sampleRate the target sample rate for the specified format
	 */
	public VoiceChannel createVoiceChannel(VoiceFormat format, int sampleRate);
}
