/*
 * Hooks the after-bake block model event. For each block state whose block's registry id is
 * ralrilio:frozen_npc, it returns a FrozenNpcBakedModel wrapping the baked model. All other
 * models, and calls with no state, pass through unchanged. Two static atomic counters number the
 * log lines.
 */
package com.ralrilio.client.frozen;

import com.ralrilio.RalriLioMod;

import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Registers a baked-model modifier that wraps every baked block model of the
 * frozen_npc block in a {@link FrozenNpcBakedModel}.
 */
public final class FrozenNpcModelLoadingPlugin implements ModelLoadingPlugin {

    private static final class_2960 FROZEN_NPC_BLOCK_ID = class_2960.method_60655("ralrilio", "frozen_npc");
    /**
     * Static, so the counts keep growing across repeated initialize calls in the same process;
     * they are used only for log numbering.
     */
    private static final AtomicInteger WRAPPED_COUNT = new AtomicInteger();
    private static final AtomicInteger SEEN_COUNT = new AtomicInteger();

    @Override
    public void initialize(ModelLoadingPlugin.Context pluginContext) {
        RalriLioMod.LOGGER.info("[FrozenNpcModelLoadingPlugin] initialize() called — registering AfterBakeBlock listener");
        pluginContext.modifyBlockModelAfterBake().register((model, context) -> {
            int seen = SEEN_COUNT.incrementAndGet();
            // Logs the first three events and then every thousandth, for example events 1, 2, 3,
            // 1000 and 2000.
            if (seen <= 3 || seen % 1000 == 0) {
                RalriLioMod.LOGGER.info("[FrozenNpcModelLoadingPlugin] AfterBakeBlock event #{}", seen);
            }
            class_2680 state = context.state();
            if (state == null) {
                return model;
            }
            class_2248 block = state.method_26204();
            // Matches on the registry id from field_41175 rather than on a block instance.
            class_2960 blockId = class_7923.field_41175.method_10221(block);
            if (!FROZEN_NPC_BLOCK_ID.equals(blockId)) {
                return model;
            }
            int wrapped = WRAPPED_COUNT.incrementAndGet();
            RalriLioMod.LOGGER.info("[FrozenNpcModelLoadingPlugin] Wrapping baked model for frozen_npc state #{} ({})",
                    wrapped, state);
            return new FrozenNpcBakedModel(model);
        });
    }
}
