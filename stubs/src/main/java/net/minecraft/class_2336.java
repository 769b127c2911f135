// Stand-in for Minecraft's EnderChestBlock (class_2336): an ender chest, with its facing.
package net.minecraft;

public class class_2336 extends class_2237 {
    public static final class_2754<class_2350> field_10966 = class_2741.field_12481;

    public class_2336(class_4970.class_2251 settings) {
        super(settings);
        this.method_9590(this.method_9564().method_11657(field_10966, class_2350.field_11043));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_10966);
    }

    /** The stand-in has no vanilla block entities, so none is made for this block. */
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return null;
    }
}
