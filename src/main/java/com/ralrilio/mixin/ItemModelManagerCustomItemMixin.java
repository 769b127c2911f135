/*
 * Tags item render states filled by class_10442 with a custom item id. method_65596 and
 * method_65597 are both wrapped. At HEAD, the stack's generated model component is cleared. At
 * RETURN, a shared helper writes the custom id and a glint flag into the state, and for a
 * non-blank id it also adds a ralrilio:custom_item/ entry.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.custom.CustomItemRenderer;
import com.ralrilio.custom.CustomItemStacks;
import com.ralrilio.custom.ItemRenderStateCustomItemAccessor;

import net.minecraft.class_10442;
import net.minecraft.class_10444;
import net.minecraft.class_11566;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10442.class)
public abstract class ItemModelManagerCustomItemMixin {
    /**
     * Runs before the vanilla body, so that body sees the stack only after
     * clearGeneratedModelComponent has run; method_65597 gets the same treatment just below.
     */
    @Inject(method = "method_65596", at = @At("HEAD"))
    private void ralrilio$clearStaleGeneratedItemModel(
            class_10444 state,
            class_1799 stack,
            class_811 displayContext,
            class_1937 world,
            class_11566 heldItemContext,
            int seed,
            CallbackInfo ci
    ) {
        CustomItemStacks.clearGeneratedModelComponent(stack);
    }

    @Inject(method = "method_65597", at = @At("HEAD"))
    private void ralrilio$clearStaleGeneratedLivingItemModel(
            class_10444 state,
            class_1799 stack,
            class_811 displayContext,
            class_1309 entity,
            CallbackInfo ci
    ) {
        CustomItemStacks.clearGeneratedModelComponent(stack);
    }

    /**
     * RETURN hooks run after the vanilla body has filled the state, so the values written here are
     * the last ones on it from this call.
     */
    @Inject(method = "method_65596", at = @At("RETURN"))
    private void ralrilio$rememberCustomItemId(
            class_10444 state,
            class_1799 stack,
            class_811 displayContext,
            class_1937 world,
            class_11566 heldItemContext,
            int seed,
            CallbackInfo ci
    ) {
        ralrilio$rememberCustomItemId(state, stack, displayContext);
    }

    @Inject(method = "method_65597", at = @At("RETURN"))
    private void ralrilio$rememberLivingCustomItemId(
            class_10444 state,
            class_1799 stack,
            class_811 displayContext,
            class_1309 entity,
            CallbackInfo ci
    ) {
        ralrilio$rememberCustomItemId(state, stack, displayContext);
    }

    /**
     * Shared by both RETURN hooks, so the world and living-entity paths tag states identically.
     */
    private static void ralrilio$rememberCustomItemId(
            class_10444 state,
            class_1799 stack,
            class_811 displayContext
    ) {
        // States that do not implement ItemRenderStateCustomItemAccessor are left untouched.
        if (!(state instanceof ItemRenderStateCustomItemAccessor accessor)) {
            return;
        }

        // Unsupported display contexts get an empty id, and writing it replaces any id the state
        // held before.
        String customItemId = CustomItemRenderer.supportsVanillaOverrideContext(displayContext)
                ? CustomItemStacks.getCustomItemId(stack)
                : "";
        accessor.ralrilio$setCustomItemId(customItemId);
        // Glint is true only when the id is non-blank and method_7958 returns true; a blank id
        // always gives false.
        accessor.ralrilio$setCustomItemGlint(!customItemId.isBlank() && stack.method_7958());
        if (!customItemId.isBlank()) {
            // For example, id "ruby_sword" adds "ralrilio:custom_item/ruby_sword".
            state.method_70946("ralrilio:custom_item/" + customItemId);
        }
    }
}
