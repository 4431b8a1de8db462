/*
 * Caption text tied to a user, chat, start time and duration, with a binary form. toByteArray
 * writes userId, chatId, time and duration as compact numbers, followed by the text as a UTF
 * string. fromByteArray reads them back in that same order.
 */
package com.fenvetro.tos.s2t.data;

import com.fenvetro.io.ByteArrayInput;
import com.fenvetro.io.ByteArrayOutput;
import com.fenvetro.qd.util.CompactInt;

import java.io.IOException;
import java.io.Serializable;

public class ClosedCaptions extends MediaData implements Serializable {
    private static final long serialVersionUID = 0L;

    private final String text;

    public ClosedCaptions(long time, long duration, String text, int userId, int chatId) {
        super(time, duration, userId, chatId);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "ClosedCaptions{" +
                "userId=" + userId +
                ", chatId=" + chatId +
                ", time=" + time +
                ", duration=" + duration +
                ", text='" + text + '\'' +
                '}';
    }

    public byte[] toByteArray() {
        try {
            ByteArrayOutput out = new ByteArrayOutput();
            CompactInt.writeInt(out, userId);
            CompactInt.writeInt(out, chatId);
            CompactInt.writeLong(out, time);
            CompactInt.writeLong(out, duration);
            out.writeUTFString(text);
            return out.toByteArray();
        } catch (IOException e) {
            // An IOException is rethrown as InternalError carrying only its message, not the
            // cause.
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * The input must follow the layout toByteArray writes; no version marker is written or
     * checked.
     */
    public static ClosedCaptions fromByteArray(byte[] bytes) {
        try {
            ByteArrayInput in = new ByteArrayInput(bytes);
            int userId = CompactInt.readInt(in);
            int chatId = CompactInt.readInt(in);
            long startTime = CompactInt.readLong(in);
            long duration = CompactInt.readLong(in);
            String data = in.readUTFString();
            // The constructor takes time before the ids, so the arguments are reordered relative
            // to the byte layout.
            return new ClosedCaptions(startTime, duration, data, userId, chatId);
        } catch (IOException e) {
            throw new InternalError(e.getMessage());
        }
    }

}
