package com.fenvetro.media.fileloader;

import com.fenvetro.media.playback.model.MediaPacketType;

/**
 * Callbacks on a loader's start and completion, and on the position loaded per packet type.
 */
public interface MediaLoaderListener {

    void loadingStarted(AbstractMediaLoader loader);

    void loadingCompleted(AbstractMediaLoader loader);

    void dataLoaded(MediaPacketType type, long position);
}
