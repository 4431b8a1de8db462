package com.fenvetro.media;

import java.io.IOException;

public interface MediaStream {

	/**
	 * Returned by getLength when the duration is unknown; it is not a valid millisecond length.
	 */
	public static final long LENGTH_UNDEFINED = -1;
	
	public MediaLoader createLoader(long position) throws IOException;

	/**
	 * Returns duration of a stream in milliseconds or {@link #LENGTH_UNDEFINED}
	 *
	 * @return duration of a stream in milliseconds or {@link #LENGTH_UNDEFINED}
	 */
	public long getLength();

	public void close();

	public StreamPlaybackParameters getParameters();
}
