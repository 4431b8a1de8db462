/*
 * Checked exception raised by voice encoders and decoders on codec failures, with the usual
 * message and cause constructors.
 */
package com.fenvetro.media.voice.codec;

public class VoiceCodecException extends Exception {
	public VoiceCodecException() {
		super();
	}

	public VoiceCodecException(String message) {
		super(message);
	}

	public VoiceCodecException(String message, Throwable cause) {
		super(message, cause);
	}

	public VoiceCodecException(Throwable cause) {
		super(cause);
	}
}
