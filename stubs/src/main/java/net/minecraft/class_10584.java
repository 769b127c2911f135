// Stand-in for Minecraft's PositionInterpolator (class_10584): eases an entity on the client towards
// the last position the server sent. No positions reach the stand-in's client, so nothing is ever
// being eased and clearing has nothing to stop.
package net.minecraft;

public class class_10584 {
    private final class_1297 entity;

    public class_10584(class_1297 entity) {
        this.entity = entity;
    }

    /** clear: stops easing; the entity stays where it is. */
    public void method_66272() {
    }
}
