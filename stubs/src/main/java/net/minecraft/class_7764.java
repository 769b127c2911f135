// Stand-in for Minecraft's SpriteContents (class_7764): a sprite's id, size and image. Sprites here
// are single-frame, so none is animated.
package net.minecraft;

public class class_7764 implements AutoCloseable {
    private final class_2960 id;
    private final int width;
    private final int height;
    final class_1011 field_40539;

    public class_7764(class_2960 id, int width, int height, class_1011 image) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.field_40539 = image;
    }

    public class_2960 method_45816() {
        return id;
    }

    public int method_45807() {
        return width;
    }

    public int method_45815() {
        return height;
    }

    public boolean method_73020() {
        return false;
    }

    @Override
    public void close() {
        if (field_40539 != null) {
            field_40539.close();
        }
    }
}
