/*
 * Decodes incoming voice chunks into a non-blocking DroppingBuffer and keeps playback aligned with
 * the chunks' timestamps. process compares each chunk's start time with the end time of the
 * previous chunk; it either pads silence up to the prefetch level or records how far the stream
 * has run ahead. readSamples drains the buffer and updates the audibility and idle-time state that
 * getIdleTime and isAudible report. Subclasses supply only the starting position.
 */
package com.fenvetro.media.voice;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.voice.codec.UpsamplingWrapper;
import com.fenvetro.media.voice.codec.VoiceCodecException;
import com.fenvetro.media.voice.codec.VoiceCodecFactory;
import com.fenvetro.media.voice.codec.VoiceDecoder;

import java.text.DateFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public abstract class VoiceChannel implements VoiceDataSource {
	private static final Logging log = Logging.getLogging(VoiceChannel.class);
	private static final DateFormat DATE_TIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

	/**
	 * Created non-blocking, so reads never wait and an overflow drops the oldest samples.
	 */
	protected final DroppingBuffer buffer;
	protected final VoiceFormat format;
	protected final int sampleRate;
	protected final int prefetch_samples;

	protected final VoiceDecoder decoder;
	private final VoiceChunk.Aggregator aggregator = new VoiceChunk.Aggregator();

	private int[] samples = new int[200 * 8]; // grown on demand when decoded chunk is larger
	private int last_available;

	// synchronization
	protected long position;
	/**
	 * Sample count the stream has run ahead: a negative shift adds to it, and a positive shift
	 * subtracts from it when the buffer is already above prefetch. Only a positive value trims
	 * later silence padding.
	 */
	protected long skip_silence;
	private final AtomicBoolean audible = new AtomicBoolean();
	private final AtomicLong last_read = new AtomicLong();

	protected VoiceChannel(VoiceFormat format, int sampleRate, int prefetch_samples, int buffer_size) {
		this.format = format;
		this.sampleRate = sampleRate;
		this.prefetch_samples = prefetch_samples;
		buffer = new DroppingBuffer(buffer_size, false);
		VoiceDecoder decoder = VoiceCodecFactory.createDecoder(format);
		// When the rates differ, the decoder is wrapped so that its output reaches the buffer at
		// the target sampleRate.
		if (format.getSampleRate() == sampleRate)
			this.decoder = decoder;
		else
			this.decoder = new UpsamplingWrapper(decoder, format.getSampleRate(), sampleRate);
	}

	public VoiceFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return buffer.getBufferSize();
	}

	/**
	 * Called only while position is 0, which means on the first chunk or the first chunk after
	 * flush.
	 */
	protected abstract long getInitialPosition(VoiceChunk chunk);

	public void process(VoiceChunk chunk) {
		// calculate shift (positive shift means that client runs behind of the server)
		if (position == 0)
			position = getInitialPosition(chunk);
		// Converts milliseconds to buffer samples; e.g. 100 ms at 8000 Hz gives 800.
		int shift = (int)((chunk.getTime() - position) * sampleRate / 1000);
		// insert smart audio buffering when available buffer is below prefetching threshold
		int buffered = buffer.available();
		// Example: with prefetch_samples 2000 and 500 samples buffered, silence is 1500; with
		// skip_silence 400, skip = min(750, 400) = 400, so 1100 samples of silence are written.
		if (shift > 0 && buffered < prefetch_samples) {
			// pad silence when running behind potentially lagging chunk
			long silence = prefetch_samples - buffered;
			// but try to reduce already accumulated skip before
			if (skip_silence > 0) {
				// At most half of the padding is cancelled, so some silence is always inserted to
				// restore prefetch.
				long skip = Math.min(silence / 2, skip_silence);
				silence -= skip;
				skip_silence -= skip;
				if (log.debugEnabled())
					log.debug("silence " + silence + " (skipped " + skip + ")");
			} else if (log.debugEnabled())
				log.debug("silence " + silence);
			buffer.writeSilence((int)silence);
		} else {
			// skip potentially leading chunk
			skip_silence -= shift;
			if (log.debugEnabled() && shift != 0)
				log.debug("skip " + -shift);
		}
		// record last available
		last_available = buffer.available();
		// process data
		aggregator.unpackVoice(chunk, new VoiceChunk.Visitor() {
			public void visitVoice(byte[] data, int off, int len, long duration) {
				try {
					decoder.decode(data, off, len);
					int samples_num = decoder.getDecodedSamplesNumber();
					// The scratch array grows to at least double its size, so repeated small
					// increases do not reallocate every time.
					if (samples.length < samples_num)
						samples = new int[Math.max(samples.length * 2, samples_num)];
					decoder.getDecodedSamples(samples, 0);
					buffer.write(samples, 0, samples_num);
				} catch (VoiceCodecException e) {
					log.error("Decoder error", e);
				}
			}

			public void visitSilence(int duration) {
				// Converts milliseconds to samples at the target rate.
				buffer.writeSilence(duration * sampleRate / 1000);
			}
		});
		// remember position (in local millis relative to the server)
		position = chunk.getEndTime();
	}

	public int readSamples(int[] samples, int off, int len) {
		int read = buffer.read(samples, off, len);
		if (read > 0)
			last_read.set(System.currentTimeMillis());
		// The flag reflects only the latest read: a read returning 0 samples, or only zeros,
		// clears it.
		for (int i = off; i < off + read; i++)
			if (samples[i] != 0) {
				audible.set(true);
				return read;
			}
		audible.set(false);
		return read;
	}

	public void flush() {
		buffer.flush();
		last_available = 0;
		// Resetting position makes the next process call derive a fresh initial position.
		position = 0;
		last_read.set(0);
		audible.set(false);
	}

	public int getIdleTime() {
		long lr = last_read.get();
		// Reports 0 before the first successful read or after flush.
		return lr == 0 ? 0 : (int)(System.currentTimeMillis() - lr);
	}

	public boolean isAudible() {
		return audible.get();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("FORMAT=").append(format).append("  ");
		synchronized (DATE_TIME_FORMAT) { // DateFormat is not thread-safe
			sb.append("LAST_READ='").append(DATE_TIME_FORMAT.format(last_read.get())).append("'  ");
			sb.append("POS='").append(DATE_TIME_FORMAT.format(position)).append("'  ");
		}
		sb.append(audible.get() ? " *AUDIBLE* " : "           ");
		sb.append(" LAST_AVAILABLE=").append(last_available).append('\n');
		sb.append(buffer).append('\n');
		return sb.toString();
	}
}
