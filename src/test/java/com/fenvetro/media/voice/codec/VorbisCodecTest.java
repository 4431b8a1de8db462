/*
 * Encodes one second of a 440 Hz tone at 48 kHz in blocks of 960 samples (20 ms), passes every
 * packet the encoder has ready to the decoder, and checks that the decoded signal keeps amplitude
 * 8000 at 440 Hz with almost nothing at 660 Hz.
 */
package com.fenvetro.media.voice.codec;

import com.fenvetro.media.voice.Tones;
import com.fenvetro.media.voice.VoiceFormat;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VorbisCodecTest {

    @Test
    public void toneComesBackAtItsLevelAndPitch() throws Exception {
        VoiceEncoder encoder = VoiceCodecFactory.createEncoder(VoiceFormat.VORBIS_Q1_48K);
        VoiceDecoder decoder = VoiceCodecFactory.createDecoder(VoiceFormat.VORBIS_Q1_48K);
        int[] tone = Tones.tone(440, 48000, 48000, 8000);
        int[] decoded = new int[96000];
        int decodedCount = 0;
        byte[] packet = new byte[8192];
        for (int off = 0; off < tone.length; off += 960) {
            encoder.encode(tone, off, 960);
            int size;
            // After a block the encoder may hold several packets or none, so the loop drains until
            // the size is 0.
            while ((size = encoder.getEncodedDataByteSize()) > 0) {
                // the decoder reads a packet from any offset of its array
                assertEquals(size, encoder.getEncodedData(packet, 7));
                decoder.decode(packet, 7, size);
                // Decoded samples are appended at decodedCount; the 96000-sample buffer leaves
                // room beyond the 48000 input samples.
                decodedCount += decoder.getDecodedSamples(decoded, decodedCount);
            }
        }
        assertTrue("decoded " + decodedCount, decodedCount > 30000);
        // Measures from sample 10000 to 2000 before the end, keeping clear of start-up and tail
        // effects.
        int len = decodedCount - 12000;
        assertEquals(8000, Tones.amplitude(decoded, 10000, len, 440, 48000), 800);
        assertEquals(0, Tones.amplitude(decoded, 10000, len, 660, 48000), 200);
    }
}
