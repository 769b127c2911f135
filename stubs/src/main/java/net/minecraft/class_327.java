// Stand-in for Minecraft's TextRenderer (class_327): measures text for layout. The stand-in font
// gives every character the same advance; nothing is drawn.
package net.minecraft;

public class class_327 {
    private static final int ADVANCE = 6;

    /** fontHeight */
    public final int field_2000 = 9;

    /** getWidth */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    /** getWidth (text) */
    public int method_27525(class_2561 text) {
        return text == null ? 0 : method_1727(text.getString());
    }

    /** trimToWidth: the longest start of the text that fits in maxWidth. */
    public String method_27523(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth) / ADVANCE;
        int count = text.codePointCount(0, text.length());
        return count <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }
}
