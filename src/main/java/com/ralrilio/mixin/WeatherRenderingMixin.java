/*
 * When the rain override is on and its tilt is at least 0.001 degrees, this replaces
 * method_62318's drawing of weather pieces and cancels the original body. Each piece becomes a
 * quad whose top edge is shifted sideways in proportion to the piece's height, in the compass
 * direction set by the rain direction angle. Alpha, UVs and quad width come from the piece data,
 * the camera position and the two shadowed offset tables. Otherwise the original method runs.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.editor.EnvironmentOverrideState;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_9848;
import net.minecraft.class_9976;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9976.class)
public final class WeatherRenderingMixin {
    /**
     * This table and the next hold per-column offsets. Both are read at the same index to give the
     * X and Z half-widths of each quad.
     */
    @Shadow
    @Final
    private float[] field_53155;
    @Shadow
    @Final
    private float[] field_53156;

    @Inject(method = "method_62318", at = @At("HEAD"), cancellable = true)
    private void ralrilio$renderTiltedPieces(class_4588 vertexConsumer, List<class_9976.class_9977> pieces,
            class_243 pos, float opacity, int radius, float intensity, CallbackInfo ci) {
        if (!EnvironmentOverrideState.isRainVisualEnabled()) {
            return;
        }

        float tiltDegrees = EnvironmentOverrideState.getRainTiltDegrees();
        // Only magnitude is tested, so a negative tilt is drawn too and leans the opposite way,
        // since tan is odd.
        if (Math.abs(tiltDegrees) < 0.001f) {
            return;
        }

        float directionRadians = (float) Math.toRadians(EnvironmentOverrideState.getRainDirectionDegrees());
        // tan turns the tilt into a sideways shift per block of height, which sin and cos then
        // split into X and Z. For example, tilt 45 with direction 90 gives xPerY ≈ 1 and zPerY ≈
        // 0, so a 10-high piece has its top shifted 10 blocks in X.
        float tilt = (float) Math.tan(Math.toRadians(tiltDegrees));
        float xPerY = tilt * (float) Math.sin(directionRadians);
        float zPerY = tilt * (float) Math.cos(directionRadians);
        float radiusSquared = radius * radius;

        for (class_9976.class_9977 piece : pieces) {
            float centerX = (float) (piece.comp_3042() + 0.5 - pos.field_1352);
            float centerZ = (float) (piece.comp_3043() + 0.5 - pos.field_1350);
            float distanceSquared = (float) class_3532.method_41189(centerX, centerZ);
            // The squared-distance fraction is clamped to 1 before being passed with opacity and
            // 0.5, and the result is scaled by intensity. For example, a piece at half the radius
            // passes 0.25.
            float alpha = class_3532.method_16439(Math.min(distanceSquared / radiusSquared, 1.0f), opacity, 0.5f)
                    * intensity;
            int color = class_9848.method_61317(alpha);
            // Indexes a 32×32 table. Each offset from the camera's floored block position is
            // shifted by 16, so offsets must lie in −16..15 to stay in bounds. Offsets of 0 and 0
            // give 16*32+16 = 528.
            int normalIndex = (piece.comp_3043() - class_3532.method_15357(pos.field_1350) + 16) * 32
                    + (piece.comp_3042() - class_3532.method_15357(pos.field_1352) + 16);
            float normalX = field_53155[normalIndex] / 2.0f;
            float normalZ = field_53156[normalIndex] / 2.0f;
            float leftX = centerX - normalX;
            float rightX = centerX + normalX;
            float topY = (float) (piece.comp_3045() - pos.field_1351);
            float bottomY = (float) (piece.comp_3044() - pos.field_1351);
            float leftZ = centerZ - normalZ;
            float rightZ = centerZ + normalZ;
            // Only the top vertices move, so the bottom stays anchored and the streak leans.
            // max(0, …) stops a top lying below the bottom from leaning backwards.
            float topOffsetX = Math.max(0.0f, topY - bottomY) * xPerY;
            float topOffsetZ = Math.max(0.0f, topY - bottomY) * zPerY;
            float u0 = piece.comp_3046();
            float u1 = piece.comp_3046() + 1.0f;
            // V advances 0.25 per block of height, plus the piece's own offset.
            float v0 = piece.comp_3044() * 0.25f + piece.comp_3047();
            float v1 = piece.comp_3045() * 0.25f + piece.comp_3047();

            // Emits vertices in the order top-left, top-right, bottom-right, bottom-left, one quad
            // per piece. All four share the same color and comp_3048 value.
            vertexConsumer.method_22912(leftX + topOffsetX, topY, leftZ + topOffsetZ).method_22913(u0, v0)
                    .method_39415(color).method_60803(piece.comp_3048());
            vertexConsumer.method_22912(rightX + topOffsetX, topY, rightZ + topOffsetZ).method_22913(u1, v0)
                    .method_39415(color).method_60803(piece.comp_3048());
            vertexConsumer.method_22912(rightX, bottomY, rightZ).method_22913(u1, v1).method_39415(color)
                    .method_60803(piece.comp_3048());
            vertexConsumer.method_22912(leftX, bottomY, leftZ).method_22913(u0, v1).method_39415(color)
                    .method_60803(piece.comp_3048());
        }

        // Cancels only after every piece is written, so the original body never draws them a
        // second time.
        ci.cancel();
    }
}
