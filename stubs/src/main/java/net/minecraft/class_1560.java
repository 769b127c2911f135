// Stand-in for Minecraft's EndermanEntity (class_1560): an enderman, maybe carrying a block.
package net.minecraft;

public class class_1560 extends class_1308 {
    private class_2680 carriedBlock;

    public class_1560(class_1299<? extends class_1560> type, class_1937 world) {
        super(type, world);
    }

    /** setCarriedBlock: the block it holds, or null. */
    public void method_7032(class_2680 carriedBlock) {
        this.carriedBlock = carriedBlock;
    }
}
