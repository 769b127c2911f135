// Stand-in for Minecraft's AbstractDecorationEntity (class_1530): an entity hung on a block face.
package net.minecraft;

public abstract class class_1530 extends class_1297 {
    private class_2350 facing = class_2350.field_11035;

    protected class_1530(class_1299<? extends class_1530> type, class_1937 world) {
        super(type, world);
    }

    /** setFacing: the block face it hangs on; it turns to face away from it. */
    protected void method_6892(class_2350 facing) {
        this.facing = facing;
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return false;
    }
}
