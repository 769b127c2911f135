// Stand-in for blaze3d's TextureUtil: texture helpers. fillEmptyAreasWithDarkColor gives every
// fully transparent pixel a black colour (alpha stays 0), so no stray colour bleeds from those
// areas when the image is filtered or mipmapped.
package com.mojang.blaze3d.platform;

import net.minecraft.class_1011;

public final class TextureUtil {
    private TextureUtil() {
    }

    public static void fillEmptyAreasWithDarkColor(class_1011 image) {
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                if ((image.method_61940(x, y) >>> 24) == 0) {
                    image.method_61941(x, y, 0);
                }
            }
        }
    }
}
