// Stand-in for Minecraft's AbstractInput (class_11907), 1.21.9+: the common type of the key and
// mouse events that press a widget.
package net.minecraft;

public interface class_11907 {
}
