// Stand-in for Minecraft's BlockState (class_2680): one state of a block. Its codec writes the
// block's id under "Name", as Minecraft's does.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public class class_2680 {
    public static final Codec<class_2680> field_24734 = class_2509.codec(state -> {
        class_2487 tag = new class_2487();
        tag.method_10582("Name", String.valueOf(class_7923.field_41175.method_10221(state.block)));
        return tag;
    }, tag -> {
        class_2960 id = tag instanceof class_2487 compound ? class_2960.method_12829(compound.method_68564("Name", "")) : null;
        class_2248 block = id == null ? null : class_7923.field_41175.method_63535(id);
        return block == null ? DataResult.error(() -> "Unknown block state: " + tag) : DataResult.success(block.method_9564());
    });

    private final class_2248 block;

    class_2680(class_2248 block) {
        this.block = block;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
