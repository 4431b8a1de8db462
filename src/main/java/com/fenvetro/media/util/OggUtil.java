package com.fenvetro.media.util;

import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.ogg.OggEncoder;

/**
 * Convenience utility functions for OGG encoding.
 */
public class OggUtil {

    /**
     * Checks if packet fits completely into the given OGG encoder,
     * not considering any previously complete but not yet flushed packets in currently available intermediate buffers.<p>
     *
     * Please note, that even if packet fits into the encoder, it does not
     * mean that packet will definitely be flushed. At any flush, a packet
     * might be delayed if it partially overlays the last, non-yet-full granule,
     * for which no media packets have been consumed yet.
     *
     * @return {@code true} if packet completely fits into the encoder
     */
    public static boolean packetFits(OggEncoder enc, MediaPacket packet) {
        // Adds a fixed 28 bytes to the data length. For example, a 100-byte packet needs 128 bytes
        // available.
        return enc.isAvailable(packet.getData().length + 28);
    }

}
