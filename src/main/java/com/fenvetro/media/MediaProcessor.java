package com.fenvetro.media;

/**
 * Packets are handed in through preload and store, and the processor is driven by execute.
 */
public interface MediaProcessor {
	
	public void preload(MediaPacket mp);
	
	public void store(MediaPacket mp);
	
	/**
	 * Executes step of algorithm.
	 * 
	 * @param position current playback position.
	 * @param idle if hasn't anything to execute
	 * @return true if restart of processor is needed
	 */
	public boolean execute(long position, boolean idle);
	
	public void close();
}
