// Stand-in for Minecraft's AssetInfo (class_12079), 1.21.9+: an asset id, and for textures the path
// of the texture file it names.
package net.minecraft;

public interface class_12079 {
    /** id */
    class_2960 comp_3626();

    // Stand-in for AssetInfo.TextureAsset (class_12079$class_12081).
    interface class_12081 extends class_12079 {
        /** texturePath */
        class_2960 comp_3627();
    }

    // Stand-in for AssetInfo.TextureAssetInfo (class_12079$class_10726): a texture shipped in the resources.
    record class_10726(class_2960 comp_3626, class_2960 comp_3627) implements class_12081 {
        public class_10726(class_2960 id) {
            this(id, class_2960.method_60655(id.method_12836(), "textures/" + id.method_12832() + ".png"));
        }
    }
}
