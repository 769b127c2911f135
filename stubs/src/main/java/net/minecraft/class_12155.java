// Stand-in for Minecraft's entity hitbox debug renderer (class_12155, 1.21.11): draws entity boxes and
// look vectors when hitboxes are shown. Drawing is inert.
package net.minecraft;

public class class_12155 {
    /** Draws one entity's box and look-vector line. */
    private void method_75432(class_1297 entity, float tickProgress, boolean inLocalServer) {
    }
}
