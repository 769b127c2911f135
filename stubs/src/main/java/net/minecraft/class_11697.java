// Stand-in for Minecraft's AtlasManager (class_11697): the texture atlases by id, created on first
// request; resolves a sprite identifier to its sprite.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_11697 {
    private final Map<class_2960, class_1059> atlases = new HashMap<>();

    public class_1059 method_73025(class_2960 atlasId) {
        return atlases.computeIfAbsent(atlasId, class_1059::new);
    }

    public class_1058 method_73030(class_4730 spriteId) {
        return method_73025(spriteId.method_24144()).method_4608(spriteId.method_24147());
    }
}
