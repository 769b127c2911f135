// Stand-in for blaze3d's TextureFormat: the pixel format a GPU texture is created with.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8,
    DEPTH32
}
