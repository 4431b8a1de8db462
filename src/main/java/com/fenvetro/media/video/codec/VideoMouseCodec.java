package com.fenvetro.media.video.codec;

import com.fenvetro.io.IOUtil;
import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.video.MouseEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * (De)Serialization of mouse data to binary format.
 * Note, that class is not thread safe.
 */
public class VideoMouseCodec {

	/**
	 * Buffer with mouse events, stored in the order read (from past to future).
	 * You shall fill this list before calling {@link #writeTo}. <br>
	 * Position of events are absolute, they are stored in the packet
	 * relative to base.
	 */
	private final List<MouseEvent> list = new ArrayList<MouseEvent>();
	/** Base position for relative events */
	private long position;

	// ========== Buffering codec ==========

	/** Returns mutable list of mouse events. */
	public List<MouseEvent> getList() {
		// This is the live buffer: writeTo serializes whatever it holds, and readFrom appends to
		// it without clearing.
		return list;
	}

	/** Returns base time for mouse events positions */
	public long getPosition() {
		return position;
	}

	/** Sets base time for mouse events stored via {@link #readFrom(java.io.DataInput)} */
	public void setPosition(long position) {
		this.position = position;
	}

	/**
	 * Deserializes mouse data from the specified input into internal mouse buffer.
	 * This method does not close the specified stream.
	 */
	public void readFrom(DataInput in) throws IOException {
		// Appends to the buffer and keeps existing entries, so clear the list first to get only
		// this packet's events.
		readFrom(in, list, position);
	}

	/**
	 * Serializes mouse data from the list returned by {@link #getList}
	 * into the specified output.
	 * This method does not close the specified stream.
	 */
	public void writeTo(DataOutput out) throws IOException {
		writeTo(out, list, position);
	}

	// ========== Helper functions ==========

	/** Magic number for mouse packet. */
	private static final int MAGIC = 0x53534D0A;

	/** Current version of protocol. */
	private static final int VERSION = 0;

	/**
	 * Determines if packet was produced by {@link VideoMouseCodec}.
	 * If packet is not mouse packet, this decoder shall not be used to decode it.
	 * @param packet the packet to check
	 * @return {@code true} if packet is mouse packet (produced by {@link VideoMouseCodec}).
	 */
	public static boolean isMousePacket(MediaPacket packet) {
		return CodecUtil.checkMagic(packet, MAGIC);
	}

	/**
	 * Deserializes mouse data from the specified input into provided list.
	 * @param in the input stream to read from
	 * @param list the target list to store mouse events
	 * @param position the relative moment to which all deltas are added.
	 */
	public static void readFrom(DataInput in, List<MouseEvent> list, long position) throws IOException {
		// header
		int magic = in.readInt();
		// The header is checked before any event is read; a wrong magic or version throws before
		// the list is touched.
		if (magic != MAGIC)
			throw new VideoCodecException("invalid magic: " + magic);
		int version = IOUtil.readCompactInt(in);
		if (version != VERSION)
			throw new VideoCodecException("invalid version: " + version);
		// mouse events
		int n = IOUtil.readCompactInt(in);
		for (int i = 0; i < n; i++) {
			int x = IOUtil.readCompactInt(in);
			int y = IOUtil.readCompactInt(in);
			int flags = IOUtil.readCompactInt(in);
			// Times are stored as int deltas from position; e.g. position 1000 and delta 250 give
			// 1250.
			long pos = position + IOUtil.readCompactInt(in);
			list.add(new MouseEvent(x, y, flags, pos));
		}
	}

	/**
	 * Serializes mouse data into the specified output, using given list of events.
	 * @param out the output stream to write to
	 * @param list the source list of mouse events
	 * @param position the relative moment to which all deltas will be encoded
	 */
	public static void writeTo(DataOutput out, List<MouseEvent> list, long position) throws IOException {
		// header
		out.writeInt(MAGIC);
		// Field order must match readFrom: magic, version, count, then x, y, flags and time delta
		// for each event.
		IOUtil.writeCompactInt(out, VERSION);
		// mouse events
		IOUtil.writeCompactInt(out, list.size());
		for (MouseEvent event : list) {
			IOUtil.writeCompactInt(out, event.getX());
			IOUtil.writeCompactInt(out, event.getY());
			IOUtil.writeCompactInt(out, event.getFlags());
			// Each event must lie within int range of position; a larger difference is truncated
			// by the cast and decodes to another time.
			IOUtil.writeCompactInt(out, (int)(event.getPos() - position));
		}
	}
}
