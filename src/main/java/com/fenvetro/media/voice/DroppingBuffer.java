package com.fenvetro.media.voice;

import java.io.IOException;
import java.util.Arrays;
import java.util.Formatter;

/**
 * Thread-safe sound data buffer that does not block writers.
 * It may operate in two modes - blocking and non-blocking.
 * <p/>
 * In non-blocking mode reads never wait; when the buffer overflows,
 * the oldest data is dropped.
 * <p/>
 * In blocking mode, it's similar to PipedOutputStream/PipedInputStream pair,
 * but does not require separate thread, is more efficient and does not produce exceptions.
 * Please be aware that readers may block writer, because {@link #write} method is synchronized
 * so reader indirectly blocks writer.
 */
public class DroppingBuffer {
	/**
	 * Ring buffer guarded by lock: 0 <= read_available <= buffer.length, unread data starts at
	 * read_index and may wrap, and write_index == (read_index + read_available) mod length.
	 */
	private final Object lock = new Object();
	private final boolean read_blocking;
	private final int[] buffer;
	private int write_index;
	private int read_index;
	private int read_available;
	/**
	 * Count of incoming samples still to be discarded; write and writeSilence use it up before
	 * storing anything.
	 */
	private int skip_write;
	private boolean closed;

	/**
	 * Size must be positive, because index() takes the remainder by buffer.length.
	 */
	public DroppingBuffer(int buffer_size, boolean read_blocking) {
		// allocate buffer
		this.buffer = new int[buffer_size];
		this.read_blocking = read_blocking;
	}

	public int getBufferSize() {
		return buffer.length;
	}

	public void skipWrite(int skip_write) {
		synchronized (lock) {
			this.skip_write += skip_write;
		}
	}

	public void writeSilence(int size) {
		synchronized (lock) {
			if (closed)
				return;
			// if blocked then skip some bytes to write
			if (skip_write > 0) {
				int skip = Math.min(skip_write, size);
				size -= skip;
				skip_write -= skip;
			}
			// if writing too many bytes then write only tail
			if (size > buffer.length) {
				// reset
				Arrays.fill(buffer, 0);
				write_index = 0;
				read_index = 0;
				// The whole buffer becomes readable silence, and older unread samples are
				// discarded.
				read_available = buffer.length;
			} else {
				// write (composed from one or two arraycopy's)
				int tail_size = buffer.length - write_index;
				// Wrapping example: length 10, write_index 8, size 5 fills 8..9 and then 0..2, so
				// write_index becomes 3.
				if (size <= tail_size)
					Arrays.fill(buffer, write_index, write_index + size, 0);
				else {
					Arrays.fill(buffer, write_index, write_index + tail_size, 0);
					Arrays.fill(buffer, 0, size - tail_size, 0);
				}
				write_index = index(write_index + size);
				read_available += size;

				// drop too many bytes
				if (read_available > buffer.length) {
					// The oldest overwritten samples are dropped by moving read_index past them,
					// so at most buffer.length stay readable.
					int dropped_samples = read_available - buffer.length;
					read_index = index(read_index + dropped_samples);
					read_available = buffer.length;
				}
			}
			// notify after update
			if (read_blocking)
				lock.notifyAll();
		}
	}

	public int write(int[] samples, int off, int len) {
		// For thread safety notify before return if reading allowed
		synchronized (lock) {
			if (closed)
				return 0;
			// if blocked then skip some bytes to write
			if (skip_write > 0) {
				int skip = Math.min(skip_write, len);
				off += skip;
				len -= skip;
				skip_write -= skip;
			}
			// if writing too many bytes then write only tail
			if (len > buffer.length) {
				// Only the newest buffer.length samples are kept; e.g. len 12 on a length of 10
				// skips the first 2.
				off += len - buffer.length;
				len = buffer.length;
			}
			// write (composed from one or two arraycopy's)
			int tail_size = buffer.length - write_index;
			if (len <= tail_size)
				System.arraycopy(samples, off, buffer, write_index, len);
			else {
				System.arraycopy(samples, off, buffer, write_index, tail_size);
				System.arraycopy(samples, off + tail_size, buffer, 0, len - tail_size);
			}
			write_index = index(write_index + len);
			read_available += len;
			// drop too many bytes
			if (read_available > buffer.length) {
				int dropped_bytes = read_available - buffer.length;
				read_index = index(read_index + dropped_bytes);
				read_available = buffer.length;
			}
			// notify after update
			if (read_blocking)
				lock.notifyAll();
			// Count stored after skipping; 0 once closed.
			return len;
		}
	}

	/**
	 * @return  count of samples actually read or {@code -1} if end of stream.
	 */
	public int read(int[] samples, int off, int len) {
		// In non-blocking mode an empty open buffer returns 0; -1 comes only after close or drain
		// once all data has been read.
		synchronized (lock) {
			// check if at the end of the stream
			if (read_available == 0 && closed)
				return -1;
			// read only availble amount of data or wait
			while (!closed && read_available == 0 && read_blocking)
				try {
					// An interrupt does not end the wait; the loop checks its condition again.
					lock.wait();
				} catch (InterruptedException e) {
					// continue processing
				}
			// May return fewer than len samples, so callers loop to get more.
			int to_read = Math.min(len, read_available);
			if (to_read > 0) {
				// read (composed from one or two arraycopy's)
				int tail_size = buffer.length - read_index;
				if (to_read <= tail_size)
					System.arraycopy(buffer, read_index, samples, off, to_read);
				else {
					System.arraycopy(buffer, read_index, samples, off, tail_size);
					System.arraycopy(buffer, 0, samples, off + tail_size, to_read - tail_size);
				}
				read_available -= to_read;
				read_index = index(read_index + to_read);
			}
			return to_read;
		}
	}

	/**
	 * Closes buffer in non-blocking mode.
	 */
	public void close() {
		synchronized (lock) {
			// discard all data
			write_index = 0;
			read_index = 0;
			read_available = 0;
			// allow reader to read empty it
			closed = true;
			// notify after update
			if (read_blocking)
				lock.notifyAll();
		}
	}

	/**
	 * Closes buffer in blocking mode.
	 */
	public void drain() {
		// Buffered samples are kept for readers, then reads return -1; later writes are ignored.
		synchronized (lock) {
			// allow reader to read empty it
			closed = true;
			// notify after update
			if (read_blocking)
				lock.notifyAll();
		}
	}

	/**
	 * Flushes buffer in non-blocking mode.
	 */
	public void flush() {
		synchronized (lock) {
			write_index = 0;
			read_index = 0;
			read_available = 0;
		}
	}

	public String toString() {
		synchronized (lock) {
			Formatter f = new Formatter();
			try {
				f.out().append("   RB |    SKIPW |    W.IDX |    R.IDX |  R.AVAIL\n");
				f.format("%5b | %8d | %8d | %8d | %8d \n",
						read_blocking, skip_write, write_index, read_index, read_available);
				// One cell per 800 samples; e.g. length 8000 gives 10 cells.
				int steps = Math.max(1, buffer.length / 800); // some mystic number
				int wi = steps * write_index / buffer.length;
				int ri = steps * read_index / buffer.length;
				f.out().append("[");
				// between selects the case where filled cells lie after ri up to wi; otherwise the
				// filled part wraps past the end.
				boolean between = wi > ri || read_available < buffer.length / steps;
				for (int i = 0; i < steps; i++)
					if (i == ri)
						f.out().append(">");
					else if (between && i > ri && i <= wi || !between && (i > ri || i <= wi))
						f.out().append('=');
					else
						f.out().append('.');
				f.out().append("]");
			} catch (IOException e) {
				// ignore
			}
			return f.toString();
		}
	}

	/**
	 * @return approx. available samples for reading
	 */
	public int available() {
		synchronized (lock) {
			return read_available;
		}
	}

	/**
	 * Skips the modulo when the index is already in range; inputs are never negative.
	 */
	private int index(int i) {
		if (i >= buffer.length)
			return i % buffer.length;
		else
			return i;
	}
}
