// Stand-in for Minecraft's SimpleGuiElementRenderState (class_11256): a GUI element added to the
// frame's GuiRenderState.
package net.minecraft;

public interface class_11256 {
}
