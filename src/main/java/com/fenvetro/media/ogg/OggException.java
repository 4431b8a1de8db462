/*
 * Signals Ogg format and state errors; as an IOException, it travels through ordinary I/O error
 * paths.
 */
package com.fenvetro.media.ogg;

import java.io.IOException;

public class OggException extends IOException {

    private static final long serialVersionUID = -63113228546267731L;

    public OggException() {
        super();
    }

    public OggException(String message) {
        super(message);
    }
}
