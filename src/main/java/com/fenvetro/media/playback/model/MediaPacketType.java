package com.fenvetro.media.playback.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Contains types of packets in the media stream.
 */
public enum MediaPacketType {

    /**
     * Only VIDEO carries flag 1; the other types default to 0.
     */
    VIDEO("video/ss", 0, 1),
    AUDIO("audio/vc", 1),
    DATA("data", 2),
    CLOSED_CAPTIONS("captions", 3);

    private static final Map<Integer, MediaPacketType> ID_TO_TYPE;

    static {
        // Ids must be unique; a duplicate would replace the earlier type in this lookup without
        // any error.
        ID_TO_TYPE = new HashMap<>();
        Arrays.stream(values())
                .forEach(type -> ID_TO_TYPE.put(type.id, type));
    }

    /**
     * @param typeId type identifier.
     * @return type associated with typeId, may be empty if type id is invalid.
     */
    public static Optional<MediaPacketType> byId(int typeId) {
        // An unknown id gives an empty Optional rather than null or an exception.
        return Optional.ofNullable(ID_TO_TYPE.get(typeId));
    }

    private final String code;
    private final int id;
    private final int flags;

    MediaPacketType(String code, int id) {
        this(code, id, 0);
    }

    MediaPacketType(String code, int id, int flags) {
        this.code = code;
        this.id = id;
        this.flags = flags;
    }

    /**
     * @return string code of the type.
     */
    public String getCode() {
        return code;
    }

    /**
     * @return integer id of this type.
     */
    public int getId() {
        return id;
    }

    /**
     * @return flags of this type.
     */
    public int getFlags() {
        return flags;
    }

}
