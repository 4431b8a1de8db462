package com.fenvetro.media.voice.codec;

/**
 * Call decode, then getDecodedSamplesNumber to size the buffer, then getDecodedSamples. The count
 * may be 0 after a decode.
 */
public interface VoiceDecoder {
	/**
	 * Decodes buffer of given size.
	 * Use getDecodedSamplesNumber to determine number of decoded samples. Decoder can bufferize some data
	 * and decode buffered + new data. So getDecodedSamplesNumber can return 0 for some data buffers and
	 * great positive values for some. Just be sure to have enough space in samples buffer.
	 * @throws VoiceCodecException if codec error occurs
	 */
	public void decode(byte[] data, int off, int len) throws VoiceCodecException;

	/**
	 * @return number of samples that will be returned at next call to getDecodedSamples
	 */
	public int getDecodedSamplesNumber();

	/**
	 * Retrieves decoded data.
	 * @return number of retrieved samples
	 */
	public int getDecodedSamples(int[] samples, int off);
}
