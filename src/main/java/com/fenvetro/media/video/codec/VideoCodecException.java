package com.fenvetro.media.video.codec;

/**
 * Thrown when any video codec provoke an error.
 * Most of time this is unrecoverable error.
 */
public class VideoCodecException extends RuntimeException {

	/**
	 * Fixed so that serialized instances stay compatible; change it only when the serialized form
	 * changes.
	 */
	private static final long serialVersionUID = -8763529228421747902L;

	public VideoCodecException() {
		super();
	}

	public VideoCodecException(String message) {
		super(message);
	}

	public VideoCodecException(String message, Throwable cause) {
		super(message, cause);
	}

	public VideoCodecException(Throwable cause) {
		super(cause);
	}
}
