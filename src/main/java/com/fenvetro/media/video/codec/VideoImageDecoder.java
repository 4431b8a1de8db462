package com.fenvetro.media.video.codec;

import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.screenshow.codec.ScreenShowDecoder;

/**
 * Decodes images from {@link VideoImageEncoder}.
 */
public class VideoImageDecoder extends ScreenShowDecoder {
	/** Magic number for image packet. */
	private static final int MAGIC = 0x5353460A;

	/**
	 * No instances are created here; outside callers only use the static packet check.
	 */
	private VideoImageDecoder() {}

	/**
	 * Determines if packet was produced by {@link VideoImageEncoder}.
	 * If packet is not image packet, this decoder shall not be used to decode it.
	 * @param packet the packet to check
	 * @return {@code true} if packet is image packet (produced by {@link VideoImageEncoder}).
	 */
	public static boolean isImagePacket(MediaPacket packet) {
		// Image packets start with this four-byte magic; any other leading bytes mean a different
		// packet kind.
		return CodecUtil.checkMagic(packet, MAGIC);
	}
}
