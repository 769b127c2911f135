// Stand-in for blaze3d's Std140SizeCalculator: the byte size of a uniform block laid out by the
// std140 rules (a float takes 4 bytes at 4-byte alignment, a vec2 8 at 8, a vec4 16 at 16).
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
    private int size;

    private Std140SizeCalculator put(int alignment, int bytes) {
        size = (size + alignment - 1) / alignment * alignment + bytes;
        return this;
    }

    public Std140SizeCalculator putFloat() {
        return put(4, 4);
    }

    public Std140SizeCalculator putVec2() {
        return put(8, 8);
    }

    public Std140SizeCalculator putVec4() {
        return put(16, 16);
    }

    public int get() {
        return size;
    }
}
