/*
 * Callbacks a media player sends its observers: general and stream updates, errors, decoded
 * images, mouse position with flags, and closed captions.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.media.video.ImageDecoder;
import com.fenvetro.tos.s2t.data.ClosedCaptions;

/**
 * Listener of media player events.
 */
public interface MediaPlayerListener {

    void notifyUpdate();

    void notifyStreamsUpdate();

    void notifyError(Throwable e);

    void notifyImageUpdate(ImageDecoder imageDecoder);

    void notifyMouseUpdate(int x, int y, int flags);

    void notifyClosedCaptionsUpdate(ClosedCaptions captions);

}
