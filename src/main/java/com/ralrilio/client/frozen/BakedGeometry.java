/*
 * Pairs a RecordingProvider with the data version it was baked at and a camera position. Counts
 * and replay are delegated to the provider. BakeCache.isFresh compares bakedAtDataVersion against
 * an entity's current version to decide whether a rebake is needed.
 */
package com.ralrilio.client.frozen;

import net.minecraft.class_243;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * A baked entity (or a single part): the captured vertex stream plus the camera position
 * at capture time.
 */
public final class BakedGeometry {
    private final RecordingProvider provider;
    /**
     * A stamp compared for equality by BakeCache.isFresh; any other value means the bake is stale.
     */
    private final long bakedAtDataVersion;
    private final class_243 captureCameraPos;

    public BakedGeometry(RecordingProvider provider, long bakedAtDataVersion, class_243 captureCameraPos) {
        this.provider = provider;
        this.bakedAtDataVersion = bakedAtDataVersion;
        this.captureCameraPos = captureCameraPos;
    }

    public long bakedAtDataVersion() { return bakedAtDataVersion; }

    public class_243 captureCameraPos() { return captureCameraPos; }

    public boolean isEmpty() { return provider.isEmpty(); }

    public int totalVertices() { return provider.totalVertices(); }

    public int totalOpcodes() { return provider.totalOpcodes(); }

    public int layerCount() { return provider.layerCount(); }

    public void replayInto(class_4597 target) { provider.replayInto(target); }

    public void replayInto(class_4597 target, float dx, float dy, float dz) {
        // Wrap so every vertex emit shifts by (dx, dy, dz).
        class_4597 offset = layer -> {
            // Each layer request fetches the real consumer from target and wraps it, so the offset
            // is applied during replay for every layer the provider touches.
            class_4588 real = target.method_73477(layer);
            return new OffsetVertexConsumer(real, dx, dy, dz);
        };
        provider.replayInto(offset);
    }

    public RecordingProvider provider() { return provider; }
}
