// Stand-in for Minecraft's PlayerInteractEntityC2SPacket (class_2824), its "interact" form: the
// client's player used the item in a hand on the entity with this id.
package net.minecraft;

public record class_2824(int entityId, class_1268 hand) implements class_2596<class_3244> {
}
