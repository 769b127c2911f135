// Stand-in for Minecraft's EnderDragonEntity (class_1510): the dragon boss, with the wing flap,
// death and frame-history values its renderer reads.
package net.minecraft;

public class class_1510 extends class_1308 {
    public float field_7019;
    public float field_7030;
    public int field_7031;
    public class_1511 field_7024;
    public final class_9871 field_52493 = new class_9871();

    public class_1510(class_1299<? extends class_1510> type, class_1937 world) {
        super(type, world);
    }
}
