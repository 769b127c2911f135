// Stand-in for Minecraft's Selectable (class_6379): marks a screen child that narration and
// keyboard navigation can select. The stand-in host narrates nothing, so it carries no members.
package net.minecraft;

public interface class_6379 {
}
