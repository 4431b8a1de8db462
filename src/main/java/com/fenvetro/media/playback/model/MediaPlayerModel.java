/*
 * Holds the playback state of one media source (length, position, loaded interval, player state,
 * play rate, video streams, active stream, stream names) and notifies listeners whenever it
 * changes. Public methods such as open, close, setPlayRate, setPosition and setActiveStream drive
 * the StreamModelLayer and AudioModel. Package-private update methods let other code in the
 * package push back progress, stream sets, images, mouse data and packets. open always calls close
 * first, so every field is reset before a new layer is created. Data packets go to
 * DataPacketsProcessors and all other events go to MediaPlayerListeners.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaSource;
import com.fenvetro.media.data.DataPacket;
import com.fenvetro.media.data.DataPacketsProcessor;
import com.fenvetro.media.data.VideoStreamNamePacket;
import com.fenvetro.media.data.VideoSwitchRequestedPacket;
import com.fenvetro.media.video.ImageDecoder;
import com.fenvetro.media.video.VideoProcessor;
import com.fenvetro.tos.s2t.data.ClosedCaptions;
import com.fenvetro.util.IntHashMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MediaPlayerModel {
    private static final Logging log = Logging.getLogging(MediaPlayerModel.class);

    static {
        log.configureDebugEnabled(false);
    }

    // ========== fields ==========

    // --- listeners ---

    private final Set<MediaPlayerListener> listeners = new HashSet<MediaPlayerListener>();
    /**
     * Gets every packet passed to processDataPacket, including preload packets and stream name
     * packets.
     */
    private final Set<DataPacketsProcessor> dataProcessors = new HashSet<DataPacketsProcessor>();

    // --- model ---

    private final Context context = new RootContext(this);
    private final AudioModel audioModel = new AudioModel();
    /**
     * Null while no source is open; setPlayRate and setPosition do nothing in that case.
     */
    private StreamModelLayer streamModelLayer;

    // --- state ---
    private long streamLength;
    private long position;
    private long loadedStart;
    private long loadedEnd;

    private PlayerState state = PlayerState.STOPPED;
    private double playRate;

    /**
     * Keyed by stream id; updateStreams only adds entries and close is what clears them.
     */
    private final IntHashMap<VideoProcessor> videoStreams = new IntHashMap<VideoProcessor>();
    private final IntHashMap<String> streamNames = new IntHashMap<String>();
    /**
     * -1 means no stream is selected, and imageUpdated and mouseUpdated then match no id.
     */
    private int activeStream = -1;
    /**
     * Not reset by close, so generated names keep counting up across sources.
     */
    private int streamNameCounter;

    private boolean autoSwitchStream;
    private boolean closedCaptionsEnabled;

    /**
     * Only volume, mute and the auto-switch flag are taken from the settings.
     */
    public MediaPlayerModel(MediaPlayerSettings settings) {
        audioModel.setVolume(settings.getVolume());
        audioModel.setMuted(settings.isMuted());
        autoSwitchStream = settings.isAutoSwitchStream();
    }

    public AudioModel getAudioModel() {
        return audioModel;
    }

    /**
     * close resets state and fires updates before LOADING is set, so listeners see a STOPPED
     * update and then a LOADING one.
     */
    public void open(MediaSource source) {
        close();
        state = PlayerState.LOADING;
        audioModel.open();
        streamModelLayer = StreamModelLayer.create(context, source);
        fireUpdate();
        fireStreamsUpdate();
    }

    public void close() {
        audioModel.close();
        if (streamModelLayer != null) {
            streamModelLayer.close();
            streamModelLayer = null;
        }
        // -1 marks the length as unknown, which keeps isSeekable false until initStream gives a
        // positive length.
        streamLength = -1;
        position = 0;
        loadedStart = 0;
        loadedEnd = 0;
        state = PlayerState.STOPPED;
        playRate = 0;

        videoStreams.clear();
        streamNames.clear();
        activeStream = -1;

        fireUpdate();
        fireStreamsUpdate();
    }

    /**
     * Only the flag changes; processClosedCaptions still forwards captions whether or not it is
     * set.
     */
    public void switchClosedCaptionsState() {
        closedCaptionsEnabled = !closedCaptionsEnabled;
        fireUpdate();
    }

    public void setPlayRate(double playRate) {
        if (streamModelLayer != null) {
            this.playRate = playRate;
            if (playRate > 0) {
                // when playing is resumed after the stream has finished,
                // rewind to the beginning
                if (streamLength > 0 && position == streamLength) {
                    setPosition(0);
                }
            }
            // The rewind runs before the layer gets the rate, so with length 5000, position 5000
            // and rate 1.0 the layer is moved to 0 and then resumed; a rate of 0 or below never
            // rewinds.
            streamModelLayer.setPlayRate(playRate);
            fireUpdate();
        }
    }

    /**
     * The requested position is stored at once and the state becomes LOADING, and buffered audio
     * from the old position is flushed.
     */
    public void setPosition(long position) {
        if (streamModelLayer != null) {
            log.info("new position: " + position);
            this.position = position;
            this.state = PlayerState.LOADING;
            streamModelLayer.setPosition(position);
            audioModel.flush();
            fireUpdate();
        }
    }

    /**
     * Ids not in videoStreams are ignored, and reselecting the current id fires no update.
     */
    public void setActiveStream(int activeStream) {
        if (this.activeStream == activeStream) {
            return;
        }
        VideoProcessor proc = videoStreams.get(activeStream);
        if (proc != null) {
            if (log.debugEnabled()) log.debug("Switching to stream " + activeStream);
            this.activeStream = activeStream;
            fireStreamsUpdate();
        }
    }

    public void setAutoSwitchStream(boolean autoSwitchStream) {
        this.autoSwitchStream = autoSwitchStream;
    }

    void updateLoadedInterval(long start, long end) {
        loadedStart = start;
        loadedEnd = end;
        fireUpdate();
    }

    /**
     * putAll merges, so streams missing from the new map stay listed. If the active id is not a
     * key (for example -1 at start), the first processing stream is chosen; with streams {3:
     * processing} the active stream becomes 3.
     */
    void updateStreams(Map<Integer, VideoProcessor> streams) {
        if (videoStreams.equals(streams)) {
            return;
        }
        videoStreams.putAll(streams);
        if (!videoStreams.containsKey(activeStream)) {
            activeStream = getFirstActiveStream();
            if (log.debugEnabled()) log.debug("Switching to stream " + activeStream);
        }
        fireStreamsUpdate();
    }

    void updateStreamStatus(int muxedId, boolean streamHasData) {
        // Switches when nothing is active and a stream reports data, or when the active stream
        // reports none. With active 2, updateStreamStatus(2, false) picks the first processing
        // stream, or -1 if none; the streams update fires either way.
        boolean needToSwitchStream = (activeStream == -1 && streamHasData) || (activeStream == muxedId && !streamHasData);
        if (needToSwitchStream) {
            activeStream = getFirstActiveStream();
            if (log.debugEnabled()) log.debug("Switching to stream " + activeStream);
        }

        fireStreamsUpdate();
    }

    private void updateStreamName(int streamId, String name) {
        streamNames.put(streamId, name);
        fireStreamsUpdate();
    }

    /**
     * First is in the map's iteration order; returns -1 when no processor is processing data.
     */
    private int getFirstActiveStream() {
        for (Map.Entry<Integer, VideoProcessor> entry : videoStreams.entrySet()) {
            VideoProcessor proc = entry.getValue();
            if (proc.isProcessingData()) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Frames from streams other than the active one are dropped.
     */
    void imageUpdated(int streamId, ImageDecoder imageDecoder) {
        if (streamId == activeStream) {
            fireImageUpdate(imageDecoder);
        }
    }

    void mouseUpdated(int streamId, int x, int y, int flags) {
        if (streamId == activeStream) {
            fireMouseUpdate(x, y, flags);
        }
    }

    void updatePosition(long position) {
        this.position = position;
        fireUpdate();
    }

    void updateState(PlayerState state) {
        this.state = state;
        fireUpdate();
    }

    void updatePlayRate(double playRate) {
        this.playRate = playRate;
        fireUpdate();
    }

    void initStream(long streamLength) {
        this.streamLength = streamLength;
        fireUpdate();
    }

    /**
     * Name packets are always recorded. Switch requests apply only outside preload and with
     * auto-switch on, and setActiveStream still ignores unknown ids. The packet is forwarded
     * afterwards in every case.
     */
    void processDataPacket(DataPacket dataPacket, boolean preload) {
        if (dataPacket instanceof VideoStreamNamePacket) {
            VideoStreamNamePacket namePacket = ((VideoStreamNamePacket) dataPacket);
            updateStreamName(namePacket.getStreamId(), namePacket.getStreamName());
        } else if (dataPacket instanceof VideoSwitchRequestedPacket && !preload && autoSwitchStream) {
            VideoSwitchRequestedPacket videoSwitchRequested = ((VideoSwitchRequestedPacket) dataPacket);
            setActiveStream(videoSwitchRequested.getNewStreamId());
        }
        fireDataPacket(dataPacket, preload);
    }

    void processClosedCaptions(ClosedCaptions captions) {
        fireClosedCaptionsUpdate(captions);
    }

    // --- readers ---

    public boolean isClosedCaptionsEnabled() {
        return closedCaptionsEnabled;
    }

    public long getStreamLength() {
        return streamLength;
    }

    public long getPosition() {
        return position;
    }

    public long getLoadedStart() {
        return loadedStart;
    }

    public long getLoadedEnd() {
        return loadedEnd;
    }

    public PlayerState getState() {
        return state;
    }

    public double getPlayRate() {
        return playRate;
    }

    /**
     * A read-only view over the map's keys.
     */
    public Set<Integer> getVideoStreams() {
        return Collections.unmodifiableSet(videoStreams.keySet());
    }

    /**
     * Unnamed ids get a generated name that is stored, so the same id keeps it; the first such id
     * gets "stream #1" and the next "stream #2". A later name packet overwrites it.
     */
    public String getStreamName(Integer streamId) {
        String name = streamNames.get(streamId);
        if (name != null) {
            return name;
        }
        streamNames.put(streamId, name = "stream #" + (++streamNameCounter));
        return name;
    }

    public int getActiveStream() {
        return activeStream;
    }

    public boolean streamHasData(int muxedId) {
        VideoProcessor proc = videoStreams.get(muxedId);
        return proc != null && proc.isProcessingData();
    }

    public boolean isSeekable() {
        // Length is -1 after close, and it is 0 or less when no positive length was set.
        return streamLength > 0;
    }

    public boolean isAutoSwitchStream() {
        return autoSwitchStream;
    }

    // --- listeners ---

    public void addListener(MediaPlayerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MediaPlayerListener listener) {
        listeners.remove(listener);
    }

    public void addDataProcessor(DataPacketsProcessor processor) {
        dataProcessors.add(processor);
    }

    public void removeDataProcessor(DataPacketsProcessor processor) {
        dataProcessors.remove(processor);
    }

    /**
     * Listeners are kept in a HashSet, so notification order is unspecified.
     */
    private void fireUpdate() {
        for (MediaPlayerListener listener : listeners) {
            listener.notifyUpdate();
        }
    }

    private void fireStreamsUpdate() {
        for (MediaPlayerListener listener : listeners) {
            listener.notifyStreamsUpdate();
        }
    }

    private void fireImageUpdate(ImageDecoder imageDecoder) {
        for (MediaPlayerListener listener : listeners) {
            listener.notifyImageUpdate(imageDecoder);
        }
    }

    private void fireMouseUpdate(int x, int y, int flags) {
        for (MediaPlayerListener listener : listeners) {
            listener.notifyMouseUpdate(x, y, flags);
        }
    }

    private void fireClosedCaptionsUpdate(ClosedCaptions captions) {
        for (MediaPlayerListener listener : listeners) {
            listener.notifyClosedCaptionsUpdate(captions);
        }
    }

    /**
     * Packets are sent to processors only, not to MediaPlayerListeners.
     */
    private void fireDataPacket(DataPacket packet, boolean preload) {
        for (DataPacketsProcessor processor : dataProcessors) {
            processor.processPacket(packet, preload);
        }
    }
}
