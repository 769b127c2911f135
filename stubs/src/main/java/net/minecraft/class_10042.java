// Stand-in for Minecraft's LivingEntityRenderState (class_10042): the per-frame values of a living
// entity (body and head rotation, limb swing, scale, worn head item). A plain field holder.
package net.minecraft;

public class class_10042 extends class_10017 {
    public float field_53446;
    public float field_53447;
    public float field_53448;
    public float field_53449;
    public float field_53450;
    public float field_53451;
    public float field_53452;
    public float field_53453 = 1.0F;
    public float field_53454 = 1.0F;
    public boolean field_53461;
    public float field_64688;
    public final class_10444 field_53467 = new class_10444();
    public class_2484.class_2485 field_55315;
    public class_9296 field_55316;
}
