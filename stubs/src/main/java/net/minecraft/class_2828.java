// Stand-in for Minecraft's PlayerMoveC2SPacket (class_2828), its full form: where the client's player
// now is and where it looks.
package net.minecraft;

public record class_2828(double x, double y, double z, float yaw, float pitch) implements class_2596<class_3244> {
}
