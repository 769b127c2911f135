// Stand-in for Minecraft's CharInput (class_11905), 1.21.9+: one typed character (a code point)
// with its modifier bits, as screens and text fields receive it.
package net.minecraft;

public record class_11905(int comp_4793, int comp_4794) {
    /** asString */
    public String method_74226() {
        return Character.toString(comp_4793);
    }

    /** isValidChar: a printable character that is not the section sign (formatting codes). */
    public boolean method_74227() {
        return comp_4793 >= ' ' && comp_4793 != 127 && comp_4793 != '\u00a7';
    }
}
