// Stand-in for Minecraft's ClientPlayPacketListener (class_2602): the client's play-phase listener.
package net.minecraft;

public interface class_2602 {
}
