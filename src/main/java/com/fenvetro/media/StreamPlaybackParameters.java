/*
 * Immutable playback settings built by two factories. The sync-as-data-arrives factory sets live,
 * a threshold of 0 and the 4000 default no-data timeout. Timed sync takes the live flag, threshold
 * and timeout from the caller. The skip rate is the same constant for every instance.
 */
package com.fenvetro.media;

public class StreamPlaybackParameters {
	private final static long DEFAULT_FAST_FORWARD_TIMEOUT = 4 * 1000;
	private static final double SKIP_NO_DATA_RATE = 30;

	private final boolean live;
	private final boolean syncAsDataArrives;
	private final long prebufferThreshold;
	private final long noDataTimeout;

	private StreamPlaybackParameters(boolean live, boolean syncAsDataArrives, long prebufferThreshold,
		long noDataTimeout)
	{
		// For timed sync the threshold must be at least the no-data timeout: a threshold of 2000
		// with the default 4000 throws, while 5000 passes. Sync-as-data-arrives skips this check.
		if (!syncAsDataArrives && prebufferThreshold < noDataTimeout) {
			throw new IllegalArgumentException(String.format("Prebuffer threshold %d shall be greater than no data timeout %d",
				prebufferThreshold, noDataTimeout));
		}

		this.live = live;
		this.syncAsDataArrives = syncAsDataArrives;
		this.prebufferThreshold = prebufferThreshold;
		this.noDataTimeout = noDataTimeout;
	}

	public static StreamPlaybackParameters createSyncAsDataArrivesParameters() {
		return new StreamPlaybackParameters(true, true, 0, DEFAULT_FAST_FORWARD_TIMEOUT);
	}

	public static StreamPlaybackParameters createTimedSyncParameters(boolean live,
		long prebufferThreshold)
	{
		return createTimedSyncParameters(live, prebufferThreshold, DEFAULT_FAST_FORWARD_TIMEOUT);
	}

	public static StreamPlaybackParameters createTimedSyncParameters(boolean live,
		long prebufferThreshold, long noDataTimeout)
	{
		return new StreamPlaybackParameters(live, false, prebufferThreshold, noDataTimeout);
	}

	public boolean isLive() {
		return live;
	}

	public long getPrebufferThreshold() {
		return prebufferThreshold;
	}

	public boolean isSyncAsDataArrives() {
		return syncAsDataArrives;
	}

	public long getNoDataTimeout() {
		return noDataTimeout;
	}

	public double getSkipNoDataRate() {
		return SKIP_NO_DATA_RATE;
	}
}
