package com.fenvetro.media.util;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The <code>DataInputStream</code> implementation that allows to use composite input stream.
 * 
 * @see CompositeInputStream
 */
public class CompositeDataInput extends DataInputStream {
    /**
     * Constructs new instance of <code>CompositeDataInput</code>.
     * 
     * @param cis - composite input stream
     */
    public CompositeDataInput(CompositeInputStream cis) {
        super(cis);
    }

    /**
     * Constructs new instance of <code>DataInputStream</code> and sets this stream as underlying.
     * 
     * @param cis - underlying stream
     */
    protected CompositeDataInput(InputStream cis) {
        // Lets a subclass put another stream over the composite one. Such a subclass must override
        // getCompositeStream, because the cast there would fail.
        super(cis);
    }

    /**
     * Returns underlying composite stream.
     * 
     * @return underlying stream
     */
    public CompositeInputStream getCompositeStream() {
        // This cast holds only when the stream given to the constructor is a CompositeInputStream.
        return (CompositeInputStream) in;
    }
}
