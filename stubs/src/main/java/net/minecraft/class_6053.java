// Stand-in for Minecraft's GoatEntity (class_6053): a goat; its two horns are synced data.
package net.minecraft;

public class class_6053 extends class_1429 {
    private static final class_2940<Boolean> field_39047 = class_2945.method_12791(class_6053.class, class_2943.field_13323);
    private static final class_2940<Boolean> field_39048 = class_2945.method_12791(class_6053.class, class_2943.field_13323);

    public class_6053(class_1299<? extends class_6053> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Minecraft also tracks a screaming flag, but only the two horn flags are here.
     */
    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(field_39047, true);
        builder.method_56912(field_39048, true);
    }
}
