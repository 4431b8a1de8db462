/*
 * Stand-in for the pure-Java Vorbis encoder's vorbis_info: a native libvorbis vorbis_info (see
 * LibVorbis).
 */
package org.xiph.libvorbis;

import com.sun.jna.Memory;

public class vorbis_info {
    final Memory struct = LibVorbis.struct();
    int channels;

    public vorbis_info() {
        LibVorbis.VORBIS.vorbis_info_init(struct);
    }
}
