/*
 * Reads through a TrackPositionInputStream wrapped around the composite stream, keeps the
 * composite itself for callers, and exposes the wrapper's stream pointer.
 */
package com.fenvetro.media.util.debug;

import com.fenvetro.media.util.CompositeDataInput;
import com.fenvetro.media.util.CompositeInputStream;

public class TrackPositionCompositeDataInput extends CompositeDataInput {
    private final CompositeInputStream cis;
    public TrackPositionCompositeDataInput(CompositeInputStream cis) {
        super(new TrackPositionInputStream(cis));
        this.cis = cis;
    }

    /**
     * Needed because the inherited version would cast the wrapper to CompositeInputStream.
     */
    @Override
    public CompositeInputStream getCompositeStream() {
        return cis;
    }

    public long getStreamPointer() {
        return ((TrackPositionInputStream) in).getStreamPointer();
    }
}
