// Stand-in for Minecraft's EnderDragonEntityRenderer (class_895): draws the ender dragon with its model.
package net.minecraft;

public class class_895 extends class_897<class_1510, class_10015> {
    private final class_625 field_21008;

    public class_895(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.5F;
        this.field_21008 = new class_625(context.method_32167(new class_5601(class_2960.method_60656("ender_dragon"), "main")));
    }

    @Override
    public class_10015 method_55269() {
        return new class_10015();
    }
}
