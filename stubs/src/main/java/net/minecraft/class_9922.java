// Stand-in for Minecraft's ObjectAllocator (class_9922): hands out the frame graph's GPU resources;
// there is no GPU here.
package net.minecraft;

public interface class_9922 {
}
