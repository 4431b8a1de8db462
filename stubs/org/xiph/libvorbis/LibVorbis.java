/*
 * Stand-in: the pure-Java Vorbis encoder that VorbisEncoder was written against is served by no
 * registry. These classes keep its names and the members VorbisEncoder calls, and hand the work on
 * to Debian's libvorbis (libvorbis.so.0, libvorbisenc.so.2) through JNA.
 */
package org.xiph.libvorbis;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

interface LibVorbis extends Library {
    LibVorbis VORBIS = Native.load("libvorbis.so.0", LibVorbis.class);
    LibVorbis VORBISENC = Native.load("libvorbisenc.so.2", LibVorbis.class);

    void vorbis_info_init(Pointer vi);
    int vorbis_encode_init_vbr(Pointer vi, long channels, long rate, float quality);
    int vorbis_analysis_init(Pointer vd, Pointer vi);
    int vorbis_block_init(Pointer vd, Pointer vb);
    Pointer vorbis_analysis_buffer(Pointer vd, int vals);
    int vorbis_analysis_wrote(Pointer vd, int vals);
    int vorbis_analysis_blockout(Pointer vd, Pointer vb);
    int vorbis_analysis(Pointer vb, Pointer op);
    int vorbis_bitrate_addblock(Pointer vb);
    int vorbis_bitrate_flushpacket(Pointer vd, Pointer op);

    /** Zeroed native memory, larger than any of libvorbis' structs. */
    static Memory struct() {
        Memory memory = new Memory(1024);
        memory.clear();
        return memory;
    }
}
