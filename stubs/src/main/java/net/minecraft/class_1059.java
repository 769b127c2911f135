// Stand-in for Minecraft's SpriteAtlasTexture (class_1059): the sprites stitched into one atlas.
// No resources are stitched here, so an atlas holds only its missing sprite, which getSprite
// returns for any id it lacks; the atlas has no GPU texture.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import java.util.HashMap;
import java.util.Map;

public class class_1059 extends class_1044 {
    private static final class_2960 MISSING_ID = class_2960.method_60656("missingno");
    private static final int MISSING_SIZE = 16;

    private final class_2960 id;
    private final Map<class_2960, class_1058> sprites = new HashMap<>();
    private final class_1058 missingSprite;

    public class_1059(class_2960 id) {
        this.id = id;
        class_7764 missing = new class_7764(MISSING_ID, MISSING_SIZE, MISSING_SIZE, null);
        this.missingSprite = new class_1058(id, missing, MISSING_SIZE, MISSING_SIZE, 0, 0);
        this.sprites.put(MISSING_ID, missingSprite);
    }

    public class_1058 method_4608(class_2960 spriteId) {
        return sprites.getOrDefault(spriteId, missingSprite);
    }

    public GpuTexture method_68004() {
        return null;
    }
}
