// Stand-in for Minecraft's ArmorStandEntity (class_1531): a stand that wears armour, with or
// without arms; it wobbles for a moment after the time it was last hit.
package net.minecraft;

public class class_1531 extends class_1309 {
    public long field_7112;
    private boolean showArms;

    public class_1531(class_1299<? extends class_1531> type, class_1937 world) {
        super(type, world);
    }

    /** setShowArms. */
    public void method_6913(boolean showArms) {
        this.showArms = showArms;
    }
}
