// Stand-in for Minecraft's NbtInt (class_2497): an NBT tag holding one int.
package net.minecraft;

public final class class_2497 extends class_2514 {
    private final int value;

    private class_2497(int value) {
        this.value = value;
    }

    static class_2497 of(int value) {
        return new class_2497(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 3;
    }
}
