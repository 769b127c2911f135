/*
 * Wraps the compound accessors used by the data records in package-private helpers that take a
 * fallback value. It also reads and writes three-element numeric lists. readFloat3 and readDouble3
 * accept lists of float or double elements, choosing the reader by the first element's tag type.
 * That lets a vector written by writeDouble3 be read as floats, and the reverse. Both writers
 * always emit exactly three elements of one tag type.
 */
package com.ralrilio.data;

import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2499;

final class RalriLioNbtHelper {
    // NBT tag type ids
    private static final byte FLOAT_TAG_TYPE = 5;
    private static final byte DOUBLE_TAG_TYPE = 6;

    private RalriLioNbtHelper() {
    }

    /**
     * Each getter forwards the key and fallback to the compound's own accessor. Handling of a
     * missing or mistyped key is that accessor's behavior.
     */
    static String getString(class_2487 compound, String key, String defaultValue) {
        return compound.method_68564(key, defaultValue);
    }

    static int getInt(class_2487 compound, String key, int defaultValue) {
        return compound.method_68083(key, defaultValue);
    }

    static long getLong(class_2487 compound, String key, long defaultValue) {
        return compound.method_68080(key, defaultValue);
    }

    static float getFloat(class_2487 compound, String key, float defaultValue) {
        return compound.method_66563(key, defaultValue);
    }

    static boolean getBoolean(class_2487 compound, String key, boolean defaultValue) {
        return compound.method_68566(key, defaultValue);
    }

    static class_2487 getCompound(class_2487 compound, String key) {
        return compound.method_68568(key);
    }

    /**
     * An empty list returns the default. Each index read gets the matching default component as
     * its fallback. Double elements are narrowed to float. Any element type other than float or
     * double returns the whole default.
     */
    static Float3 readFloat3(class_2487 compound, String key, Float3 defaultValue) {
        class_2499 list = compound.method_68569(key);
        if (list.isEmpty()) {
            return defaultValue;
        }

        // Only the first element's type is checked; all three indices are then read with that
        // type's accessor.
        byte type = list.get(0).method_10711();
        if (type == DOUBLE_TAG_TYPE) {
            float x = (float) list.method_68574(0, defaultValue.x());
            float y = (float) list.method_68574(1, defaultValue.y());
            float z = (float) list.method_68574(2, defaultValue.z());
            return new Float3(x, y, z);
        }

        if (type == FLOAT_TAG_TYPE) {
            float x = list.method_68575(0, defaultValue.x());
            float y = list.method_68575(1, defaultValue.y());
            float z = list.method_68575(2, defaultValue.z());
            return new Float3(x, y, z);
        }

        return defaultValue;
    }

    static Double3 readDouble3(class_2487 compound, String key, Double3 defaultValue) {
        class_2499 list = compound.method_68569(key);
        if (list.isEmpty()) {
            return defaultValue;
        }

        byte type = list.get(0).method_10711();
        if (type == DOUBLE_TAG_TYPE) {
            double x = list.method_68574(0, defaultValue.x());
            double y = list.method_68574(1, defaultValue.y());
            double z = list.method_68574(2, defaultValue.z());
            return new Double3(x, y, z);
        }

        if (type == FLOAT_TAG_TYPE) {
            // The defaults are narrowed to float for the float accessor, and the results widen
            // back to double. A stored 0.1f therefore reads back as about 0.10000000149, not 0.1.
            double x = list.method_68575(0, (float) defaultValue.x());
            double y = list.method_68575(1, (float) defaultValue.y());
            double z = list.method_68575(2, (float) defaultValue.z());
            return new Double3(x, y, z);
        }

        return defaultValue;
    }

    /**
     * Elements are written in x, y, z order, matching indices 0 to 2 that the readers use.
     */
    static class_2499 writeFloat3(Float3 value) {
        class_2499 list = new class_2499();
        list.add(class_2494.method_23244(value.x()));
        list.add(class_2494.method_23244(value.y()));
        list.add(class_2494.method_23244(value.z()));
        return list;
    }

    static class_2499 writeDouble3(Double3 value) {
        class_2499 list = new class_2499();
        list.add(class_2489.method_23241(value.x()));
        list.add(class_2489.method_23241(value.y()));
        list.add(class_2489.method_23241(value.z()));
        return list;
    }
}
