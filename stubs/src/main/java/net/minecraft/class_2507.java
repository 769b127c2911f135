// Stand-in for Minecraft's NbtIo (class_2507): the binary NBT format (big-endian, typed tags).
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class class_2507 {
    private class_2507() {
    }

    /** Reads an uncompressed NBT file: a compound tag with its (ignored) root name. */
    public static class_2487 method_10633(Path path) throws IOException {
        if (!Files.exists(path)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(path)) {
            return readNamedCompound(new DataInputStream(new BufferedInputStream(in)), class_2505.method_53898());
        }
    }

    /** Reads a gzip-compressed NBT file, as structure and schematic files are stored. */
    public static class_2487 method_30613(Path path, class_2505 tracker) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readNamedCompound(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), tracker);
        }
    }

    private static class_2487 readNamedCompound(DataInput in, class_2505 tracker) throws IOException {
        byte type = in.readByte();
        if (type != 10) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return (class_2487) readPayload(type, in, tracker, 0);
    }

    /** Network form: the type byte, then the payload, with no root name. A null tag is an END tag. */
    static void writeTag(class_2520 tag, DataOutput out) throws IOException {
        if (tag == null) {
            out.writeByte(0);
            return;
        }
        out.writeByte(tag.method_10711());
        writePayload(tag, out);
    }

    static class_2520 readTag(DataInput in, class_2505 tracker) throws IOException {
        byte type = in.readByte();
        // An END type byte gives null here, whereas Minecraft's NbtIo returns its END tag
        // instance.
        return type == 0 ? null : readPayload(type, in, tracker, 0);
    }

    private static void writePayload(class_2520 tag, DataOutput out) throws IOException {
        switch (tag) {
            case class_2481 b -> out.writeByte(b.number().byteValue());
            case class_2516 s -> out.writeShort(s.number().shortValue());
            case class_2497 i -> out.writeInt(i.number().intValue());
            case class_2503 l -> out.writeLong(l.number().longValue());
            case class_2494 f -> out.writeFloat(f.number().floatValue());
            case class_2489 d -> out.writeDouble(d.number().doubleValue());
            case class_2519 s -> out.writeUTF(s.comp_3831());
            case class_2479 a -> {
                out.writeInt(a.method_10521().length);
                out.write(a.method_10521());
            }
            case class_2495 a -> {
                out.writeInt(a.method_10588().length);
                for (int value : a.method_10588()) {
                    out.writeInt(value);
                }
            }
            case class_2501 a -> {
                out.writeInt(a.method_10615().length);
                for (long value : a.method_10615()) {
                    out.writeLong(value);
                }
            }
            case class_2499 list -> {
                byte elementType = list.isEmpty() ? 0 : list.get(0).method_10711();
                out.writeByte(elementType);
                out.writeInt(list.size());
                for (class_2520 element : list) {
                    writePayload(element, out);
                }
            }
            case class_2487 compound -> {
                for (Map.Entry<String, class_2520> entry : compound.method_59874()) {
                    out.writeByte(entry.getValue().method_10711());
                    out.writeUTF(entry.getKey());
                    writePayload(entry.getValue(), out);
                }
                out.writeByte(0);
            }
            default -> throw new IOException("Unsupported NBT tag " + tag.getClass().getName());
        }
    }

    private static class_2520 readPayload(byte type, DataInput in, class_2505 tracker, int depth) throws IOException {
        // This stub checks depth itself and throws an IOException, whereas Minecraft's size
        // tracker enforces the 512 limit and throws its unchecked size-validation exception.
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        switch (type) {
            case 1 -> { tracker.add(9); return class_2481.of(in.readByte()); }
            case 2 -> { tracker.add(10); return class_2516.of(in.readShort()); }
            case 3 -> { tracker.add(12); return class_2497.of(in.readInt()); }
            case 4 -> { tracker.add(16); return class_2503.of(in.readLong()); }
            case 5 -> { tracker.add(12); return class_2494.method_23244(in.readFloat()); }
            case 6 -> { tracker.add(16); return class_2489.method_23241(in.readDouble()); }
            case 8 -> {
                String value = in.readUTF();
                tracker.add(36 + 2L * value.length());
                return class_2519.method_23256(value);
            }
            case 7 -> {
                int size = in.readInt();
                tracker.add(24 + (long) size);
                byte[] values = new byte[size];
                in.readFully(values);
                return new class_2479(values);
            }
            case 11 -> {
                int size = in.readInt();
                tracker.add(24 + 4L * size);
                int[] values = new int[size];
                for (int i = 0; i < size; i++) {
                    values[i] = in.readInt();
                }
                return new class_2495(values);
            }
            case 12 -> {
                int size = in.readInt();
                tracker.add(24 + 8L * size);
                long[] values = new long[size];
                for (int i = 0; i < size; i++) {
                    values[i] = in.readLong();
                }
                return new class_2501(values);
            }
            case 9 -> {
                byte elementType = in.readByte();
                int size = in.readInt();
                tracker.add(37 + 4L * size);
                class_2499 list = new class_2499();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, in, tracker, depth + 1));
                }
                return list;
            }
            case 10 -> {
                tracker.add(48);
                class_2487 compound = new class_2487();
                byte childType;
                while ((childType = in.readByte()) != 0) {
                    String key = in.readUTF();
                    tracker.add(36 + 2L * key.length());
                    compound.method_10566(key, readPayload(childType, in, tracker, depth + 1));
                }
                return compound;
            }
            default -> throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
