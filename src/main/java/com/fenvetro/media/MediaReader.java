/*
 * Reads stream packets one at a time and gives the format for each mux id.
 */
package com.fenvetro.media;

import java.io.IOException;

public interface MediaReader {
	public MediaStreamPacket readPacket() throws IOException;
	
	public String getFormat(int muxId);
	
	public void close();
}
