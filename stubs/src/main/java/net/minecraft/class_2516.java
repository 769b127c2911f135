// Stand-in for Minecraft's NbtShort (class_2516): an NBT tag holding one short.
package net.minecraft;

public final class class_2516 extends class_2514 {
    private final short value;

    private class_2516(short value) {
        this.value = value;
    }

    static class_2516 of(short value) {
        return new class_2516(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 2;
    }
}
