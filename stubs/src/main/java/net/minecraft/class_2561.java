// Stand-in for Minecraft's Text (class_2561): a chat text with a string content, a style and
// appended siblings. Translatable texts keep their key as the content (the stand-in host loads no
// language).
package net.minecraft;

import java.util.List;

public interface class_2561 {
    /** getStyle */
    class_2583 method_10866();

    /** getSiblings */
    List<class_2561> method_10855();

    /** The content followed by every sibling's string, as plain text. */
    String getString();

    /** literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string, false);
    }

    /** translatable */
    static class_5250 method_43471(String key) {
        return new class_5250(key, true);
    }

    /** empty */
    static class_5250 method_43473() {
        return new class_5250("", false);
    }
}
