// Stand-in for Minecraft's PacketCallbacks (class_7648): what is told when a sent packet has gone.
package net.minecraft;

public interface class_7648 {
}
