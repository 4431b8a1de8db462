/*
 * Carries one screen-show frame, made of image bytes and mouse values, on top of the user, chat
 * and time fields of MediaData, and converts it to and from a compact binary layout. toByteArray
 * writes a version number, the four base fields, then a length-prefixed image and a
 * length-prefixed mouse array. fromByteArray reads the same fields in the same order and rejects
 * other versions. removeMouseData derives a copy with no mouse values.
 */
package com.fenvetro.tos.data;

import com.fenvetro.io.IOUtil;
import com.fenvetro.qd.util.ByteArrayDataInput;
import com.fenvetro.qd.util.ByteArrayDataOutput;
import com.fenvetro.tos.s2t.data.MediaData;

import java.io.IOException;

public class ScreenShowFrame extends MediaData {
    private static final long serialVersionUID = -1735340363462254724L;

    private static final int MANUAL_SERIALIZATION_VERSION = 1;

    public static final long FRAME_INTERVAL = 1000;

    /**
     * Distinct single-bit masks, so several can be combined in one short.
     */
    public static final short MOUSE1_PRESSED = 0x100;
    public static final short MOUSE2_PRESSED = 0x200;
    public static final short MOUSE3_PRESSED = 0x400;
    public static final short WHEEL_UP = 0x800;
    public static final short WHEEL_DOWN = 0x1000;

    private final byte[] image_data;
    private final short[] mouse_data;

    public ScreenShowFrame(int userId, int chatId, long time, long duration, byte[] image_data, short[] mouse_data) {
        super(time, duration, userId, chatId);
        this.image_data = image_data;
        this.mouse_data = mouse_data;
    }

    /**
     * Copies another frame under a different user id; the image and mouse arrays are shared with
     * the source, not copied.
     */
    public ScreenShowFrame(ScreenShowFrame frame, int userId) {
        super(frame.time, frame.duration, userId, frame.chatId);
        this.image_data = frame.image_data;
        this.mouse_data = frame.mouse_data;
    }

    public byte[] getImageData() {
        return image_data;
    }

    public short[] getMouseData() {
        return mouse_data;
    }

    @Override
    public String toString() {
        return "ScreenShowFrame[chat:" + chatId + " user:" + userId + "]";
    }

    public byte[] toByteArray() {
        try {
            ByteArrayDataOutput out = new ByteArrayDataOutput();

            IOUtil.writeCompactInt(out, MANUAL_SERIALIZATION_VERSION);

            IOUtil.writeCompactInt(out, userId);
            IOUtil.writeCompactInt(out, chatId);
            IOUtil.writeCompactLong(out, time);
            IOUtil.writeCompactLong(out, duration);

            // A length precedes each array so the reader knows how many items to consume.
            IOUtil.writeCompactInt(out, image_data.length);
            out.write(image_data);

            IOUtil.writeCompactInt(out, mouse_data.length);
            for (short s : mouse_data) {
                // Each short is widened to int here and cast back in fromByteArray, so negative
                // values round-trip unchanged.
                IOUtil.writeCompactInt(out, s);
            }

            return out.toByteArray();
        } catch (IOException e) {
            throw new InternalError(e);
        }
    }

    public static ScreenShowFrame fromByteArray(byte[] data) {
        try {
            ByteArrayDataInput in = new ByteArrayDataInput();
            in.setBuffer(data);

            int version = IOUtil.readCompactInt(in);
            if (version != MANUAL_SERIALIZATION_VERSION) {
                throw new IllegalArgumentException("Unsupported serialization version");
            }

            int user_id = IOUtil.readCompactInt(in);
            int chat_id = IOUtil.readCompactInt(in);
            long time = IOUtil.readCompactLong(in);
            long duration = IOUtil.readCompactLong(in);

            // Bounding each declared length by the total input size keeps a corrupt header from
            // allocating a huge array; for example, a size of 1000 read from a 50-byte input
            // throws IllegalArgumentException.
            int image_data_size = checkSize(IOUtil.readCompactInt(in), data.length);
            byte[] image_data = new byte[image_data_size];
            in.readFully(image_data);

            int mouse_data_size = checkSize(IOUtil.readCompactInt(in), data.length);
            short[] mouse_data = new short[mouse_data_size];
            for (int i = 0; i < mouse_data.length; i++) {
                mouse_data[i] = (short) IOUtil.readCompactInt(in);
            }

            return new ScreenShowFrame(user_id, chat_id, time, duration, image_data, mouse_data);
        } catch (IOException e) {
            throw new InternalError(e);
        }
    }

    /**
     * Rejects negative sizes and sizes above limit, and otherwise returns size unchanged.
     */
    private static int checkSize(int size, int limit) {
        if (size < 0 || size > limit) {
            throw new IllegalArgumentException("Invalid data size: " + size);
        }
        return size;
    }

    /**
     * The new frame shares its image array with the old one.
     */
    public static ScreenShowFrame removeMouseData(ScreenShowFrame frame) {
        return new ScreenShowFrame(frame.userId, frame.chatId, frame.time, frame.duration, frame.image_data, new short[0]);
    }
}
