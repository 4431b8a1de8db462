/*
 * Maps a VoiceFormat to a Speex wideband or Vorbis codec instance. Any other format is rejected
 * with IllegalArgumentException.
 */
package com.fenvetro.media.voice.codec;

import com.fenvetro.media.voice.VoiceFormat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class VoiceCodecFactory {
	public static final Set<VoiceFormat> SUPPORTED_FORMATS = new HashSet<>(
			Arrays.asList(VoiceFormat.SPEEX_Q5_WB_16K, VoiceFormat.VORBIS_Q1_48K));

	private static final int VORBIS_Q1_QUALITY = 1;

	private VoiceCodecFactory() {
	}

	public static VoiceDecoder createDecoder(VoiceFormat format) {
		VoiceDecoder decoder = null;
		// Decoders are chosen by encoding alone, so any format that shares one of these encodings
		// gets the same decoder.
		if (format.getEncoding() == VoiceFormat.SPEEX_Q5_WB_ENCODING)
			decoder = new SpeexWBVoiceDecoder();
		else if (format.getEncoding() == VoiceFormat.VORBIS_Q1_ENCODING)
			decoder = new VorbisDecoder(VORBIS_Q1_QUALITY);
		if (decoder == null)
			throw new IllegalArgumentException("Encoding not supported");
		return decoder;
	}

	public static VoiceEncoder createEncoder(VoiceFormat format) {
		// Encoders are chosen by the exact format. Speex uses quality 5 with variable bit rate
		// off, and Vorbis uses the shared quality constant.
		if (format == VoiceFormat.SPEEX_Q5_WB_16K) {
			return new SpeexWBVoiceEncoder(5, false);
		} else if (format == VoiceFormat.VORBIS_Q1_48K) {
			return new VorbisEncoder(VORBIS_Q1_QUALITY);
		} else {
			throw new IllegalArgumentException("Format not supported");
		}
	}
}
