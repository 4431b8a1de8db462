/*
 * Holds a timed block of bytes: a start position, a duration and the data. Packets serialise to a
 * compact binary form through read and write, sort by start position, and print their position as
 * days, hours, minutes, seconds and milliseconds.
 */
package com.fenvetro.media;

import com.fenvetro.io.IOUtil;
import com.fenvetro.media.playback.model.TimeInterval;
import com.fenvetro.media.playback.model.delayer.TimeRanged;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public class MediaPacket implements TimeRanged, Serializable, Comparable<MediaPacket> {

	private static final long serialVersionUID = 6535582421606175616L;

	protected final long position;
	protected final long duration;
	/**
	 * Kept by reference: the constructor stores the given array, and getData returns that same
	 * array.
	 */
	protected final byte[] data;

	public MediaPacket(long position, long duration, byte data[]) {
		this.position = position;
		this.duration = duration;
		this.data = data;
	}

	@Override
	public long getTime() {
		return position;
	}

	@Override
	public long getDuration() {
		return duration;
	}
	
	@Override
	public long getEndTime() {
		return position + duration;
	}

	public byte[] getData() {
		return data;
	}

	public TimeInterval deriveTime() {
		return TimeInterval.fromStartAndDuration(position, duration);
	}

	/**
	 * Field order must match write: position, duration, data length, then the data.
	 */
	public static MediaPacket read(DataInput in) throws IOException {
		long position = IOUtil.readCompactLong(in);
		long duration = IOUtil.readCompactLong(in);
		byte[] data = readData(in);
		return new MediaPacket(position, duration, data);
	}

	// Reads length-prefixed data, growing the buffer only as bytes actually arrive
	private static byte[] readData(DataInput in) throws IOException {
		int length = IOUtil.readCompactInt(in);
		if (length < 0)
			throw new IOException("Invalid packet data length: " + length);
		// Bytes are read in chunks of at most 8192, so a corrupt large length fails at end of
		// input instead of allocating that length up front; 20000 bytes arrive as 8192, 8192 and
		// 3616. A length of 0 returns an empty array at once.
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

	public void write(DataOutput out) throws IOException {
		IOUtil.writeCompactLong(out, position);
		IOUtil.writeCompactLong(out, duration);
		IOUtil.writeCompactInt(out, data.length);
		out.write(data);
	}
	
	@Override
	public int compareTo(MediaPacket mp) {
		// Only the start position is compared, so packets with equal positions compare as equal
		// whatever their duration or data.
		return Long.compare(position, mp.position);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("mp(p=");
		format(sb, position);
		sb.append(" d=").append(duration);
		sb.append("ms ").append(data.length).append(" bytes)");
		return sb.toString();
	}
	
	// "48d23:48:48.999"
	protected static void format(StringBuilder sb, long value) {
		// Fields are not zero-padded, and hours and days are left out when they are zero. 3723004
		// gives 1:2:3.4, and -1500 gives -0:1.500.
		if (value < 0) {
			sb.append('-');
			value = Math.abs(value);
		}
		int unit = 24 * 60 * 60 * 1000; // day
		if (value >= unit)
			sb.append(value / unit).append("d");
		value %= unit;
		unit /= 24; // hour
		if (value >= unit)
			sb.append(value / unit).append(":");
		value %= unit;
		unit /= 60; // min
		sb.append(value / unit).append(":");
		value %= unit;
		unit /= 60; //sec
		sb.append(value / unit).append(".");
		sb.append(value % 1000);
	}

}
