// Stand-in for Minecraft's EntityAttachmentType (class_9064): the kinds of attachment point an
// entity has, each with its default point for a box of a given size.
package net.minecraft;

public enum class_9064 {
    field_47743(true),
    field_47744(false);

    private final boolean onTop;

    class_9064(boolean onTop) {
        this.onTop = onTop;
    }

    class_243 defaultPoint(float width, float height) {
        return new class_243(0.0, onTop ? height : 0.0, 0.0);
    }
}
