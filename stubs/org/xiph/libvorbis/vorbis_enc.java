/*
 * Stand-in for the pure-Java Vorbis encoder's vorbis_enc: libvorbisenc's set-up (see LibVorbis).
 */
package org.xiph.libvorbis;

public class vorbis_enc {

    public boolean vorbis_encode_init_vbr(vorbis_info vi, int channels, int rate, float quality) {
        vi.channels = channels;
        return LibVorbis.VORBISENC.vorbis_encode_init_vbr(vi.struct, channels, rate, quality) == 0;
    }
}
