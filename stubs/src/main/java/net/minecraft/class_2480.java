// Stand-in for Minecraft's ShulkerBoxBlock (class_2480): a shulker box, with its colour (null for
// the plain one) and the way it opens.
package net.minecraft;

public class class_2480 extends class_2237 {
    public static final class_2754<class_2350> field_11496 = class_2741.field_12525;
    private final class_1767 color;

    public class_2480(class_1767 color, class_4970.class_2251 settings) {
        super(settings);
        this.color = color;
        this.method_9590(this.method_9564().method_11657(field_11496, class_2350.field_11036));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_11496);
    }

    public class_1767 method_10528() {
        return color;
    }

    /** The stand-in has no vanilla block entities, so none is made for this block. */
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return null;
    }
}
