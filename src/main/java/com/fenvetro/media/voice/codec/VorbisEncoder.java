/*
 * Compresses mono PCM into Vorbis packets, each prefixed with a header of version, granule
 * position and packet number. Samples go in through encode, and getEncodedDataByteSize pulls the
 * next packet, returning 0 when none is ready. Only after a nonzero result do getEncodedData and
 * the position and duration getters describe that packet, because the packet and header sit in
 * shared fields until the next pull.
 */
package com.fenvetro.media.voice.codec;

import com.fenvetro.io.ByteArrayOutput;
import com.fenvetro.logging.Logging;

import java.io.IOException;

import org.xiph.libogg.ogg_packet;
import org.xiph.libvorbis.vorbis_block;
import org.xiph.libvorbis.vorbis_dsp_state;
import org.xiph.libvorbis.vorbis_enc;
import org.xiph.libvorbis.vorbis_info;

public class VorbisEncoder implements VoiceEncoder {

    private static final Logging log = Logging.getLogging(VorbisEncoder.class);

    private static final int VERSION = 1;

    private static final int SAMPLE_RATE = 48000;

    private final vorbis_enc encoder = new vorbis_enc();
    private final vorbis_dsp_state vd;
    private final vorbis_block vb;
    private final ogg_packet op = new ogg_packet();
    private final ByteArrayOutput bao = new ByteArrayOutput();

    private long prevPacketPos;
    private long curPacketPos = 0;

    /**
     * Sets up a variable-bitrate encoder with one channel at 48000 Hz. Base quality is 0.1 times
     * quality, so 5 gives 0.5.
     */
    public VorbisEncoder(int quality) {
        vorbis_info vi = new vorbis_info();
        if (!encoder.vorbis_encode_init_vbr(vi, 1, SAMPLE_RATE, 0.1f * quality)) {
            throw new RuntimeException("Failed to initialize vorbisenc");
        }
        vd = new vorbis_dsp_state();
        if (!vd.vorbis_analysis_init(vi)) {
            throw new RuntimeException("Failed to initialize vorbis_dsp_state");
        }
        vb = new vorbis_block(vd);
    }

    @Override
    public void encode(int[] samples, int off, int len) throws VoiceCodecException {
        // Writes start at pcm_current in the returned arrays. 16-bit values are scaled to the
        // range -1..1, so 16384 becomes 0.5.
        double[][] buffer = vd.vorbis_analysis_buffer(len);
        for (int i = 0; i < len; i++) {
            buffer[0][vd.pcm_current + i] = samples[off + i] / 32768.0;
        }
        vd.vorbis_analysis_wrote(len);
    }

    @Override
    public int getEncodedDataByteSize() throws VoiceCodecException {
        prevPacketPos = op.granulepos;
        // Analyses ready blocks until a packet comes out. If no full block is ready yet, 0 means
        // there is nothing to send.
        while (!vd.vorbis_bitrate_flushpacket(op)) {
            if (vb.vorbis_analysis_blockout(vd)) {
                vb.vorbis_analysis(null);
                vb.vorbis_bitrate_addblock();
            } else {
                return 0;
            }
        }
        // The previous packet's end becomes this packet's start, which gives its position and
        // duration.
        prevPacketPos = curPacketPos;
        curPacketPos = op.granulepos;
        bao.clear();
        try {
            bao.writeCompactInt(VERSION);
            bao.writeCompactInt(op.granulepos);
            bao.writeCompactInt(op.packetno);
        } catch (IOException e) {
            throw new VoiceCodecException("Unexpected", e);
        }
        return bao.getPosition() + op.bytes;
    }

    @Override
    public int getEncodedData(byte[] data, int off) {
        System.arraycopy(bao.getBuffer(), 0, data, off, bao.getPosition());
        System.arraycopy(op.packet, 0, data, off + bao.getPosition(), op.bytes);
        return bao.getPosition() + op.bytes;
    }

    @Override
    public long getEncodedPositionInSamples() {
        return prevPacketPos;
    }

    @Override
    public long getEncodedDurationInSamples() {
        return curPacketPos - prevPacketPos;
    }

    @Override
    public int getFrameSize() {
        return 320;
    }
}
