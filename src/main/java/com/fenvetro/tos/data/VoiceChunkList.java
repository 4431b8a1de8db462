/*
 * Collects encoded voice chunks as raw byte arrays and decodes them only when getVoiceChunks is
 * called, building a new list on each call.
 */
package com.fenvetro.tos.data;

import com.fenvetro.media.voice.VoiceChunk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <b>The class is NOT thread-safe!</b>
 */
public class VoiceChunkList implements Serializable {
    private static final long serialVersionUID = 3576841984L;

    private final List<byte[]> data_list = new ArrayList<>();

    public VoiceChunkList() {
    }

    public List<VoiceChunk> getVoiceChunks() {
        List<VoiceChunk> result = new ArrayList<>();
        for (byte[] data : data_list) {
            result.add(VoiceChunk.fromByteArray(data));
        }
        return result;
    }

    public void add(byte[] data) {
        data_list.add(data);
    }

    public void clear() {
        data_list.clear();
    }

    public int size() {
        return data_list.size();
    }

    public int getBytesCount() {
        int n = 0;
        for (byte[] data : data_list) {
            n += data.length;
        }
        // Size estimate: payload bytes plus 10 per chunk plus 70; for example, three 100-byte
        // chunks give 300 + 30 + 70 = 400.
        return n + 10 * data_list.size() + 70;
    }
}
