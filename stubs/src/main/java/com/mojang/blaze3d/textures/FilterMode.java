// Stand-in for blaze3d's FilterMode (com.mojang.blaze3d.textures): texture sampling filter.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
