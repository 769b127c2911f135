// Stand-in for Minecraft's NbtList (class_2499): an ordered list of NBT tags.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values = new ArrayList<>();

    @Override
    public class_2520 get(int index) {
        return values.get(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        return values.set(index, element);
    }

    @Override
    public void add(int index, class_2520 element) {
        values.add(index, element);
    }

    @Override
    public class_2520 remove(int index) {
        return values.remove(index);
    }

    @Override
    public byte method_10711() {
        return 9;
    }

    @Override
    public class_2499 method_10707() {
        class_2499 copy = new class_2499();
        for (class_2520 value : values) {
            copy.add(value.method_10707());
        }
        return copy;
    }

    /** copy, as a list */
    public class_2499 method_10612() {
        return method_10707();
    }

    private class_2520 at(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public Optional<class_2487> method_10602(int index) {
        return at(index) instanceof class_2487 compound ? Optional.of(compound) : Optional.empty();
    }

    public double method_68574(int index, double fallback) {
        return at(index) instanceof class_2514 number ? number.number().doubleValue() : fallback;
    }

    public float method_68575(int index, float fallback) {
        return at(index) instanceof class_2514 number ? number.number().floatValue() : fallback;
    }

    /**
     * Float and double tags are truncated toward zero here, where Minecraft floors them, so -1.5
     * gives -1 rather than -2.
     */
    public int method_68576(int index, int fallback) {
        return at(index) instanceof class_2514 number ? number.number().intValue() : fallback;
    }

    @Override
    public String toString() {
        return class_2522.write(this);
    }
}
