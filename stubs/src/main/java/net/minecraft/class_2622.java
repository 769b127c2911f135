// Stand-in for Minecraft's BlockEntityUpdateS2CPacket (class_2622): tells clients a block entity's
// new data (its initial chunk data NBT); the stand-in host hands it to the client's play connection.
package net.minecraft;

public class class_2622 implements class_2596<class_2602> {
    private final class_2338 pos;
    private final class_2487 nbt;

    private class_2622(class_2338 pos, class_2487 nbt) {
        this.pos = pos;
        this.nbt = nbt;
    }

    /** create: the update packet for a block entity, with its data for clients. */
    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622(blockEntity.method_11016(), blockEntity.method_16887(blockEntity.field_11863.method_30349()));
    }

    /** getNbt */
    public class_2487 method_11290() {
        return nbt;
    }

    /** getPos */
    public class_2338 method_11293() {
        return pos;
    }
}
