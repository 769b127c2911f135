// Stand-in for Minecraft's GuardianEntity (class_1577): a guardian, with its tail, spikes and beam.
package net.minecraft;

public class class_1577 extends class_1308 {
    private float field_7286;
    private float field_7284;
    private float field_7285;
    private float field_7287;
    private float field_7281;
    private int field_7282;
    private class_1309 field_7288;

    public class_1577(class_1299<? extends class_1577> type, class_1937 world) {
        super(type, world);
    }
}
