package com.fenvetro.media.playback.model;

import com.fenvetro.media.video.ImageDecoder;
import com.fenvetro.tos.s2t.data.ClosedCaptions;

/**
 * Dummy adapter for {@link MediaPlayerListener}, inherit this class to just listen to some events.
 */
public abstract class MediaPlayerAdapter implements MediaPlayerListener {

    /**
     * Every callback does nothing, so subclasses override only the events they need; errors are
     * dropped unless notifyError is overridden.
     */
    @Override
    public void notifyUpdate() {
    }

    @Override
    public void notifyStreamsUpdate() {
    }

    @Override
    public void notifyError(Throwable e) {
    }

    @Override
    public void notifyImageUpdate(ImageDecoder imageDecoder) {
    }

    @Override
    public void notifyMouseUpdate(int x, int y, int flags) {
    }

    @Override
    public void notifyClosedCaptionsUpdate(ClosedCaptions captions) {
    }
}
