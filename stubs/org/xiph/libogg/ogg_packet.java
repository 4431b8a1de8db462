/*
 * Stand-in for the pure-Java Vorbis encoder's ogg_packet: the packet that
 * org.xiph.libvorbis.vorbis_dsp_state copies out of libvorbis.
 */
package org.xiph.libogg;

public class ogg_packet {
    public byte[] packet;
    public int bytes;
    public int granulepos;
    public int packetno;
}
