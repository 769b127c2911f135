// Stand-in for Minecraft's PistonHeadBlock (class_2671): a piston's head, with its facing, its
// piston's type and whether it is drawn short.
package net.minecraft;

public class class_2671 extends class_2248 {
    public static final class_2754<class_2764> field_12224 = class_2754.method_11850("type", class_2764.class);
    public static final class_2746 field_12227 = class_2746.method_11825("short");

    public class_2671(class_4970.class_2251 settings) {
        super(settings);
        this.method_9590(this.method_9564().method_11657(class_2741.field_12525, class_2350.field_11043)
                .method_11657(field_12224, class_2764.field_12637).method_11657(field_12227, false));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2741.field_12525, field_12224, field_12227);
    }
}
