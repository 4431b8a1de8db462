/*
 * Pairs a MediaPacket with the id of the stream it belongs to.
 */
package com.fenvetro.media;

public class MediaStreamPacket implements Comparable<MediaStreamPacket> {
	private final int streamId;
	private final MediaPacket packet;
	
	public MediaStreamPacket(int streamId, MediaPacket packet) {
		this.streamId = streamId;
		this.packet = packet;
	}

	public int getStreamId() {
		return streamId;
	}

	public MediaPacket getPacket() {
		return packet;
	}

	@Override
	public int compareTo(MediaStreamPacket p) {
		// Sorting and text form come from the wrapped packet alone, so the stream id never affects
		// ordering.
		return packet.compareTo(p.packet);
	}
	
	@Override
	public String toString() {
		return streamId + "::" + packet;
	}
}
