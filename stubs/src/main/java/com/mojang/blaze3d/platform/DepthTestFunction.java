// Stand-in for blaze3d's DepthTestFunction: how a pipeline tests fragments against the depth buffer.
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
    NO_DEPTH_TEST,
    LEQUAL_DEPTH_TEST
}
