/*
 * Hooks class_757 so the mod's orbit controller, preview camera tool, environment overrides and
 * editor screen can reshape each rendered frame. method_74920 is wrapped at both ends:
 * OrbitController gets the camera at HEAD and again at TAIL, and after that the preview camera
 * override is applied and synced. The same override-and-sync pair runs again after method_76295
 * and just before the world renderer call inside method_3188, so the preview pose is imposed again
 * after each of those steps. Argument modifiers and cancelling HEAD injections then switch off the
 * block outline, change glint strength, and skip bob, hurt tilt and hand rendering according to
 * shared static state.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.CameraManager;
import com.ralrilio.client.RalriLioCameraToolState;
import com.ralrilio.client.WorldTabSettingsStore;
import com.ralrilio.client.editor.EnvironmentOverrideState;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.OrbitController;

import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public final class GameRendererMixin {
    /**
     * Runs at HEAD so OrbitController.onCameraUpdate sees the camera before method_74920 changes
     * it; onCameraPostUpdate at TAIL is its paired second call with the same tickDelta.
     */
    @Inject(method = "method_74920", at = @At("HEAD"))
    private void ralrilio$applyOrbit(float tickDelta, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        class_757 gr = (class_757) (Object) this;
        OrbitController.onCameraUpdate(client, gr.method_19418(), tickDelta);
    }

    @Inject(method = "method_74920", at = @At("TAIL"))
    private void ralrilio$updateCrosshair(float tickDelta, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        class_757 gr = (class_757) (Object) this;
        // Order matters: the orbit post-update runs first, then the preview override is applied to
        // the camera from method_19418 and synced into render state, so on this path the preview
        // override is the last to write the camera.
        OrbitController.onCameraPostUpdate(client, gr.method_19418(), tickDelta);
        RalriLioCameraToolState.applyPreviewCameraOverride(gr.method_19418());
        RalriLioCameraToolState.syncPreviewRenderState(client, gr, gr.method_19418());
        // Passes a tag naming this hook point so debug output can tell the three override sites
        // apart.
        RalriLioCameraToolState.debugPreviewHook("gr_updateCameraState_tail", gr.method_19418());
    }

    /**
     * Reapplies and resyncs the preview override after method_76295 finishes, so the preview pose
     * is restored if that method changed the camera.
     */
    @Inject(method = "method_76295", at = @At("TAIL"))
    private void ralrilio$lockPreviewCameraAfterUpdate(class_9779 tickCounter, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        class_757 gr = (class_757) (Object) this;
        RalriLioCameraToolState.applyPreviewCameraOverride(gr.method_19418());
        RalriLioCameraToolState.syncPreviewRenderState(client, gr, gr.method_19418());
        RalriLioCameraToolState.debugPreviewHook("gr_updateCamera_tail", gr.method_19418());
    }

    /**
     * Fires immediately before the method_22710 call inside method_3188, the last point to pin the
     * camera before that call receives it.
     */
    @Inject(
            method = "method_3188",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_761;method_22710(Lnet/minecraft/class_9922;Lnet/minecraft/class_9779;ZLnet/minecraft/class_4184;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Vector4f;Z)V",
                    shift = At.Shift.BEFORE
            )
    )
    private void ralrilio$lockPreviewCameraBeforeWorldRender(class_9779 tickCounter, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        class_757 gr = (class_757) (Object) this;
        RalriLioCameraToolState.applyPreviewCameraOverride(gr.method_19418());
        RalriLioCameraToolState.syncPreviewRenderState(client, gr, gr.method_19418());
        // Only this hook also syncs global preview settings, and it is the only one of the three
        // with the tickCounter to pass along.
        RalriLioCameraToolState.syncPreviewGlobalSettings(client, gr, gr.method_19418(), tickCounter);
        RalriLioCameraToolState.debugPreviewHook("gr_before_worldRenderer_render", gr.method_19418());
    }

    /**
     * index = 2 selects the third argument of method_22710, its first boolean (after class_9922
     * and class_9779); it is forced to false only during the preview pass, so normal frames keep
     * the original value.
     */
    @ModifyArg(
            method = "method_3188",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_761;method_22710(Lnet/minecraft/class_9922;Lnet/minecraft/class_9779;ZLnet/minecraft/class_4184;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Vector4f;Z)V"
            ),
            index = 2
    )
    private boolean ralrilio$disableBlockOutlineInPreview(boolean renderBlockOutline) {
        if (RalriLioCameraToolState.isRenderingPreviewPass()) {
            return false;
        }
        return renderBlockOutline;
    }

    /**
     * index = 2 selects the double argument of method_71116 (after two ints);
     * WorldTabSettingsStore composes the incoming value with the world-tab setting and the result
     * is passed on instead.
     */
    @ModifyArg(
            method = "method_3192(Lnet/minecraft/class_9779;Z)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_11284;method_71116(IIDJLnet/minecraft/class_9779;ILnet/minecraft/class_4184;Z)V"
            ),
            index = 2
    )
    private double ralrilio$overrideGlintStrength(double glintStrength) {
        return WorldTabSettingsStore.composeEnchantmentGlintStrength(glintStrength);
    }

    /**
     * Cancelling at HEAD skips the whole method. The same three conditions guard method_3186,
     * method_3198 and method_3172: the editor screen is open, a preview pass is rendering, or
     * CameraManager reports a camera is being viewed; any one of them is enough.
     */
    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true)
    private void ralrilio$skipBobView(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // The client null check only guards the read of field_1755; the preview and camera checks
        // still run when the client is null.
        if ((client != null && client.field_1755 instanceof RalriLioEditorScreen) || RalriLioCameraToolState.isRenderingPreviewPass() || CameraManager.isViewingCamera()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void ralrilio$skipTiltViewWhenHurt(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if ((client != null && client.field_1755 instanceof RalriLioEditorScreen) || RalriLioCameraToolState.isRenderingPreviewPass() || CameraManager.isViewingCamera()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void ralrilio$skipRenderHand(
            float tickDelta,
            boolean renderHand,
            Matrix4f projectionMatrix,
            CallbackInfo ci
    ) {
        class_310 client = class_310.method_1551();
        if ((client != null && client.field_1755 instanceof RalriLioEditorScreen) || RalriLioCameraToolState.isRenderingPreviewPass() || CameraManager.isViewingCamera()) {
            ci.cancel();
        }
    }

    /**
     * At the start of method_3188, rebuilds the diffuse light directions when lighting rotation is
     * enabled; it returns early if rotation is disabled or the accessor yields no lighting object.
     */
    @Inject(method = "method_3188", at = @At("HEAD"))
    private void ralrilio$rotateDiffuseForAzimuth(class_9779 tickCounter, CallbackInfo ci) {
        if (!EnvironmentOverrideState.isLightingRotationEnabled()) return;

        class_757 gr = (class_757) (Object) this;
        class_308 dl = ((GameRendererAccessor) (Object) gr).ralrilio$getDiffuseLighting();
        if (dl == null) return;

        // The rotation is stored in degrees; for example 90 becomes about 1.5708 radians.
        float azimuthRad = (float) Math.toRadians(EnvironmentOverrideState.getLightingRotation());

        // The defaults are copied into new vectors before rotateY, so the default vectors
        // themselves are never rotated. Each frame starts from the defaults, so angles do not
        // accumulate: a constant 90 degrees gives the same directions every frame.
        Vector3f light0 = new Vector3f(DiffuseLightingAccessor.ralrilio$getDefaultDiffusionLight0()).rotateY(azimuthRad);
        Vector3f light1 = new Vector3f(DiffuseLightingAccessor.ralrilio$getDefaultDiffusionLight1()).rotateY(azimuthRad);

        ((DiffuseLightingAccessor) dl).ralrilio$invokeUpdateBuffer(
                class_308.class_11274.field_60025,
                light0,
                light1
        );
    }
}
