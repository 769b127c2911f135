// Stand-in for Minecraft's GpuSampler (class_12137): how a texture is sampled. Inert: the
// stand-in host samples nothing.
package net.minecraft;

public class class_12137 {
}
