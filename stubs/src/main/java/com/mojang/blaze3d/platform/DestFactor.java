// Stand-in for blaze3d's DestFactor: a blend destination factor.
package com.mojang.blaze3d.platform;

public enum DestFactor {
    ONE_MINUS_SRC_ALPHA
}
