// Stand-in for Minecraft's Camera (class_4184): the viewpoint's position and rotation. Setting the
// rotation recomputes the rotation quaternion and the three view-plane vectors the way Minecraft's
// convention has it (yaw 0 looks toward +Z; the quaternion maps the camera's -Z forward onto the view
// direction).
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private boolean field_18709;
    private class_1937 field_18710;
    private class_1297 field_18711;
    private class_243 pos = new class_243(0.0, 0.0, 0.0);
    private final Vector3f field_18714 = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f field_18715 = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f field_18716 = new Vector3f(-1.0F, 0.0F, 0.0F);
    private float field_18717;
    private float field_18718;
    private final Quaternionf field_21518 = new Quaternionf();
    private boolean field_18719;
    private float field_18721;
    private float field_18722;
    private float field_47549;

    protected void method_19325(float yaw, float pitch) {
        this.field_18717 = pitch;
        this.field_18718 = yaw;
        this.field_21518.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180.0F), -pitch * ((float) Math.PI / 180.0F), 0.0F);
        this.field_18714.set(0.0F, 0.0F, -1.0F).rotate(this.field_21518);
        this.field_18715.set(0.0F, 1.0F, 0.0F).rotate(this.field_21518);
        this.field_18716.set(-1.0F, 0.0F, 0.0F).rotate(this.field_21518);
    }

    protected void method_19327(double x, double y, double z) {
        this.pos = new class_243(x, y, z);
    }

    /** update: the camera stands at the focused entity, raised by the camera height (eased between ticks), and looks where it looks. */
    public void method_19321(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickProgress) {
        this.field_18709 = true;
        this.field_18710 = area;
        if (focusedEntity != field_18711) {
            // A newly focused entity is seen from its eyes at once.
            field_18721 = field_18722 = focusedEntity.method_5751();
        }
        this.field_18711 = focusedEntity;
        this.field_18719 = thirdPerson;
        this.field_47549 = tickProgress;
        method_19325(focusedEntity.method_36454(), focusedEntity.method_36455());
        class_243 feet = focusedEntity.method_30950(tickProgress);
        method_19327(feet.field_1352, feet.field_1351 + class_3532.method_16439(tickProgress, field_18722, field_18721), feet.field_1350);
    }

    /** updateEyeHeight: each tick the camera height eases halfway to the focused entity's eye height. */
    public void method_19317() {
        if (field_18711 != null) {
            field_18722 = field_18721;
            field_18721 += (field_18711.method_5751() - field_18721) * 0.5F;
        }
    }

    /** getFocusedEntity */
    public class_1297 method_19331() {
        return field_18711;
    }

    /** isThirdPerson */
    public boolean method_19333() {
        return field_18719;
    }

    public class_243 method_71156() {
        return pos;
    }

    public float method_19329() {
        return field_18717;
    }

    public float method_19330() {
        return field_18718;
    }

    public Quaternionf method_23767() {
        return field_21518;
    }
}
