// Stand-in for Minecraft's PlayerPositionLookS2CPacket (class_2708): the server moved the client's
// player (a teleport); the player keeps its look.
package net.minecraft;

public record class_2708(double x, double y, double z) implements class_2596<class_2602> {
}
