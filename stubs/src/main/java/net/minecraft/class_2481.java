// Stand-in for Minecraft's NbtByte (class_2481): an NBT tag holding one byte.
package net.minecraft;

public final class class_2481 extends class_2514 {
    private final byte value;

    private class_2481(byte value) {
        this.value = value;
    }

    static class_2481 of(byte value) {
        return new class_2481(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 1;
    }
}
