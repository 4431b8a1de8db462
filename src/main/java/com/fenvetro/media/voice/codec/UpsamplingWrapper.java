/*
 * Presents a wrapped decoder's output at a whole-number multiple of its sample rate. Each original
 * sample is repeated upsamplingFactor times, and every copy passes through a Butterworth low-pass
 * filter cut off at the original Nyquist frequency. Decoding is delegated unchanged.
 */
package com.fenvetro.media.voice.codec;

import com.fenvetro.media.voice.processing.ButterworthLowPassFilter;

/**
 * This is wrapper for decoders which presents that it decodes at higher frequence.
 */
public class UpsamplingWrapper implements VoiceDecoder {
	private final VoiceDecoder decoder;
	private final int upsamplingFactor;
	private final ButterworthLowPassFilter lowpass;

	public UpsamplingWrapper(VoiceDecoder decoder, int originalSampleRate, int targetSampleRate) {
		// Only whole-number ratios are accepted. For example, 16000 to 48000 gives factor 3, while
		// 16000 to 44100 throws.
		if (targetSampleRate % originalSampleRate != 0) {
			throw new IllegalArgumentException("Can't upsample from " + originalSampleRate + "Hz to " + targetSampleRate + "Hz.");
		}
		this.decoder = decoder;
		this.upsamplingFactor = targetSampleRate / originalSampleRate;
		this.lowpass = new ButterworthLowPassFilter(targetSampleRate, originalSampleRate / 2);
	}

	public void decode(byte[] data, int off, int len) throws VoiceCodecException {
		decoder.decode(data, off, len);
	}

	public int getDecodedSamplesNumber() {
		return decoder.getDecodedSamplesNumber() * upsamplingFactor;
	}

	public int getDecodedSamples(int[] samples, int off) {
		int upsampledNum = getDecodedSamplesNumber();
		int originalNum = decoder.getDecodedSamplesNumber();
		// original samples are placed at the tail of the output area and expanded in place
		int originalOffest = off + upsampledNum - originalNum;
		decoder.getDecodedSamples(samples, originalOffest);
		int ptr = off;
		// Writes run from the front and never overtake unread originals at the tail, so no second
		// buffer is needed. With factor 3 and 320 samples, the originals start at off + 640.
		for (int i = 0; i < originalNum; i++) {
			for (int j = 0; j < upsamplingFactor; j++) {
				samples[ptr++] = (int) lowpass.process(samples[originalOffest + i]);
			}
		}
		return upsampledNum;
	}
}
