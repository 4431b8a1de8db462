/*
 * Callbacks reported while media runs: stream set changes, decoded images, mouse data, per-stream
 * data status, data packets, voice chunks, closed captions and closing of audio.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.media.data.DataPacket;
import com.fenvetro.media.video.ImageDecoder;
import com.fenvetro.media.video.VideoProcessor;
import com.fenvetro.media.voice.VoiceChunk;
import com.fenvetro.tos.s2t.data.ClosedCaptions;

import java.util.Map;

public interface MediaRunningListener {

    public void updateStreams(Map<Integer, VideoProcessor> mediaProcessors);

    public void imageApplied(long startPosition, long endPosition);

    public void imageUpdated(int streamId, ImageDecoder imageDecoder);

    public void mouseUpdated(int streamId, int x, int y, int flags);

    /**
     * streamHasData tells whether the given stream is currently carrying data.
     */
    public void statusChanged(int streamId, boolean streamHasData);

    public void processData(DataPacket dataPacket, boolean preload);

    public void processAudio(VoiceChunk voiceChunk);

    public void processClosedCaptions(ClosedCaptions closedCaptions);

    public void closeAudio();
}
