/*
 * Stand-in for the pure-Java Vorbis encoder's vorbis_dsp_state: a native libvorbis
 * vorbis_dsp_state (see LibVorbis). The analysis buffer is a Java array that
 * vorbis_analysis_wrote copies into libvorbis' own buffer.
 */
package org.xiph.libvorbis;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import org.xiph.libogg.ogg_packet;

public class vorbis_dsp_state {
    final Memory struct = LibVorbis.struct();
    private final Memory packet = LibVorbis.struct();
    private vorbis_info vi; // libvorbis keeps pointing at it
    private double[][] pcm = new double[0][0];
    private Pointer nativePcm;

    /** Where the samples of the next vorbis_analysis_wrote start in the analysis buffer. */
    public int pcm_current;

    public boolean vorbis_analysis_init(vorbis_info vi) {
        this.vi = vi;
        pcm = new double[vi.channels][0];
        return LibVorbis.VORBIS.vorbis_analysis_init(struct, vi.struct) == 0;
    }

    public double[][] vorbis_analysis_buffer(int vals) {
        nativePcm = LibVorbis.VORBIS.vorbis_analysis_buffer(struct, vals);
        for (int ch = 0; ch < pcm.length; ch++)
            if (pcm[ch].length < pcm_current + vals)
                pcm[ch] = new double[pcm_current + vals];
        return pcm;
    }

    public void vorbis_analysis_wrote(int vals) {
        float[] samples = new float[vals];
        for (int ch = 0; ch < pcm.length; ch++) {
            for (int i = 0; i < vals; i++)
                samples[i] = (float) pcm[ch][pcm_current + i];
            nativePcm.getPointer((long) ch * Native.POINTER_SIZE).write(0, samples, 0, vals);
        }
        LibVorbis.VORBIS.vorbis_analysis_wrote(struct, vals);
    }

    public boolean vorbis_bitrate_flushpacket(ogg_packet op) {
        if (LibVorbis.VORBIS.vorbis_bitrate_flushpacket(struct, packet) != 1)
            return false;
        // native ogg_packet: packet, bytes, b_o_s, e_o_s, granulepos, packetno
        op.bytes = (int) packet.getLong(8);
        op.packet = packet.getPointer(0).getByteArray(0, op.bytes);
        op.granulepos = (int) packet.getLong(32);
        op.packetno = (int) packet.getLong(40);
        return true;
    }
}
