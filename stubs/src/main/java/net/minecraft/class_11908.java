// Stand-in for Minecraft's KeyInput (class_11908), 1.21.9+: one key event (GLFW key, scan code,
// modifier bits) as screens and widgets receive it.
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) implements class_11907 {
}
