// Stand-in for Minecraft's SaveProperties (class_5219): the settings saved with a world.
package net.minecraft;

public interface class_5219 {
    /** getLevelName: the name the player gave the world. */
    String method_150();
}
