/*
 * Stand-in for the pure-Java Vorbis encoder's vorbis_block: a native libvorbis vorbis_block (see
 * LibVorbis).
 */
package org.xiph.libvorbis;

import com.sun.jna.Memory;
import org.xiph.libogg.ogg_packet;

public class vorbis_block {
    private final Memory struct = LibVorbis.struct();

    public vorbis_block(vorbis_dsp_state vd) {
        LibVorbis.VORBIS.vorbis_block_init(vd.struct, struct);
    }

    public boolean vorbis_analysis_blockout(vorbis_dsp_state vd) {
        return LibVorbis.VORBIS.vorbis_analysis_blockout(vd.struct, struct) == 1;
    }

    /**
     * Analyses the block for the bitrate manager; the packet is always null here.
     */
    public void vorbis_analysis(ogg_packet op) {
        LibVorbis.VORBIS.vorbis_analysis(struct, null);
    }

    public void vorbis_bitrate_addblock() {
        LibVorbis.VORBIS.vorbis_bitrate_addblock(struct);
    }
}
