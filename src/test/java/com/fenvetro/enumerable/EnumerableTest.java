/*
 * Checks Enumerable through VoiceFormat: ordinals, lookups by ordinal and by name, and that Java
 * serialization returns the declared instance.
 */
package com.fenvetro.enumerable;

import com.fenvetro.media.voice.VoiceFormat;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class EnumerableTest {

    @Test
    public void constantsAreNumberedAndFoundInDeclarationOrder() {
        // Ordinals 0, 1 and 2 follow declaration order, since each Enumerable constructor appends
        // to its class's list.
        assertEquals(0, VoiceFormat.GSM_8K.ordinal());
        assertEquals(1, VoiceFormat.SPEEX_Q5_WB_16K.ordinal());
        assertEquals(2, VoiceFormat.VORBIS_Q1_48K.ordinal());
        assertEquals(3, VoiceFormat.VALUES.size());
        assertSame(VoiceFormat.VORBIS_Q1_48K, VoiceFormat.findByOrdinal(2));
        assertSame(VoiceFormat.VORBIS_Q1_48K, VoiceFormat.VALUES.findByOrdinal(2));
        // Only three constants exist, so ordinal 3 finds none.
        assertNull(VoiceFormat.findByOrdinal(3));
        // findByName matches the name given to the constructor, not the Java field name, so the
        // field SPEEX_Q5_WB_16K is found as "SPEEX5WB16".
        assertSame(VoiceFormat.SPEEX_Q5_WB_16K, VoiceFormat.findByName("SPEEX5WB16"));
        assertNull(VoiceFormat.findByName("MP3"));
        assertEquals("VORBIS3_48", VoiceFormat.VORBIS_Q1_48K.toString());
    }

    @Test
    public void aDeserializedConstantIsTheDeclaredOne() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(VoiceFormat.SPEEX_Q5_WB_16K);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            VoiceFormat format = (VoiceFormat) in.readObject();
            // readResolve swaps the deserialized copy for the declared constant of the same name,
            // so identity holds and the fields read are the declared ones.
            assertSame(VoiceFormat.SPEEX_Q5_WB_16K, format);
            assertEquals(16000, format.getSampleRate());
        }
    }
}
