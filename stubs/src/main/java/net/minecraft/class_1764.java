// Stand-in for Minecraft's CrossbowItem (class_1764): a crossbow is charged when it holds projectiles.
package net.minecraft;

public class class_1764 extends class_1792 {
    public class_1764(class_1792.class_1793 settings) {
        super(settings);
    }

    public static boolean method_7781(class_1799 stack) {
        class_9278 projectiles = stack.method_58695(class_9334.field_49649, class_9278.field_49298);
        return !projectiles.method_57442();
    }
}
