// Stand-in for PacketEvents' packet wrapper: reads a received packet's fields, or writes a packet (id first).
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PacketWrapper {
    private final ByteBuffer in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Throws when the event's bytes were already cleaned up. */
    public PacketWrapper(PacketReceiveEvent event) {
        this(event.getData());
    }

    public PacketWrapper(byte[] payload) {
        if (payload == null) throw new IllegalStateException("packet already released");
        in = ByteBuffer.wrap(payload);
    }

    public PacketWrapper(int packetId) {
        in = null;
        writeVarInt(packetId);
    }

    /** The packet id followed by its fields. */
    public byte[] encode() {
        return out.toByteArray();
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = in.get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too long");
    }

    /**
     * No length cap is applied here, unlike PacketEvents, whose readString limits strings to 32767
     * characters by default.
     */
    public String readString() {
        int length = readVarInt();
        if (length < 0 || length > in.remaining()) throw new IllegalStateException("bad string length " + length);
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public UUID readUUID() { return new UUID(in.getLong(), in.getLong()); }
    public long readLong() { return in.getLong(); }
    public double readDouble() { return in.getDouble(); }
    public int readUnsignedShort() { return in.getShort() & 0xFFFF; }
    public int remaining() { return in.remaining(); }

    /** A packet with bytes left over after its fields cannot be read. */
    public void requireEnd() {
        if (in.hasRemaining()) throw new IllegalStateException(in.remaining() + " extra bytes");
    }

    public PacketWrapper writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public PacketWrapper writeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        out.writeBytes(bytes);
        return this;
    }

    public PacketWrapper writeUUID(UUID uuid) {
        return writeLong(uuid.getMostSignificantBits()).writeLong(uuid.getLeastSignificantBits());
    }

    public PacketWrapper writeLong(long value) {
        out.writeBytes(ByteBuffer.allocate(8).putLong(value).array());
        return this;
    }

    public PacketWrapper writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public PacketWrapper writeShort(int value) {
        out.write(value >> 8);
        out.write(value);
        return this;
    }

    /** Reads one frame (VarInt length, then the packet); EOFException when the stream ends. */
    public static byte[] readFrame(InputStream stream) throws IOException {
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            int b = stream.read();
            if (b < 0) throw new EOFException();
            if (shift > 28) throw new IOException("frame length too long");
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        byte[] frame = stream.readNBytes(length);
        if (frame.length < length) throw new EOFException();
        return frame;
    }

    public static void writeFrame(OutputStream stream, byte[] packet) throws IOException {
        PacketWrapper length = new PacketWrapper(packet.length);
        stream.write(length.encode());
        stream.write(packet);
        stream.flush();
    }
}
