/*
 * Decodes Vorbis packets into 16-bit mono PCM. Each packet is framed with a header of three
 * compact ints: version, granule position and packet number. The codec setup comes from stored
 * header packets chosen by quality. Each decode runs one packet through the JOrbis block and DSP
 * state, then converts the first channel to little-endian bytes in a growable scratch buffer.
 * Those bytes go into out, which getDecodedSamples reads back as ints.
 */
package com.fenvetro.media.voice.codec;

import com.fenvetro.io.ByteArrayInput;
import com.fenvetro.io.ByteArrayOutput;
import com.fenvetro.logging.Logging;
import com.fenvetro.media.voice.VoiceUtil;
import com.jcraft.jogg.Packet;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;

public class VorbisDecoder implements VoiceDecoder {
	private static Logging log = Logging.getLogging(VorbisDecoder.class);
	static {
		log.configureDebugEnabled(true);
	}
	private static final int VERSION = 1;
	private final Info info = new Info();
	private final DspState dsp = new DspState();
	private final Block block = new Block(dsp);
	private final ByteArrayInput bai = new ByteArrayInput();
	private final ByteArrayOutput out = new ByteArrayOutput();
	private final float[][][] pcm;
	private final int[] index;
	private byte[] buffer = new byte[0];
	private final Packet packet = new Packet();

	public VorbisDecoder(int quality) {
		// The header packets are fed in order, and a negative result from any of them aborts
		// construction.
		Packet[] headers = VorbisDecoderHeaders.HEADERS[quality];
		Comment comment = new Comment();
		for (Packet header : headers) {
			int res = info.synthesis_headerin(comment, header);
			if (res < 0)
				throw new RuntimeException("Unexpected - can't decode header");
		}
		dsp.synthesis_init(info);
		block.init(dsp);
		pcm = new float[1][][];
		index = new int[info.channels];
	}

	public void decode(byte[] data, int off, int len) throws VoiceCodecException {
		// out is cleared on each call, so the decoded count covers only this packet.
		out.clear();
		bai.setInput(data, off, len);
		int version;
		int granulepos;
		int packetno;
		try {
			version = bai.readCompactInt();
			granulepos = bai.readCompactInt();
			packetno = bai.readCompactInt();
		} catch (IOException e) {
			throw new RuntimeException("Unexpected", e);
		}
		if (version != VERSION)
			throw new VoiceCodecException("Not supported vorbis codec version " + version + " or packet is corrupted");
		packet.granulepos = granulepos;
		packet.packetno = packetno;
		packet.packet_base = data;
		// The packet points into the caller's array, from just after the framing header up to off
		// + len.
		packet.packet = bai.getPosition();
		packet.bytes = off + len - bai.getPosition();
		if (block.synthesis(packet) != 0)
			throw new VoiceCodecException("Packet is corrupted");
		dsp.synthesis_blockin(block);
		int samples = dsp.synthesis_pcmout(pcm, index);
		int bytes = samples * 2;
		// The buffer at least doubles when it grows. Starting from 0, a need of 2048 bytes
		// allocates 2048, and a later need of 3000 allocates 4096.
		if (buffer.length < bytes) {
			buffer = new byte[Math.max(buffer.length * 2, bytes)];
		}
		// convert first channel to 16-bit little-endian PCM
		for (int j = 0; j < samples; j++) {
			int sample = (int) (pcm[0][0][index[0] + j] * VoiceUtil.MAX_PCM);
			if (sample > VoiceUtil.MAX_PCM)
				sample = VoiceUtil.MAX_PCM;
			if (sample < -VoiceUtil.MAX_PCM - 1)
				sample = -VoiceUtil.MAX_PCM - 1;
			if (sample < 0) {
				sample = sample | 0x8000;
			}
			buffer[2 * j] = (byte)(sample & 0xff);
			buffer[2 * j + 1] = (byte)((sample >> 8) & 0xff);
		}
		try {
			out.write(buffer, 0, samples * 2);
		} catch (IOException e) {
			throw new VoiceCodecException("Unexpected", e);
		}
		// Tells the DSP state these samples were consumed so they are not returned again.
		dsp.synthesis_read(samples);
	}

	public int getDecodedSamplesNumber() {
		return out.getPosition() / 2;
	}

	public int getDecodedSamples(int[] samples, int off) {
		int nSamples = getDecodedSamplesNumber();
		byte[] buffer = out.getBuffer();
		for (int i = 0; i < nSamples; i++) {
			// Adding the unsigned low byte to the signed high byte shifted left restores the sign.
			// For example, bytes 0xFF, 0xFF give 255 - 256 = -1.
			int sample = (buffer[2 * i] & 0xff) + (buffer[2 * i + 1] << 8);
			samples[i + off] = sample;
		}
		return nSamples;
	}
}
