package com.fenvetro.media.data;

/**
 * A common interface for the data packets processor.
 */
public interface DataPacketsProcessor {
    /**
     * Processes this packet
     * @param packet The packet to be processed
     * @param fastForward Whether invoked from fast forward
     */
    void processPacket(DataPacket packet, boolean fastForward);
}
