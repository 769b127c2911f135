// Stand-in for Minecraft's PaintingVariant (class_1535): a painting's size in blocks.
package net.minecraft;

public record class_1535(int comp_2670, int comp_2671) {
}
