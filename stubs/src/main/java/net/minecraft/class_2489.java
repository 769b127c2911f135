// Stand-in for Minecraft's NbtDouble (class_2489): an NBT tag holding one double.
package net.minecraft;

public final class class_2489 extends class_2514 {
    private final double value;

    private class_2489(double value) {
        this.value = value;
    }

    public static class_2489 method_23241(double value) {
        return new class_2489(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 6;
    }
}
