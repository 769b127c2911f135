// Stand-in for Minecraft's PistonBlock (class_2665): a piston, plain or sticky, with its facing and
// whether it is extended.
package net.minecraft;

public class class_2665 extends class_2248 {
    public static final class_2746 field_12191 = class_2746.method_11825("extended");

    public class_2665(boolean sticky, class_4970.class_2251 settings) {
        super(settings);
        this.method_9590(this.method_9564().method_11657(class_2741.field_12525, class_2350.field_11043).method_11657(field_12191, false));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2741.field_12525, field_12191);
    }
}
