// Stand-in for Minecraft's FluidState (class_3610): the fluid a block state holds. The stand-in has
// no fluid blocks, so every block state holds the empty fluid.
package net.minecraft;

public final class class_3610 {
    static final class_3610 EMPTY = new class_3610();

    private class_3610() {
    }

    /** isEmpty. */
    public boolean method_15769() {
        return this == EMPTY;
    }
}
