package com.fenvetro.media.ogg;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OggPagingTest {

    @Test
    public void smallAndMultipagePacketsAreReadBack() throws Exception {
        byte[] small = bytes(10, 1);
        byte[] medium = bytes(510, 2);
        byte[] large = bytes(70000, 3);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        OggEncoder encoder = new OggEncoder();
        encoder.setStreamId(5);
        encoder.setBOS(true);
        encoder.setPosition(100);
        encoder.setPageNumber(0);
        encoder.processPacket(small, 0, small.length);
        encoder.processPacket(medium, 0, medium.length);
        encoder.writePageTo(out);
        encoder.setBOS(false);
        encoder.setEOS(true);
        encoder.setPosition(200);
        encoder.processPacket(large, 0, large.length);
        assertFalse("a pending large packet takes the pages", encoder.isAvailable(1));
        for (int page = 1; encoder.isPageAvailable(); page++) {
            encoder.setPageNumber(page);
            encoder.writePageTo(out);
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.toByteArray()));
        OggDecoder decoder = new OggDecoder();
        assertTrue(decoder.readPage(in));
        assertTrue(decoder.isBOS());
        assertEquals(5, decoder.getStreamId());
        assertEquals(100, decoder.getPosition());
        assertArrayEquals(small, packet(decoder));
        assertArrayEquals(medium, packet(decoder));
        assertFalse(decoder.isPacketDataAvailable());

        assertTrue(decoder.readPage(in));
        assertTrue(decoder.isEOS());
        assertEquals(1, decoder.getPageNumber());
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        decoder.writePacketDataTo(packet);
        assertFalse(decoder.isPacketComplete());
        assertTrue(decoder.readPage(in));
        assertTrue(decoder.isContinued());
        assertEquals(2, decoder.getPageNumber());
        decoder.writePacketDataTo(packet);
        assertTrue(decoder.isPacketComplete());
        assertArrayEquals(large, packet.toByteArray());
        assertFalse(decoder.readPage(in));
    }

    @Test
    public void aChangedByteFailsTheCrc() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        OggEncoder encoder = new OggEncoder();
        encoder.processPacket(bytes(100, 4), 0, 100);
        encoder.writePageTo(new DataOutputStream(stream));
        byte[] page = stream.toByteArray();
        page[page.length - 1] ^= 1;
        try {
            new OggDecoder().readPage(new DataInputStream(new ByteArrayInputStream(page)));
            fail();
        } catch (OggException expected) {
            assertEquals("CRC failed!", expected.getMessage());
        }
    }

    @Test
    public void resetDropsThePacketsNotYetPaged() throws Exception {
        OggEncoder encoder = new OggEncoder();
        encoder.processPacket(bytes(10, 5), 0, 10);
        encoder.reset();
        assertTrue(encoder.isEmpty());
        byte[] kept = bytes(20, 6);
        encoder.processPacket(kept, 0, kept.length);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        encoder.writePageTo(new DataOutputStream(stream));
        OggDecoder decoder = new OggDecoder();
        assertTrue(decoder.readPage(new DataInputStream(new ByteArrayInputStream(stream.toByteArray()))));
        assertArrayEquals(kept, packet(decoder));
        assertFalse(decoder.isPacketDataAvailable());
    }

    @Test
    public void pagesOfAStandardEncoderPassTheCrc() throws Exception {
        // an Ogg Vorbis stream written by libogg
        try (InputStream file = getClass().getResourceAsStream("/com/fenvetro/media/voice/codec/vorbis-headers-q1.ogg")) {
            DataInputStream in = new DataInputStream(file);
            OggDecoder decoder = new OggDecoder();
            assertTrue(decoder.readPage(in));
            assertTrue(decoder.isBOS());
            assertEquals("\u0001vorbis", new String(Arrays.copyOf(packet(decoder), 7), "ISO-8859-1"));
            int pages = 1;
            while (decoder.readPage(in))
                pages++;
            assertTrue(decoder.isEOS());
            assertTrue(pages >= 3);
        }
    }

    private static byte[] packet(OggDecoder decoder) throws Exception {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        decoder.writePacketDataTo(packet);
        assertTrue(decoder.isPacketComplete());
        return packet.toByteArray();
    }

    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (i * 31 + seed);
        return bytes;
    }
}
