// Stand-in for Minecraft's NarrationMessageBuilder (class_6382): what a widget hands its narration
// to. The stand-in host narrates nothing, so it carries no members.
package net.minecraft;

public interface class_6382 {
}
