// Stand-in for Minecraft's PlayerInteractItemC2SPacket (class_2886): the client's player used the item
// in a hand, aimed at nothing, looking along the yaw and pitch it had then.
package net.minecraft;

public record class_2886(class_1268 hand, float yaw, float pitch) implements class_2596<class_3244> {
}
