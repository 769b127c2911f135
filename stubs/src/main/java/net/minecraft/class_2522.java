// Stand-in for Minecraft's StringNbtReader (class_2522): reads NBT written as text (SNBT), e.g.
// {name:"Steve",pos:[1.0d,2.0d],id:5,flag:1b,bytes:[B;1b,2b]}. It also holds the writer that the
// NBT tags' toString uses, so text written by one is read back by the other.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public final class class_2522 {
    private static final Pattern SIMPLE_NAME = Pattern.compile("[A-Za-z0-9._+-]+");

    private final String text;
    private int pos;

    private class_2522(String text) {
        this.text = text;
    }

    public static class_2487 method_67315(String text) {
        class_2522 reader = new class_2522(text);
        reader.skipWhitespace();
        class_2487 compound = reader.readCompound();
        reader.skipWhitespace();
        if (reader.pos < text.length()) {
            throw reader.error("Unexpected trailing data");
        }
        return compound;
    }

    // ---- reading ----

    private IllegalArgumentException error(String message) {
        // Parse failures here are IllegalArgumentException, while Minecraft's text reader throws
        // Brigadier's CommandSyntaxException.
        return new IllegalArgumentException(message + " at position " + pos + ": "
                + text.substring(Math.max(0, pos - 10), Math.min(text.length(), pos + 10)));
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) {
        skipWhitespace();
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    private class_2520 readElement() {
        skipWhitespace();
        char c = peek();
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readListOrArray();
        }
        if (c == '"' || c == '\'') {
            return class_2519.method_23256(readQuoted());
        }
        String token = readUnquoted();
        if (token.isEmpty()) {
            throw error("Expected value");
        }
        return parsePrimitive(token);
    }

    private class_2487 readCompound() {
        expect('{');
        class_2487 compound = new class_2487();
        skipWhitespace();
        if (peek() == '}') {
            pos++;
            return compound;
        }
        while (true) {
            skipWhitespace();
            String key = peek() == '"' || peek() == '\'' ? readQuoted() : readUnquoted();
            if (key.isEmpty()) {
                throw error("Expected key");
            }
            expect(':');
            compound.method_10566(key, readElement());
            skipWhitespace();
            if (peek() == ',') {
                pos++;
                continue;
            }
            expect('}');
            return compound;
        }
    }

    private class_2520 readListOrArray() {
        expect('[');
        skipWhitespace();
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(peek()) >= 0) {
            char kind = peek();
            pos += 2;
            List<class_2520> elements = readElements();
            return switch (kind) {
                case 'B' -> {
                    byte[] values = new byte[elements.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = numberOf(elements.get(i)).byteValue();
                    }
                    yield new class_2479(values);
                }
                case 'I' -> new class_2495(elements.stream().mapToInt(e -> numberOf(e).intValue()).toArray());
                default -> new class_2501(elements.stream().mapToLong(e -> numberOf(e).longValue()).toArray());
            };
        }
        class_2499 list = new class_2499();
        list.addAll(readElements());
        return list;
    }

    private List<class_2520> readElements() {
        List<class_2520> elements = new ArrayList<>();
        skipWhitespace();
        if (peek() == ']') {
            pos++;
            return elements;
        }
        while (true) {
            elements.add(readElement());
            skipWhitespace();
            if (peek() == ',') {
                pos++;
                continue;
            }
            expect(']');
            return elements;
        }
    }

    private Number numberOf(class_2520 element) {
        if (element instanceof class_2514 number) {
            return number.number();
        }
        throw error("Expected a number in array");
    }

    private String readQuoted() {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) {
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (pos >= text.length()) {
                break;
            }
            char escaped = text.charAt(pos++);
            switch (escaped) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 's' -> out.append(' ');
                case 'x' -> out.append(hex(2));
                case 'u' -> out.append(hex(4));
                case 'U' -> out.appendCodePoint(Integer.parseInt(hexDigits(8), 16));
                default -> out.append(escaped);
            }
        }
        throw error("Unterminated string");
    }

    private char hex(int digits) {
        return (char) Integer.parseInt(hexDigits(digits), 16);
    }

    private String hexDigits(int digits) {
        if (pos + digits > text.length()) {
            throw error("Bad escape");
        }
        String hex = text.substring(pos, pos + digits);
        pos += digits;
        return hex;
    }

    private String readUnquoted() {
        int start = pos;
        while (pos < text.length() && SIMPLE_NAME.matcher(String.valueOf(text.charAt(pos))).matches()) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private static class_2520 parsePrimitive(String token) {
        if (token.equalsIgnoreCase("true")) {
            return class_2481.of((byte) 1);
        }
        if (token.equalsIgnoreCase("false")) {
            return class_2481.of((byte) 0);
        }
        try {
            char suffix = Character.toLowerCase(token.charAt(token.length() - 1));
            String digits = token.substring(0, token.length() - 1);
            switch (suffix) {
                case 'b':
                    return class_2481.of(Byte.parseByte(digits));
                case 's':
                    return class_2516.of(Short.parseShort(digits));
                case 'l':
                    return class_2503.of(Long.parseLong(digits));
                case 'f':
                    return class_2494.method_23244(Float.parseFloat(digits));
                case 'd':
                    return class_2489.method_23241(Double.parseDouble(digits));
                default:
                    break;
            }
            if (token.matches("[-+]?\\d+")) {
                return class_2497.of(Integer.parseInt(token));
            }
            if (token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                return class_2489.method_23241(Double.parseDouble(token));
            }
        } catch (NumberFormatException ignored) {
            // not a number: an unquoted string
        }
        return class_2519.method_23256(token);
    }

    // ---- writing (NBT tags' toString) ----

    static String write(class_2520 element) {
        StringBuilder out = new StringBuilder();
        write(element, out);
        return out.toString();
    }

    private static void write(class_2520 element, StringBuilder out) {
        switch (element) {
            case class_2481 b -> out.append(b.number()).append('b');
            case class_2516 s -> out.append(s.number()).append('s');
            case class_2497 i -> out.append(i.number());
            case class_2503 l -> out.append(l.number()).append('L');
            case class_2494 f -> out.append(f.number()).append('f');
            case class_2489 d -> out.append(d.number()).append('d');
            case class_2519 s -> quote(s.comp_3831(), out);
            case class_2479 a -> {
                out.append("[B;");
                byte[] values = a.method_10521();
                for (int i = 0; i < values.length; i++) {
                    out.append(i == 0 ? "" : ",").append(values[i]).append('B');
                }
                out.append(']');
            }
            case class_2495 a -> {
                out.append("[I;");
                int[] values = a.method_10588();
                for (int i = 0; i < values.length; i++) {
                    out.append(i == 0 ? "" : ",").append(values[i]);
                }
                out.append(']');
            }
            case class_2501 a -> {
                out.append("[L;");
                long[] values = a.method_10615();
                for (int i = 0; i < values.length; i++) {
                    out.append(i == 0 ? "" : ",").append(values[i]).append('L');
                }
                out.append(']');
            }
            case class_2499 list -> {
                out.append('[');
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) {
                        out.append(',');
                    }
                    write(list.get(i), out);
                }
                out.append(']');
            }
            case class_2487 compound -> {
                out.append('{');
                boolean first = true;
                Map<String, class_2520> sorted = new TreeMap<>();
                for (Map.Entry<String, class_2520> entry : compound.method_59874()) {
                    sorted.put(entry.getKey(), entry.getValue());
                }
                for (Map.Entry<String, class_2520> entry : sorted.entrySet()) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    if (SIMPLE_NAME.matcher(entry.getKey()).matches()) {
                        out.append(entry.getKey());
                    } else {
                        quote(entry.getKey(), out);
                    }
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            }
            default -> throw new IllegalArgumentException("Unsupported NBT tag " + element.getClass().getName());
        }
    }

    /**
     * Strings always get double quotes here, whereas Minecraft switches to single quotes when the
     * first quote character in the string is a double quote.
     */
    private static void quote(String value, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\t' -> out.append("\\t");
                case '\r' -> out.append("\\r");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\x%02x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }
}
