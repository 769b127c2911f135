// Stand-in for Minecraft's CameraRenderState (class_12075): the camera values copied for one frame.
package net.minecraft;

import org.joml.Quaternionf;

public class class_12075 {
    public class_2338 field_63077 = class_2338.field_10980;
    public class_243 field_63078 = new class_243(0.0, 0.0, 0.0);
    public boolean field_63079;
    public class_243 field_63080 = new class_243(0.0, 0.0, 0.0);
    public Quaternionf field_63081 = new Quaternionf();
}
