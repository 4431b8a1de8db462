package com.fenvetro.media.voice.codec;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * The three header packets that libvorbis writes for mono 48 kHz at VBR quality 0.1 * index. The
 * encoder sends no headers, so the decoder starts from these. They are read from the Ogg streams
 * vorbis-headers-q*.ogg, made once with libvorbis.
 */
final class VorbisDecoderHeaders {

    static final Packet[][] HEADERS = {load("vorbis-headers-q0.ogg"), load("vorbis-headers-q1.ogg")};

    private VorbisDecoderHeaders() {
    }

    private static Packet[] load(String name) {
        byte[] data;
        try (InputStream in = VorbisDecoderHeaders.class.getResourceAsStream(name)) {
            data = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        SyncState sync = new SyncState();
        int index = sync.buffer(data.length);
        System.arraycopy(data, 0, sync.data, index, data.length);
        sync.wrote(data.length);

        StreamState stream = new StreamState();
        Page page = new Page();
        Packet[] headers = new Packet[3];
        int n = 0;
        while (n < headers.length && sync.pageout(page) == 1) {
            if (n == 0)
                stream.init(page.serialno());
            stream.pagein(page);
            Packet packet = new Packet();
            while (n < headers.length && stream.packetout(packet) == 1) {
                // the stream reuses its buffer, so each header keeps a copy of its bytes
                packet.packet_base = Arrays.copyOfRange(packet.packet_base, packet.packet, packet.packet + packet.bytes);
                packet.packet = 0;
                headers[n++] = packet;
                packet = new Packet();
            }
        }
        if (n < headers.length)
            throw new IllegalStateException("Missing Vorbis headers in " + name);
        return headers;
    }
}
