// Stand-in for Minecraft's LayeredCustomCommandRenderer (class_11977): replays single-argument custom commands, then ends the frame; none are submitted here, so it draws nothing.
package net.minecraft;

public class class_11977 {
    public void method_74407(class_11788 queue) {
    }

    public void method_74830() {
    }
}
