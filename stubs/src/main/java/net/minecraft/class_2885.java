// Stand-in for Minecraft's PlayerInteractBlockC2SPacket (class_2885): the client's player used the item
// in a hand on the block its ray hit.
package net.minecraft;

public record class_2885(class_1268 hand, class_3965 blockHitResult) implements class_2596<class_3244> {
}
