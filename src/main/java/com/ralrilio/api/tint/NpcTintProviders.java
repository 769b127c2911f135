package com.ralrilio.api.tint;

import com.ralrilio.entity.FrozenNpcBlockEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/** Client-side registry for NPC render tint providers. */
public final class NpcTintProviders {
    /**
     * Copy-on-write lists let the resolver iterate without locking while providers are registered
     * or removed. Iteration follows registration order.
     */
    private static final CopyOnWriteArrayList<NpcTintProvider> PROVIDERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<NpcShaderPolicyProvider> SHADER_POLICY_PROVIDERS = new CopyOnWriteArrayList<>();

    private NpcTintProviders() {
    }

    /** Registers a provider. Duplicate instances are ignored. */
    public static void register(NpcTintProvider provider) {
        if (provider != null) {
            // addIfAbsent compares with equals, so an equal provider is never stored twice or
            // applied twice.
            PROVIDERS.addIfAbsent(provider);
        }
    }

    /** Unregisters a provider. Non-registered instances are ignored. */
    public static void unregister(NpcTintProvider provider) {
        if (provider != null) {
            PROVIDERS.remove(provider);
        }
    }

    /** Registers a shader policy provider. Duplicate instances are ignored. */
    public static void registerShaderPolicy(NpcShaderPolicyProvider provider) {
        if (provider != null) {
            SHADER_POLICY_PROVIDERS.addIfAbsent(provider);
        }
    }

    /** Unregisters a shader policy provider. Non-registered instances are ignored. */
    public static void unregisterShaderPolicy(NpcShaderPolicyProvider provider) {
        if (provider != null) {
            SHADER_POLICY_PROVIDERS.remove(provider);
        }
    }

    /** Invalidates cached render data for a loaded frozen NPC block entity in the client world. */
    public static void invalidate(class_2338 blockPos) {
        class_310 client = class_310.method_1551();
        // Does nothing when there is no client instance or no loaded client world.
        if (client != null && client.field_1687 != null) {
            invalidate(client.field_1687, blockPos);
        }
    }

    /** Invalidates cached render data for a loaded frozen NPC block entity. */
    public static void invalidate(class_1937 world, class_2338 blockPos) {
        if (world == null || blockPos == null) {
            return;
        }
        // Positions without a FrozenNpcBlockEntity are ignored.
        if (world.method_8321(blockPos) instanceof FrozenNpcBlockEntity be) {
            be.invalidateRenderData();
            class_2680 state = be.method_11010();
            // The old and new state arguments are the same object, read from the block entity just
            // above.
            world.method_8413(blockPos, state, state, 3);
        }
    }

    /** Invalidates cached render data for all loaded frozen NPC block entities on the client. */
    public static void invalidateAll() {
        FrozenNpcBlockEntity.invalidateLoadedClientRenderData();
    }

    /**
     * Returns the live list, not a copy. Iterating it sees a snapshot, so concurrent register
     * calls do not disturb a loop in progress.
     */
    static List<NpcTintProvider> providers() {
        return PROVIDERS;
    }

    static List<NpcShaderPolicyProvider> shaderPolicyProviders() {
        return SHADER_POLICY_PROVIDERS;
    }
}
