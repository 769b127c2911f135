// Stand-in for Minecraft's WorldChunk (class_2818): a 16x16 column of a world; a view over the
// world's own blocks and block entities.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2818 {
    private final class_1937 world;
    private final class_1923 pos;

    public class_2818(class_1937 world, class_1923 pos) {
        this.world = world;
        this.pos = pos;
    }

    /** getBlockEntities: the block entities in this chunk, by position. */
    public Map<class_2338, class_2586> method_12214() {
        Map<class_2338, class_2586> result = new LinkedHashMap<>();
        world.blockEntities().forEach((blockPos, blockEntity) -> {
            if (blockPos.method_10263() >> 4 == pos.field_9181 && blockPos.method_10260() >> 4 == pos.field_9180) {
                result.put(blockPos, blockEntity);
            }
        });
        return result;
    }
}
