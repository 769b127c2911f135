/*
 * After class_634 finishes method_11094 for a class_2622 packet, looks up the block entity at the
 * packet's position in the client world. Only when that entity is a FrozenNpcBlockEntity does it
 * schedule a render of that position through WorldRendererAccessor's invoker, passing true.
 */
package com.ralrilio.mixin;

import com.ralrilio.entity.FrozenNpcBlockEntity;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2622;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerFrozenMixin {
    @Inject(method = "method_11094", at = @At("TAIL"))
    private void ralrilio$rerenderFrozenNpcBlockOnUpdate(class_2622 packet, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Each of the client, world and renderer is dereferenced below, so the hook ends if any of
        // them is missing.
        if (client == null || client.field_1687 == null || client.field_1769 == null) {
            return;
        }

        class_2338 pos = packet.method_11293();
        class_2586 be = client.field_1687.method_8321(pos);
        if (!(be instanceof FrozenNpcBlockEntity)) {
            return;
        }

        // The pattern check means the call is skipped when the renderer does not implement
        // WorldRendererAccessor.
        if (client.field_1769 instanceof WorldRendererAccessor accessor) {
            accessor.ralrilio$invokeScheduleSectionRender(pos, true);
        }
    }
}
