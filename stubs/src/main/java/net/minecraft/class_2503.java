// Stand-in for Minecraft's NbtLong (class_2503): an NBT tag holding one long.
package net.minecraft;

public final class class_2503 extends class_2514 {
    private final long value;

    private class_2503(long value) {
        this.value = value;
    }

    static class_2503 of(long value) {
        return new class_2503(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 4;
    }
}
