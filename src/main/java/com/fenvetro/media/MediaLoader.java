package com.fenvetro.media;

import java.io.IOException;

/**
 * Provider of media packets for a stream that can be sequential or random-access.
 */
public interface MediaLoader {
	/**
	 * Returns initial position from which loading of media packets was started.
	 * 
	 * @return initial position from which loading of media packets was started.
	 */
	public long getInitialPosition();
	
	/**
	 * Returns position up to which loaded packets are buffered.
	 * <p>
	 * Note that returned position may not be reliable for sequential media streams as they may buffer received data
	 * ahead of play position and inform external entities prematurely. 
	 * <p>
	 * For seamless playback use {@link #setBufferRolloverListener(BufferRolloverListener)}.
	 * 
	 * @return position up to which loaded packets are buffered.
	 */
	public long getLoadedPosition();

	/**
	 * Opens a reader of packets from the given position. Once isCompleted returns true, every
	 * packet of this loader can be read through it.
	 */
	public MediaReader createReader(long position) throws IOException;

	public void close();
	
	public boolean isClosed();

	/**
	 * Returns <code>true</code> if loading of packets is complete and thus when all packets need for this loader will
	 * be delivered by {@link #createReader(long)}. 
	 * 
	 * @return <code>true</code> if loading of packets is complete and that has all packets need for this loader.
	 */
	public boolean isCompleted();
	
	/**
	 * Sets listener to notify on last loaded position.
	 * <p>
	 * This method shall be used in addition to the {@link #getLoadedPosition()} by the playback to track loading 
	 * position for live streams.
	 * 
	 * @param bufferRolloverListener listener to notify on last loaded position or <code>null</code> if listener need
	 *        to be dropped.
	 */
	public void setBufferRolloverListener(BufferRolloverListener bufferRolloverListener);
}
