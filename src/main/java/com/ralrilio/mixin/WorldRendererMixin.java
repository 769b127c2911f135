/*
 * Hooks class_761 so the preview camera from RalriLioCameraToolState drives world rendering. At
 * the start of method_22710 and at both ends of method_74752, the given camera is overridden and
 * the preview render state synced. Around method_3279, the preview camera is applied before the
 * body and method_3292 is called after it, but only while CameraManager reports a camera being
 * viewed. During a preview pass, the clear color passed in method_62218 is forced opaque or
 * replaced with solid magenta.
 */
package com.ralrilio.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.ralrilio.client.CameraManager;
import com.ralrilio.client.RalriLioCameraToolState;

import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public final class WorldRendererMixin {
    @Inject(method = "method_3279()V", at = @At("HEAD"))
    private void ralrilio$syncCameraViewBeforeWorldReload(CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // The camera comes from field_1773.method_19418(), so a missing client or field_1773 means
        // there is nothing to override.
        if (client == null || client.field_1773 == null || !CameraManager.isViewingCamera()) {
            return;
        }

        RalriLioCameraToolState.applyPreviewCameraOverride(client.field_1773.method_19418());
    }

    @Inject(method = "method_3279()V", at = @At("TAIL"))
    private void ralrilio$refreshCameraViewAfterWorldReload(CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null || !CameraManager.isViewingCamera()) {
            return;
        }
        ((class_761) (Object) this).method_3292();
    }

    @ModifyArg(
            method = "method_62218",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/CommandEncoder;clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;ILcom/mojang/blaze3d/textures/GpuTexture;D)V"
            ),
            index = 1
    )
    private int ralrilio$forcePreviewClearAlphaOpaque(int clearColor) {
        if (!RalriLioCameraToolState.isRenderingPreviewPass()) {
            return clearColor;
        }

        // OR with 0xFF000000 forces full alpha while keeping RGB, so 0x00102030 becomes
        // 0xFF102030. Magenta mode ignores the incoming color entirely.
        return RalriLioCameraToolState.isPreviewMagentaClearEnabled() ? 0xFFFF00FF : (clearColor | 0xFF000000);
    }

    @Inject(method = "method_22710", at = @At("HEAD"))
    private void ralrilio$lockPreviewCameraBeforeWorldRender(class_9922 borders, class_9779 tickCounter,
            boolean shouldRenderBlockOutline, class_4184 camera, Matrix4f positionMatrix, Matrix4f basicProjectionMatrix,
            Matrix4f fogMatrix, GpuBufferSlice fogBuffer, Vector4f fogColor, boolean shouldRenderSky, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1773 == null) {
            return;
        }

        // Runs on every call with no CameraManager check. The override comes before the sync so
        // the sync receives the already overridden camera.
        RalriLioCameraToolState.applyPreviewCameraOverride(camera);
        RalriLioCameraToolState.syncPreviewRenderState(client, client.field_1773, camera);
        RalriLioCameraToolState.debugPreviewHook("wr_render_head", camera);
    }

    @Inject(method = "method_74752", at = @At("HEAD"))
    private void ralrilio$lockPreviewCameraForTerrainCulling(class_4184 camera, class_4604 frustum,
            boolean hasForcedFrustum, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1773 == null) {
            return;
        }

        // The label strings passed to debugPreviewHook tell the three hook points apart.
        RalriLioCameraToolState.applyPreviewCameraOverride(camera);
        RalriLioCameraToolState.syncPreviewRenderState(client, client.field_1773, camera);
        RalriLioCameraToolState.debugPreviewHook("wr_updateCamera_head", camera);
    }

    @Inject(method = "method_74752", at = @At("TAIL"))
    private void ralrilio$lockPreviewCameraForTerrainCullingTail(class_4184 camera, class_4604 frustum,
            boolean hasForcedFrustum, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1773 == null) {
            return;
        }

        // Repeating the calls at TAIL reapplies the override after the method body has run, so
        // anything that body set is replaced before later rendering reads it.
        RalriLioCameraToolState.applyPreviewCameraOverride(camera);
        RalriLioCameraToolState.syncPreviewRenderState(client, client.field_1773, camera);
        RalriLioCameraToolState.debugPreviewHook("wr_updateCamera_tail", camera);
    }
}
