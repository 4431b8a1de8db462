/*
 * Extends MediaPacket with a mux id that is serialised after the packet data. Its static read
 * hides MediaPacket.read and also reads the extra id. Data written by this write must therefore be
 * read back with this read, because MediaPacket.read would leave the id unread in the input.
 */
package com.fenvetro.media;

import com.fenvetro.io.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MuxedMediaPacket extends MediaPacket {

	private static final long serialVersionUID = -1016167699689878006L;
	
	protected final int muxedId;

	public static MediaPacket read(DataInput in) throws IOException {
		long position = IOUtil.readCompactLong(in);
		long duration = IOUtil.readCompactLong(in);
		byte[] data = readData(in);
		// The mux id comes last, matching the order in which write emits it.
		int muxId = IOUtil.readCompactInt(in);
		return new MuxedMediaPacket(position, duration, data, muxId);
	}

	// Reads length-prefixed data, growing the buffer only as bytes actually arrive
	private static byte[] readData(DataInput in) throws IOException {
		int length = IOUtil.readCompactInt(in);
		if (length < 0)
			throw new IOException("Invalid packet data length: " + length);
		// Uses the same chunked read as MediaPacket, so a corrupt length fails at end of input
		// rather than on allocation.
		byte[] chunk = new byte[Math.min(length, 8192)];
		if (chunk.length == length) {
			in.readFully(chunk);
			return chunk;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		for (int remaining = length; remaining > 0; ) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
	
	@Override
	public void write(DataOutput out) throws IOException {
		IOUtil.writeCompactLong(out, position);
		IOUtil.writeCompactLong(out, duration);
		IOUtil.writeCompactInt(out, data.length);
		out.write(data);
		IOUtil.writeCompactInt(out, muxedId);
	}

	public MuxedMediaPacket(long position, long duration, byte[] data, int muxedId) {
		super(position, duration, data);
		this.muxedId = muxedId;
	}

	public int getMuxedId() {
		return muxedId;
	}
	
	@Override
	public String toString() {
		return "muxed[" + muxedId + "]" + super.toString();
	}
}
