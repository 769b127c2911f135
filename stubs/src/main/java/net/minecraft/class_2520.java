// Stand-in for Minecraft's NbtElement (class_2520): one NBT tag; type ids as in the NBT format.
package net.minecraft;

public interface class_2520 {
    byte method_10711();

    class_2520 method_10707();
}
