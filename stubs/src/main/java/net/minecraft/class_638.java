// Stand-in for Minecraft's ClientWorld (class_638): the world as the client sees it, holding the
// entities, blocks and block entities it was sent; every chunk counts as loaded. The client ticks its
// entities each tick.
package net.minecraft;

import java.util.List;

public class class_638 extends class_1937 {
    private final class_631 chunkManager = new class_631(this);

    public class_638(class_5321<class_1937> registryKey) {
        super(true, registryKey);
    }

    /** tickEntities: every entity that is still here and rides nothing ticks. */
    public void method_18116() {
        for (class_1297 entity : List.copyOf(entities())) {
            if (!entity.method_31481() && entity.method_5854() == null) {
                entity.method_5773();
            }
        }
    }

    /** getEntities */
    public Iterable<class_1297> method_18112() {
        return entities();
    }

    /** getChunkManager */
    public class_631 method_2935() {
        return chunkManager;
    }

    /** getBrightness: the shade a face gets in the overworld (1 when unshaded). */
    public float method_24852(class_2350 direction, boolean shaded) {
        if (!shaded) {
            return 1.0F;
        }
        return switch (direction) {
            case field_11033 -> 0.5F;
            case field_11036 -> 1.0F;
            case field_11043, field_11035 -> 0.8F;
            case field_11039, field_11034 -> 0.6F;
        };
    }
}
