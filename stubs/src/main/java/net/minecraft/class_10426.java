// Stand-in for Minecraft's ArmedEntityRenderState (class_10426): a living entity's per-frame values for
// its two hands (main arm, arm poses, held stacks and their item states, swing). A plain field holder.
package net.minecraft;

public class class_10426 extends class_10042 {
    public class_1306 field_55303 = class_1306.field_6183;
    public class_572.class_573 field_55304 = class_572.class_573.field_3409;
    public final class_10444 field_55305 = new class_10444();
    public class_572.class_573 field_55306 = class_572.class_573.field_3409;
    public final class_10444 field_55307 = new class_10444();
    public class_1799 field_63601 = class_1799.field_8037;
    public class_1799 field_63602 = class_1799.field_8037;
    public class_12122 field_63603;
    public float field_63604;

    /** The stack held in the given arm's hand. */
    public class_1799 method_75466(class_1306 arm) {
        return arm == class_1306.field_6183 ? field_63601 : field_63602;
    }

    /** Ticks the given arm has been using its item; 0 when it is not using one. */
    public float method_75468(class_1306 arm) {
        return 0.0F;
    }
}
