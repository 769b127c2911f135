// Stand-in for Minecraft's BlockEntityType (class_2591): a kind of block entity, the blocks that
// hold it, and the factory that makes one for a block. The vanilla types the mod names are here
// by name only: the stand-in has none of vanilla's block entities, so they support no block.
package net.minecraft;

import java.util.Set;

public class class_2591<T extends class_2586> {
    public static final class_2591<?> field_11914 = vanilla(); // chest
    public static final class_2591<?> field_11891 = vanilla(); // trapped_chest
    public static final class_2591<?> field_11901 = vanilla(); // ender_chest
    public static final class_2591<?> field_11896 = vanilla(); // shulker_box
    public static final class_2591<?> field_11890 = vanilla(); // beacon

    private final class_5559<? extends T> factory;
    private final Set<class_2248> blocks;

    public class_2591(class_5559<? extends T> factory, Set<class_2248> blocks) {
        this.factory = factory;
        this.blocks = Set.copyOf(blocks);
    }

    private static class_2591<class_2586> vanilla() {
        return new class_2591<>((pos, state) -> {
            throw new UnsupportedOperationException("The stand-in has no vanilla block entities");
        }, Set.of());
    }

    /** instantiate: a new block entity for a state of one of this type's blocks, else null. */
    public T method_11032(class_2338 pos, class_2680 state) {
        return method_20526(state) ? factory.create(pos, state) : null;
    }

    /** supports: whether the state's block holds this type. */
    public boolean method_20526(class_2680 state) {
        return blocks.contains(state.method_26204());
    }

    // Stand-in for BlockEntityType.BlockEntityFactory (class_2591$class_5559).
    @FunctionalInterface
    public interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }
}
