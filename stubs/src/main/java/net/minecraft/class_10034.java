// Stand-in for Minecraft's BipedEntityRenderState (class_10034): the per-frame values of a two-legged
// entity (sneaking, gliding, riding, item use, elytra wings, worn armour). A plain field holder.
package net.minecraft;

public class class_10034 extends class_10426 {
    public float field_53403;
    public float field_53405 = 1.0F;
    public float field_53406;
    public float field_53407;
    public class_1306 field_53408 = class_1306.field_6183;
    public class_1268 field_53409 = class_1268.field_5808;
    public boolean field_53410;
    public boolean field_53411;
    public boolean field_53412;
    public boolean field_53413;
    public boolean field_53414;
    public float field_53415;
    public float field_53416;
    public float field_53417;
    public class_1799 field_55309 = class_1799.field_8037;
    public class_1799 field_53418 = class_1799.field_8037;
    public class_1799 field_53419 = class_1799.field_8037;
    public class_1799 field_53420 = class_1799.field_8037;

    @Override
    public float method_75468(class_1306 arm) {
        class_1306 usingArm = field_53409 == class_1268.field_5808 ? field_55303 : field_55303.method_5928();
        return field_53414 && usingArm == arm ? field_53407 : 0.0F;
    }
}
