// Stand-in for Minecraft's BlockState (class_2680): one state of a block, its property values
// included. Its codec writes the block's id under "Name" and the property values, as strings, under
// "Properties" (left out for a block without properties), as Minecraft's does; reading is lenient
// like Minecraft's: a missing or unknown value keeps the default state's.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Map;

public class class_2680 extends class_2688<class_2248, class_2680> {
    public static final Codec<class_2680> field_24734 = class_2509.codec(state -> {
        class_2487 tag = new class_2487();
        tag.method_10582("Name", String.valueOf(class_7923.field_41175.method_10221(state.method_26204())));
        if (!state.method_11656().isEmpty()) {
            class_2487 properties = new class_2487();
            state.method_11656().forEach((property, value) ->
                    properties.method_10582(property.method_11899(), class_2688.valueName(property, value)));
            tag.method_10566("Properties", properties);
        }
        return tag;
    }, tag -> {
        class_2960 id = tag instanceof class_2487 compound ? class_2960.method_12829(compound.method_68564("Name", "")) : null;
        class_2248 block = id == null ? null : class_7923.field_41175.method_63535(id);
        if (block == null) {
            return DataResult.error(() -> "Unknown block state: " + tag);
        }
        class_2680 state = block.method_9564();
        class_2487 properties = ((class_2487) tag).method_68568("Properties");
        for (class_2769<?> property : state.method_28501()) {
            state = withParsed(state, property, properties.method_68564(property.method_11899(), ""));
        }
        return DataResult.success(state);
    });

    public class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
        super(block, entries);
    }

    private static <T extends Comparable<T>> class_2680 withParsed(class_2680 state, class_2769<T> property, String value) {
        return property.method_11900(value).map(parsed -> state.method_11657(property, parsed)).orElse(state);
    }

    public class_2248 method_26204() {
        return field_24739;
    }

    public boolean method_26215() {
        return field_24739.field_23155.air;
    }

    /** getFluidState: no stand-in block holds a fluid. */
    public class_3610 method_26227() {
        return class_3610.EMPTY;
    }

    public boolean method_45474() {
        return field_24739.field_23155.replaceable;
    }

    /** The stand-in's blocks give no light. */
    public int method_26213() {
        return 0;
    }

    public class_265 method_26194(class_1922 world, class_2338 pos, class_3726 context) {
        return field_24739.method_9549(this, world, pos, context);
    }

    public class_265 method_26220(class_1922 world, class_2338 pos) {
        return method_26194(world, pos, class_3726.method_16194());
    }

    /** Opaque and culling as a full cube (the stand-in's shapes are shared, so this compares them by identity). */
    public boolean method_26216() {
        return field_24739.field_23155.opaque && field_24739.method_9571(this) == class_259.method_1077();
    }

    public boolean method_26187(class_2680 neighbor, class_2350 direction) {
        return field_24739.method_9522(this, neighbor, direction);
    }
}
