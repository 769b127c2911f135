// Stand-in for Minecraft's Util (class_156): the operating system the game runs on.
package net.minecraft;

import java.util.Locale;

public class class_156 {
    private class_156() {
    }

    public static class_158 method_668() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return class_158.field_1133;
        }
        if (name.contains("mac")) {
            return class_158.field_1137;
        }
        if (name.contains("solaris") || name.contains("sunos")) {
            return class_158.field_1134;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return class_158.field_1135;
        }
        return class_158.field_1136;
    }

    // Stand-in for Util.OperatingSystem (class_156$class_158).
    public enum class_158 {
        /**
         * The constants carry no names or URL-opening methods here, unlike Minecraft's.
         */
        field_1135,
        field_1134,
        field_1133,
        field_1137,
        field_1136
    }
}
