// Stand-in for blaze3d's SourceFactor: a blend source factor.
package com.mojang.blaze3d.platform;

public enum SourceFactor {
    ONE,
    SRC_ALPHA
}
