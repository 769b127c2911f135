// Stand-in for Minecraft's BlockColors (class_324): the tint of a block's quads. No block colour
// providers are registered in the stand-in host, so every block is untinted (-1), as a block
// without a provider is in the game.
package net.minecraft;

public class class_324 {
    /** getColor */
    public int method_1697(class_2680 state, class_1920 world, class_2338 pos, int tintIndex) {
        return -1;
    }
}
