// Stand-in for Minecraft's SwingAnimationComponent (class_12126): an item's swing kind and its
// length in ticks.
package net.minecraft;

public record class_12126(class_12122 comp_4975, int comp_4976) {
}
