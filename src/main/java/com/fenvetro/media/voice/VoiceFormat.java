/*
 * Defines three fixed voice formats as Enumerable constants, each with a sample rate, an encoding
 * and a variable bit rate flag, which can be looked up by ordinal or by name. VoiceChunk stores a
 * format by its ordinal when serialized and restores it through findByOrdinal.
 * VoiceChunk.Aggregator uses isVbr to choose the payload layout.
 */
package com.fenvetro.media.voice;

import com.fenvetro.enumerable.Enumerable;
import com.fenvetro.enumerable.EnumerableSet;
import com.fenvetro.enumerable.FinalEnumerableSet64;

import java.io.Serializable;

public final class VoiceFormat extends Enumerable<VoiceFormat> {

    // ========== Fields ==========

    private static final long serialVersionUID = -45763054357890324L;

    public static final VoiceEncoding GSM_ENCODING = new VoiceEncoding("GSM");
    public static final VoiceFormat GSM_8K = new VoiceFormat("GSM8000", 8000, false, GSM_ENCODING);

    public static final VoiceEncoding SPEEX_Q5_WB_ENCODING = new VoiceEncoding("SPEEX");
    public static final VoiceFormat SPEEX_Q5_WB_16K = new VoiceFormat("SPEEX5WB16", 16000, false, SPEEX_Q5_WB_ENCODING);

    public static final VoiceEncoding VORBIS_Q1_ENCODING = new VoiceEncoding("VORBIS_Q1");
    public static final VoiceFormat VORBIS_Q1_48K = new VoiceFormat("VORBIS3_48", 48000, true, VORBIS_Q1_ENCODING);

    @SuppressWarnings("unchecked")
    public static final EnumerableSet<VoiceFormat> VALUES = (EnumerableSet) new FinalEnumerableSet64(values(VoiceFormat.class));

    private transient final VoiceEncoding encoding;
    private transient final int sample_rate;
    /**
     * Only the Vorbis format sets this; VoiceChunk.Aggregator then expects size and duration
     * headers for each frame.
     */
    private transient final boolean vbr; // Variable Bit Rate

    // ========== Constructors ==========

    private VoiceFormat(String name, int sample_rate, boolean vbr, VoiceEncoding encoding) {
        super(name);
        this.sample_rate = sample_rate;
        this.encoding = encoding;
        this.vbr = vbr;
    }

    // ========== Accessor methods ==========

    public int getSampleRate() {
        return sample_rate;
    }

    public VoiceEncoding getEncoding() {
        return encoding;
    }

    public boolean isVbr() {
        return vbr;
    }

    /**
     * Resolves the compact number written by VoiceChunk.toByteArray back to a constant.
     */
    public static VoiceFormat findByOrdinal(int ordinal) {
        return values(VoiceFormat.class).findByOrdinal(ordinal);
    }

    public static VoiceFormat findByName(String name) {
        return Enumerable.findByName(VoiceFormat.class, name);
    }

    public static class VoiceEncoding implements Serializable {
        private static final long serialVersionUID = -780816136577639588L;

        private final String name;

        private VoiceEncoding(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }
}
