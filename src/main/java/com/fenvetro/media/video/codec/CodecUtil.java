package com.fenvetro.media.video.codec;

import com.fenvetro.media.MediaPacket;

/**
 * Common methods for codecs. Shall not be used by clients.
 */
class CodecUtil {
	/**
	 * Compares the first four bytes with magic in big-endian order; data shorter than four bytes
	 * never matches.
	 */
	public static boolean checkMagic(MediaPacket packet, int magic) {
		byte[] b = packet.getData();
		return b.length >= 4
			&& b[0] == (byte)(magic >> 24)
			&& b[1] == (byte)(magic >> 16)
			&& b[2] == (byte)(magic >> 8)
			&& b[3] == (byte)magic;
	}
}
