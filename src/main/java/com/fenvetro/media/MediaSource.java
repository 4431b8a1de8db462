/*
 * Factory that opens a new MediaStream and may throw IOException.
 */
package com.fenvetro.media;

import java.io.IOException;

public interface MediaSource {
	public MediaStream createStream() throws IOException;
}
