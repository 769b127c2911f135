// Stand-in for Minecraft's BlockRenderView (class_1920): the block view a chunk mesh is built
// from (a world is one).
package net.minecraft;

public interface class_1920 extends class_1922 {
}
