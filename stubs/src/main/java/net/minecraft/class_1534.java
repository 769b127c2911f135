// Stand-in for Minecraft's PaintingEntity (class_1534): a painting hung on a wall, showing one
// painting variant.
package net.minecraft;

public class class_1534 extends class_1530 {
    private class_6880<class_1535> variant;

    public class_1534(class_1299<? extends class_1534> type, class_1937 world) {
        super(type, world);
    }

    /** getVariant: the painting shown, or null before one is set. */
    public class_6880<class_1535> method_43404() {
        return variant;
    }

    /** setVariant. */
    private void method_43402(class_6880<class_1535> variant) {
        this.variant = variant;
    }

    @Override
    protected void method_5749(class_11368 view) {
    }

    @Override
    protected void method_5652(class_11372 view) {
    }
}
