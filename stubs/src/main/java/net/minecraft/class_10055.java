// Stand-in for Minecraft's PlayerEntityRenderState (class_10055): the per-frame values of a player-shaped
// entity (cape, skin layers, gliding). A plain field holder.
package net.minecraft;

public class class_10055 extends class_10034 {
    public boolean field_53532;
    public float field_53534;
    public float field_53536;
    public float field_53537;
    public float field_53538;

    /** Gliding progress 0..1: ramps up over the first ten gliding ticks. */
    public float method_64259() {
        float progress = field_53534 / 10.0F;
        return Math.min(1.0F, Math.max(0.0F, progress * progress));
    }
    /** id: the entity's network id */
    public int field_53528;
}
