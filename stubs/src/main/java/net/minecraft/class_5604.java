// Stand-in for Minecraft's ModelCuboidData (class_5604): the description of one box before it is built.
package net.minecraft;

final class class_5604 {
    private final float offsetX, offsetY, offsetZ;
    private final float sizeX, sizeY, sizeZ;
    private final class_5605 dilation;
    private final boolean mirror;
    private final int textureU, textureV;

    class_5604(int textureU, int textureV, float offsetX, float offsetY, float offsetZ,
            float sizeX, float sizeY, float sizeZ, class_5605 dilation, boolean mirror) {
        this.textureU = textureU;
        this.textureV = textureV;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.dilation = dilation;
        this.mirror = mirror;
    }

    class_630.class_628 method_32093(int textureWidth, int textureHeight) {
        // The texture size passes through unscaled, unlike Minecraft, which first multiplies it by
        // the cuboid's own texture scale.
        return new class_630.class_628(textureU, textureV, offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ,
                dilation.radiusX, dilation.radiusY, dilation.radiusZ, mirror, textureWidth, textureHeight);
    }
}
