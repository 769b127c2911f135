// Stand-in for Minecraft's Animation (class_7184): a keyframe animation definition. Only its length in
// seconds is kept; the bone keyframes are not part of the stand-in.
package net.minecraft;

public record class_7184(float comp_597) {
}
