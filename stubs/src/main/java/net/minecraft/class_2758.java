// Stand-in for Minecraft's IntProperty (class_2758): a block state property over a range of ints.
package net.minecraft;

import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

public final class class_2758 extends class_2769<Integer> {
    private final int min;
    private final int max;
    private final List<Integer> values;

    /**
     * No bounds are checked here, unlike Minecraft, which throws when min is negative or max is
     * not above min.
     */
    private class_2758(String name, int min, int max) {
        super(name, Integer.class);
        this.min = min;
        this.max = max;
        this.values = IntStream.rangeClosed(min, max).boxed().toList();
    }

    public static class_2758 method_11867(String name, int min, int max) {
        return new class_2758(name, min, max);
    }

    @Override
    public List<Integer> method_11898() {
        return values;
    }

    @Override
    public String method_11901(Integer value) {
        return value.toString();
    }

    @Override
    public Optional<Integer> method_11900(String name) {
        try {
            int value = Integer.parseInt(name);
            return value >= min && value <= max ? Optional.of(value) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
