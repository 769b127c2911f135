// Stand-in for Minecraft's Cursor (class_11875): a mouse cursor shape a screen can ask for. The
// stand-in host has no window cursor, so a cursor is only its name.
package net.minecraft;

public class class_11875 {
    private final String name;

    public class_11875(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
