// Stand-in for Minecraft's EnumProperty (class_2754): a property over (some of) an enum's values,
// named by their string ids.
package net.minecraft;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public final class class_2754<T extends Enum<T> & class_3542> extends class_2769<T> {
    private final List<T> values;
    private final Map<String, T> byName = new LinkedHashMap<>();

    /**
     * An empty value list is accepted here, unlike Minecraft's EnumProperty, which throws
     * IllegalArgumentException for one.
     */
    private class_2754(String name, Class<T> type, List<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
        for (T value : this.values) {
            if (byName.put(value.method_15434(), value) != null) {
                throw new IllegalArgumentException("Multiple values have the same name '" + value.method_15434() + "'");
            }
        }
    }

    public static <T extends Enum<T> & class_3542> class_2754<T> method_11850(String name, Class<T> type) {
        return method_11849(name, type, value -> true);
    }

    public static <T extends Enum<T> & class_3542> class_2754<T> method_11849(String name, Class<T> type, Predicate<T> filter) {
        return new class_2754<>(name, type, Arrays.stream(type.getEnumConstants()).filter(filter).toList());
    }

    @Override
    public List<T> method_11898() {
        return values;
    }

    @Override
    public String method_11901(T value) {
        return value.method_15434();
    }

    @Override
    public Optional<T> method_11900(String name) {
        return Optional.ofNullable(byName.get(name));
    }
}
