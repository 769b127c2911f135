// Stand-in for Minecraft's PacketByteBuf (class_2540): a growable byte buffer with Minecraft's
// wire encodings (VarInt, UTF-8 strings, UUIDs, block positions, binary NBT). No netty underneath.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class class_2540 {
    private static final int MAX_STRING_LENGTH = 32767;
    private byte[] data = new byte[64];
    private int readerIndex;
    private int writerIndex;

    private void ensure(int extra) {
        if (writerIndex + extra > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + extra));
        }
    }

    private void put(byte value) {
        ensure(1);
        data[writerIndex++] = value;
    }

    private byte take() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(1) exceeds writerIndex(" + writerIndex + ")");
        }
        return data[readerIndex++];
    }

    private long takeBits(int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | (take() & 0xFF);
        }
        return value;
    }

    private class_2540 putBits(long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            put((byte) (value >>> (i * 8)));
        }
        return this;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public boolean readBoolean() {
        return take() != 0;
    }

    public byte readByte() {
        return take();
    }

    public int readInt() {
        return (int) takeBits(4);
    }

    public long readLong() {
        return takeBits(8);
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public class_2540 method_52964(boolean value) {
        put((byte) (value ? 1 : 0));
        return this;
    }

    public class_2540 method_52997(int value) {
        put((byte) value);
        return this;
    }

    public class_2540 method_53002(int value) {
        return putBits(value, 4);
    }

    public class_2540 method_52974(long value) {
        return putBits(value, 8);
    }

    public class_2540 method_52941(float value) {
        return method_53002(Float.floatToIntBits(value));
    }

    public class_2540 method_52940(double value) {
        return method_52974(Double.doubleToLongBits(value));
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            put((byte) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        put((byte) value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = take();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    public class_2540 method_10813(byte[] bytes) {
        method_10804(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public byte[] method_10795() {
        int length = method_10816();
        if (length < 0 || length > readableBytes()) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed");
        }
        byte[] bytes = Arrays.copyOfRange(data, readerIndex, readerIndex + length);
        readerIndex += length;
        return bytes;
    }

    public class_2540 method_10814(String value) {
        return method_10788(value, MAX_STRING_LENGTH);
    }

    public class_2540 method_10788(String value, int maxLength) {
        // Only the character count is checked here, and the exception is IllegalStateException;
        // Minecraft also rejects UTF-8 encodings longer than three bytes per allowed character and
        // throws netty's EncoderException.
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        return method_10813(value.getBytes(StandardCharsets.UTF_8));
    }

    public String method_19772() {
        return method_10800(MAX_STRING_LENGTH);
    }

    public String method_10800(int maxLength) {
        // The encoded length is bounded here only by the readable bytes, whereas Minecraft rejects
        // a length above three bytes per allowed character before decoding.
        String value = new String(method_10795(), StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public class_2540 method_10797(UUID uuid) {
        method_52974(uuid.getMostSignificantBits());
        return method_52974(uuid.getLeastSignificantBits());
    }

    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }

    public class_2540 method_10807(class_2338 pos) {
        return method_52974(pos.method_10063());
    }

    public class_2338 method_10811() {
        return class_2338.method_10092(readLong());
    }

    public class_2540 method_10794(class_2520 nbt) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            class_2507.writeTag(nbt, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] encoded = bytes.toByteArray();
        ensure(encoded.length);
        System.arraycopy(encoded, 0, data, writerIndex, encoded.length);
        writerIndex += encoded.length;
        return this;
    }

    public class_2520 method_30616(class_2505 tracker) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data, readerIndex, writerIndex - readerIndex);
        try (DataInputStream in = new DataInputStream(bytes)) {
            class_2520 tag = class_2507.readTag(in, tracker);
            readerIndex = writerIndex - bytes.available();
            return tag;
        } catch (IOException e) {
            // Minecraft wraps the IOException in a netty codec exception rather than
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    public class_2487 method_10798() {
        // Minecraft throws for a tag that is not a compound, whereas this stub returns null for
        // it, just as for an END tag.
        return method_30616(class_2505.method_53899(2097152L)) instanceof class_2487 compound ? compound : null;
    }
}
