/*
 * Callback receiving a requested position and the position buffered so far.
 */
package com.fenvetro.media;

public interface BufferRolloverListener {
	public void bufferRollingOver(long requestPosition, long bufferedUpTo);
}
