/*
 * Immutable holder of a cached list of screen-show frames and an optional stream-type value; the
 * no-argument form means no frames and no stream type.
 */
package com.fenvetro.tos.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenShowCachedFrames implements Serializable {
    private static final long serialVersionUID = 443656878786833245L;

    private final List<ScreenShowFrame> frames;
    private final Integer streamTypes;

    public ScreenShowCachedFrames() {
        frames = Collections.emptyList();
        streamTypes = null;
    }

    public ScreenShowCachedFrames(@NotNull List<ScreenShowFrame> frames) {
        this(frames, null);
    }

    public ScreenShowCachedFrames(@NotNull List<ScreenShowFrame> frames, @Nullable Integer streamTypes) {
        // Read-only view: callers of getFrames cannot modify the list, but changes the owner makes
        // to the passed list still show through.
        this.frames = Collections.unmodifiableList(frames);
        this.streamTypes = streamTypes;
    }

    @NotNull
    public List<ScreenShowFrame> getFrames() {
        return frames;
    }

    @Nullable
    public Integer getStreamTypes() {
        return streamTypes;
    }


}
