/*
 * Decodes Speex wideband packets with the JSpeex sub-band decoder. decode loads a packet into the
 * bit reader and fills a float buffer that holds one frame. getDecodedSamples then clamps that
 * frame and copies it out as ints.
 */
package com.fenvetro.media.voice.codec;

import java.io.StreamCorruptedException;

import org.xiph.speex.Bits;
import org.xiph.speex.SbDecoder;

public class SpeexWBVoiceDecoder implements VoiceDecoder {
	private final Bits bits = new Bits();
	private final SbDecoder decoder = new SbDecoder();
	private final float[] decoded_buffer;

	SpeexWBVoiceDecoder() {
		decoder.wbinit();
		decoder.setPerceptualEnhancement(true);
		decoded_buffer = new float[decoder.getFrameSize()];
		bits.init();
	}

	public void decode(byte[] data, int off, int len) throws VoiceCodecException {
		try {
			bits.read_from(data, off, len);
			decoder.decode(bits, decoded_buffer);
		} catch (StreamCorruptedException e) {
			throw new VoiceCodecException(e);
		}
	}

	public int getDecodedSamplesNumber() {
		return decoder.getFrameSize();
	}

	public int getDecodedSamples(int[] samples, int off) {
		for (float sample : decoded_buffer)
			samples[off++] = sample > Short.MAX_VALUE ? Short.MAX_VALUE : sample < -Short.MAX_VALUE ? -Short.MAX_VALUE : (int)sample;
		return decoded_buffer.length;
	}
}
