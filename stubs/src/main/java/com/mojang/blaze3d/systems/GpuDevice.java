// Stand-in for blaze3d's GpuDevice: the graphics device; hands out command encoders.
package com.mojang.blaze3d.systems;

public interface GpuDevice {
    CommandEncoder createCommandEncoder();
}
