package com.fenvetro.media.voice.codec;

/**
 * For each packet, call encode, then getEncodedDataByteSize to size the buffer, then
 * getEncodedData.
 */
public interface VoiceEncoder {
	/**
	 * Encodes given samples.
	 * @throws VoiceCodecException if codec error occurs
	 */
	public void encode(int[] samples, int off, int len) throws VoiceCodecException;

	/**
	 * Encoder can decide to encode or not depending on data + internal states.
	 * You may not receive or receive big buffers of encoded data. But you always
	 * receive one encoded data packet at one time.
	 * @return exact number of bytes in current encoded packet
	 * @throws VoiceCodecException if codec error occurs
	 */
	public int getEncodedDataByteSize() throws VoiceCodecException;

	/**
	 * Retrieves encoded data to given buffer.
	 * @throws VoiceCodecException if codec error occurs
	 */
	public int getEncodedData(byte[] data, int off) throws VoiceCodecException;

	/**
	 * @return absolute time position of encoded data block in samples
	 */
	public long getEncodedPositionInSamples();

	/**
	 * @return duration of encoded data block in samples
	 */
	public long getEncodedDurationInSamples();

	/**
	 * The number of samples each encode call expects. The Speex encoder rejects any other length.
	 */
	public int getFrameSize();
}
