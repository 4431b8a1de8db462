package com.fenvetro.media.player;

/**
 * The <code>PresentationListener</code> interface organizes output pipeline for data received from server.
 * The data is passed as blobs (byte arrays) with number representing blob type.
 * Important note: Blob that is passed to handler MUST be regarded as unmodifiable.
 */
public interface PresentationListener {

    /**
     * Voice data packet.
     */
    static final int PACKET_VOICE = 0;
    static final int PACKET_IMAGE = 1;
    static final int PACKET_MOUSE = 2;

    /**
     * Designates state when connection to the server is established but no useful data is yet downloaded
     */
    static final int STATE_CONNECTING = 0;
    /**
     * Designates state when no live data is displayed but some data is downloaded
     */
    static final int STATE_PRECACHING = 1;
    /**
     * Designates state when live data is displayed
     */
    static final int STATE_RUNNING = 2;
    /**
     * Designated state when presentation stop was initiated but is not finished
     */
    static final int STATE_CLOSED = 3;

    /**
     * Packet was received. The data of the packet must be interpreted
     * as unmodifiable. It could not be altered to process.
     *
     * @param packetType Type of received data, one of PACKET_XXX constants
     * @param blob Received blob
     */
    void packetReceived(int packetType, byte[] blob);

    /**
     * Designated that player status was changed.
     *
     * @param playerState One of STATE_XXX* constants.
     */
    void stateUpdated(int playerState);

    /**
     * Notification that error occurred.
     * If throwable is specified, it should be used when displaying error message.
     * @param message Error description or explanation.
     * @param throwable Throwable that caused error.
     */
    void notifyError(String message, Throwable throwable);
}
