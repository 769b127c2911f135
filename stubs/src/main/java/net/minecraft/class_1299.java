// Stand-in for Minecraft's EntityType (class_1299): creates the entities of one kind, and gives
// their size.
package net.minecraft;

public class class_1299<T extends class_1297> {
    private final class_4049<T> factory;
    private final float width;
    private final float height;

    class_1299(class_4049<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    public T method_5883(class_1937 world, class_3730 reason) {
        return factory.create(this, world);
    }

    float width() {
        return width;
    }

    float height() {
        return height;
    }

    // Stand-in for EntityType.EntityFactory (class_1299.class_4049).
    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }
}
