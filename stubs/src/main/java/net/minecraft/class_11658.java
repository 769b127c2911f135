// Stand-in for Minecraft's WorldRenderState (class_11658): what the world renderer extracts for one
// frame; here only the camera's part.
package net.minecraft;

public class class_11658 {
    public final class_12075 field_63082 = new class_12075();
}
