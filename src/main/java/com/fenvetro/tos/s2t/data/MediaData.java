/*
 * Base value for timed media items: a start time, a duration, and the user and chat they belong
 * to, exposed through the TimeRanged interface.
 */
package com.fenvetro.tos.s2t.data;

import com.fenvetro.media.playback.model.delayer.TimeRanged;

import java.io.Serializable;
import java.util.Objects;

public class MediaData implements TimeRanged, Serializable {
    private static final long serialVersionUID = 7071946473186276505L;

    protected final long time;
    protected final long duration;

    protected final int userId;
    protected final int chatId;


    public MediaData(long time, long duration, int userId, int chatId) {
        this.time = time;
        this.duration = duration;
        this.userId = userId;
        this.chatId = chatId;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    /**
     * Computed as time + duration; for example, time 5000 and duration 200 give 5200.
     */
    @Override
    public long getEndTime() {
        return time + duration;
    }

    public int getUserId() {
        return userId;
    }

    public int getChatId() {
        return chatId;
    }

    /**
     * Only the four base fields are compared, through instanceof. Subclasses that don't override
     * equals, such as ClosedCaptions and ScreenShowFrame, therefore compare equal when these
     * fields match, whatever their text or image content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaData)) return false;
        MediaData mediaData = (MediaData) o;
        return time == mediaData.time && duration == mediaData.duration && userId == mediaData.userId &&
                chatId == mediaData.chatId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, duration, userId, chatId);
    }

    @Override
    public String toString() {
        return "MediaData{" +
                "userId=" + userId +
                ", chatId=" + chatId  +
                ", time=" + time +
                ", duration=" + duration +
                '}';
    }

}
