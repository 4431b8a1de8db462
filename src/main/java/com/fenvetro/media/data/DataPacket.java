package com.fenvetro.media.data;

import com.fenvetro.io.ByteArrayInput;
import com.fenvetro.io.ByteArrayOutput;
import com.fenvetro.io.IOUtil;
import com.fenvetro.util.IntHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Wire format is a compact int type id followed by the subtype's fields as produced by write. Each
 * subtype needs a Type constant to be readable by parse.
 */
public abstract class DataPacket {
    private final Type type;

    /**
     * <p>Enumeration of the data packet's types.
     *
     * <p>{@code PRESENTER_NAME(10)} means type of the packet - {@code 10}.
     * {@link #parseType(int)} returns the {@code PRESENTER_NAME} type of the data packet of {@code 10}.
     *
     * <p>{@link Type#typesByIds} is an {@link IntHashMap} which stores
     * all pairs id-type of the data packet's types.
     */
    protected enum Type {
        /**
         * Ids are part of the wire format. Changing one makes previously encoded packets parse as
         * another type or as null.
         */
        PRESENTER_NAME(10) {
            DataPacket read(DataInput in) throws IOException {
                return VideoStreamNamePacket.read(in);
            }
        },

        VIDEO_STOPPED(20) {
            DataPacket read(DataInput in) throws IOException {
                return VideoStoppedPacket.read(in);
            }
        },

        VIDEO_SWITCH_REQUESTED(21) {
            DataPacket read(DataInput in) throws IOException {
                return VideoSwitchRequestedPacket.read(in);
            }
        },

        STREAM_TYPES_CHANGED(22) {
            DataPacket read(DataInput in) throws IOException {
                return StreamTypesChangedPacket.read(in);
            }
        };

        private final int id;
        static IntHashMap<Type> typesByIds = new IntHashMap<>();

        static {
            for (Type type : Type.values()) {
                typesByIds.put(type.getId(), type);
            }
        }

        Type(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Reads only the fields after the type id, which parse has already consumed.
         */
        abstract DataPacket read(DataInput in) throws IOException;

        /**
         * Looks up the data packet's type by its id in the {@link #typesByIds id-type map}.
         *
         * @param typeId int data packet's id (type)
         * @return type of the data packet, or {@code null} if the id is unknown
         */
        private static Type parseType(final int typeId) {
            return typesByIds.get(typeId);
        }
    }

    protected DataPacket(Type type) {
        this.type = type;
    }

    /**
     * Converts the {@link DataPacket} to the {@code byte} array.
     * @return byte array which stores the type id of the data packet followed by its data
     * @throws IOException if an I/O error occurs while writing to or closing the {@link ByteArrayOutput}
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutput bao = new ByteArrayOutput();
        try {
            // The id goes first so parse can choose the reader before touching the body.
            IOUtil.writeCompactInt(bao, type.getId());
            write(bao);
            return bao.toByteArray();
        } finally {
            // Closed in finally so the output is released even when write throws.
            bao.close();
        }
    }

    /**
     * Parses the {@code byte} array and returns the {@link DataPacket} of the converting array.
     * @param   byteArray The data from which the packet is extracted
     * @return the {@link DataPacket} parsed from the {@link IOUtil#readCompactInt type id} of the source data,
     *         or {@code null} if the type id is unknown
     * @throws IOException if an I/O error occurs while reading from or closing the {@link ByteArrayInput}
     */
    public static DataPacket parse(byte[] byteArray) throws IOException {
        ByteArrayInput bai = new ByteArrayInput(byteArray);
        try {
            int typeId = IOUtil.readCompactInt(bai);
            Type type = Type.parseType(typeId);
            // An unknown id yields null instead of an exception, so callers must check for null.
            if (type == null) {
                // unknown type
                return null;
            }
            return type.read(bai);
        } finally {
            bai.close();
        }
    }

    /**
     * <p>Writes all the other data of a data packet into the given output.
     *
     * <p>After writing the {@link #type id (type) of the data packet},
     * the {@code write} method writes the other data into the output.
     *
     * <p>The realization depends on the {@link Type type} of the data packet.
     * @param out the {@link DataOutput} to which the data are written
     * @throws IOException if an I/O error occurs
     */
    protected abstract void write(DataOutput out) throws IOException;
}
