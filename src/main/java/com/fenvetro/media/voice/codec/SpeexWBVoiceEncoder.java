/*
 * Encodes fixed-size frames of int samples to Speex wideband with the JSpeex sub-band encoder. The
 * packet bits stay buffered until getEncodedData copies them out and resets the bit stream. The
 * position and duration counters give each packet's start and length in samples.
 */
package com.fenvetro.media.voice.codec;

import java.util.Arrays;

import org.xiph.speex.Bits;
import org.xiph.speex.SbEncoder;

public class SpeexWBVoiceEncoder implements VoiceEncoder {
	private final Bits bits = new Bits();
	private final SbEncoder encoder = new SbEncoder();
	private final float[] float_samples;
	private long position;
	private long duration;

	SpeexWBVoiceEncoder(int quality, boolean vbr) {
		encoder.wbinit();
		encoder.setQuality(quality);
		encoder.setVbr(vbr);
		bits.init();
		float_samples = new float[encoder.getFrameSize()];
	}

	public void encode(int[] samples, int off, int len) {
		// Position becomes the end of the previous packet. With a frame size of 320, the first
		// call gives position 0 and the second gives 320.
		position += duration;
		duration = len;
		if (len != encoder.getFrameSize())
			throw new IllegalArgumentException(encoder.getFrameSize() + " samples required, not " + len);
		for (int i = 0; i < len; i++)
			float_samples[i] = samples[off + i];
		encoder.encode(bits, float_samples);
	}

	/**
	 * This is the size of the pending packet, and it is only meaningful until getEncodedData
	 * resets the stream.
	 */
	public int getEncodedDataByteSize() {
		return bits.getBufferSize();
	}

	public int getEncodedData(byte[] data, int off) {
		int size = bits.getBufferSize();
		System.arraycopy(bits.getBuffer(), 0, data, off, size);
		// reset the bit stream and clear its buffer for the next packet
		bits.read_from(null, 0, 0);
		Arrays.fill(bits.getBuffer(), (byte)0);
		return size;
	}

	public long getEncodedPositionInSamples() {
		return position;
	}

	public long getEncodedDurationInSamples() {
		return duration;
	}

	public int getFrameSize() {
		return encoder.getFrameSize();
	}
}
