// Stand-in for Minecraft's SamplerCache (class_12136): hands out one shared sampler per filter
// mode and address mode.
package net.minecraft;

import com.mojang.blaze3d.textures.FilterMode;
import java.util.EnumMap;
import java.util.Map;

public class class_12136 {
    private final Map<FilterMode, class_12137> clampToEdge = new EnumMap<>(FilterMode.class);
    private final Map<FilterMode, class_12137> repeated = new EnumMap<>(FilterMode.class);

    public class_12137 method_75294(FilterMode filterMode) {
        return clampToEdge.computeIfAbsent(filterMode, mode -> new class_12137());
    }

    public class_12137 method_75297(FilterMode filterMode) {
        return repeated.computeIfAbsent(filterMode, mode -> new class_12137());
    }
}
