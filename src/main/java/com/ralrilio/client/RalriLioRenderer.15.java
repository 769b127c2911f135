package com.ralrilio.client;

import com.ralrilio.data.BlockNpcData;
import com.ralrilio.data.BlockNpcSpecialData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.SpriteContentsAccessor;
import com.ralrilio.util.BlockNpcSpecials;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import net.minecraft.class_10017;
import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_10889;
import net.minecraft.class_11515;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2665;
import net.minecraft.class_2671;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2764;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4696;
import net.minecraft.class_5611;
import net.minecraft.class_5819;
import net.minecraft.class_7764;
import net.minecraft.class_777;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_957;
import net.minecraft.class_9799;
import net.minecraft.client.render.NpcStudioAnimatedBlockRenderLayer;
import org.joml.Matrix4f;
import org.joml.Vector3fc;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    private static final class_2960 DEBUG_TEXTURE = class_2960.method_60655("minecraft", "textures/block/stone.png");

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    private void renderAnimatedTextureBlockQuad(class_2680 blockState, class_777 quad,
                                                class_4587.class_4665 entry, Matrix4f positionMatrix,
                                                class_4597 consumers, int light, int frame,
                                                class_310 client,
                                                Set<String> renderedFirePlanes, class_2338 tintPos,
                                                float offsetX, float offsetY, float offsetZ,
                                                boolean applyDirectionalBrightness) {
        if (quad == null || quad.comp_3724() == null) {
            return;
        }
        class_1058 sprite = quad.comp_3724();
        boolean animated = BlockNpcSpecials.supportsTextureFrameControl(blockState)
                && isAnimatedSprite(sprite);
        // 同一平面的动画贴图面只渲一次
        if (animated && renderedFirePlanes != null && !renderedFirePlanes.add(blockQuadPlaneKey(quad))) {
            return;
        }
        // Emissive takes precedence over animated when choosing the layer. An emissive quad that
        // is also animated still gets frame UVs below.
        boolean emissive = shouldRenderBlockQuadEmissive(blockState, sprite);
        class_4588 consumer;
        if (emissive) {
            consumer = consumers.method_73477(emissiveTextureRenderLayer(sprite));
        } else if (animated) {
            consumer = consumers.method_73477(animatedTextureRenderLayer(blockState, sprite));
        } else {
            consumer = consumers.method_73477(class_12249.method_75972());
        }
        class_2350 face = quad.comp_3723();
        int color = resolveBlockQuadTint(blockState, quad, client, tintPos);
        // Emissive quads keep their unshaded tint. Directional brightness only ever darkens
        // non-emissive quads.
        if (applyDirectionalBrightness && !emissive) {
            color = multiplyArgbRgb(color, resolveBlockQuadBrightness(client, face, quad.comp_3725()));
        }
        // A quad with no face gets a +Y normal.
        float normalX = 0.0F;
        float normalY = 1.0F;
        float normalZ = 0.0F;
        if (face != null) {
            normalX = face.method_10148();
            normalY = face.method_10164();
            normalZ = face.method_10165();
        }
        // Emissive quads, and quads with a positive comp_3726, ignore the passed light and use a
        // fixed packed value.
        int quadLight = emissive || quad.comp_3726() > 0
                ? 0x00F000F0
                : light;

        // Emissive and animated quads draw from the sprite's own texture file
        // (textureIdForSprite), not the atlas. Their atlas UVs are therefore remapped into 0..1
        // within the sprite. Plain quads keep atlas UVs.
        for (int i = 0; i < 4; i++) {
            Vector3fc pos = quad.method_76648(i);
            long packedUv = quad.method_76649(i);
            float u = class_5611.method_76641(packedUv);
            float v = class_5611.method_76642(packedUv);
            if (emissive && animated) {
                u = animatedSpriteRelativeU(sprite, u);
                v = animatedSpriteFrameV(sprite, v, frame);
            } else if (emissive) {
                u = spriteRelativeU(sprite, u);
                v = spriteRelativeV(sprite, v);
            } else if (animated) {
                u = animatedSpriteRelativeU(sprite, u);
                v = animatedSpriteFrameV(sprite, v, frame);
            }
            blockModelVertex(consumer, entry, positionMatrix, quadLight, color,
                    pos.x() + offsetX, pos.y() + offsetY, pos.z() + offsetZ,
                    u, v, normalX, normalY, normalZ);
        }
    }

    /**
     * True if any quad in any part, whether under the null key or under any direction, needs the
     * custom path because it is animated with frame control, emissive, or biome-tinted. A null
     * model never needs it.
     */
    private static boolean blockModelNeedsTextureOverride(class_2680 blockState, class_1087 model) {
        if (model == null) {
            return false;
        }
        // The source passed in is built from a fixed seed of 0, so repeated checks go through the
        // same call.
        for (class_10889 part : model.method_68512(class_5819.method_43049(0L))) {
            if (part == null) {
                continue;
            }
            if (quadsNeedTextureOverride(blockState, part.method_68509(null))) {
                return true;
            }
            for (class_2350 direction : class_2350.values()) {
                if (quadsNeedTextureOverride(blockState, part.method_68509(direction))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean quadsNeedTextureOverride(class_2680 blockState, List<class_777> quads) {
        if (quads == null || quads.isEmpty()) {
            return false;
        }
        for (class_777 quad : quads) {
            if (quad == null) {
                continue;
            }
            if (BlockNpcSpecials.supportsTextureFrameControl(blockState)
                    && isAnimatedSprite(quad.comp_3724())) {
                return true;
            }
            if (shouldRenderBlockQuadEmissive(blockState, quad.comp_3724())) {
                return true;
            }
            if (BlockNpcSpecials.supportsBiomeTintRendering(blockState) && quad.method_3360()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAnimatedSprite(class_1058 sprite) {
        return sprite != null
                && sprite.method_45851() != null
                && sprite.method_45851().method_73020();
    }

    /**
     * The frame count is the image's method_4323 divided by method_45815, never below 1. For
     * example, 512 / 16 gives 32 frames. A non-animated sprite, or one with no readable image,
     * counts as one frame.
     */
    private static int spriteFrameCount(class_1058 sprite) {
        class_7764 contents = sprite != null ? sprite.method_45851() : null;
        if (contents == null || !contents.method_73020()) {
            return 1;
        }
        class_1011 image = ((SpriteContentsAccessor) contents).ralrilio$getImage();
        int frameHeight = Math.max(1, contents.method_45815());
        if (image != null && image.method_4323() > 0) {
            return Math.max(1, image.method_4323() / frameHeight);
        }
        return 1;
    }

    /**
     * Maps a sprite id to "textures/<path>.png" in the same namespace, so minecraft:block/fire_0
     * becomes minecraft:textures/block/fire_0.png. Falls back to DEBUG_TEXTURE when there is no
     * id.
     */
    private static class_2960 textureIdForSprite(class_1058 sprite) {
        class_7764 contents = sprite != null ? sprite.method_45851() : null;
        class_2960 spriteId = contents != null ? contents.method_45816() : null;
        if (spriteId == null) {
            return DEBUG_TEXTURE;
        }
        return class_2960.method_60655(spriteId.method_12836(), "textures/" + spriteId.method_12832() + ".png");
    }

    private static class_2960 spriteId(class_1058 sprite) {
        class_7764 contents = sprite != null ? sprite.method_45851() : null;
        return contents != null ? contents.method_45816() : null;
    }

    /**
     * The key is the four corners quantized and sorted, so vertex order and winding do not matter.
     * A front and a back face spanning the same corners produce the same key.
     */
    private static String blockQuadPlaneKey(class_777 quad) {
        String[] vertices = new String[4];
        for (int i = 0; i < 4; i++) {
            Vector3fc pos = quad.method_76648(i);
            vertices[i] = quantizedBlockQuadCoord(pos.x())
                    + ","
                    + quantizedBlockQuadCoord(pos.y())
                    + ","
                    + quantizedBlockQuadCoord(pos.z());
        }
        Arrays.sort(vertices);
        return String.join("|", vertices);
    }

    /**
     * Scales by 100000 and rounds, so 0.5F becomes 50000. Float noise below about 5e-6 collapses
     * to the same value.
     */
    private static long quantizedBlockQuadCoord(float value) {
        return Math.round(value * 100_000.0F);
    }

    /**
     * Fire-like blocks always use the emissive cutout layer. Other blocks pick between two layers
     * based on their class_4696 layer.
     */
    private static class_1921 animatedTextureRenderLayer(class_2680 blockState, class_1058 sprite) {
        class_2960 texture = textureIdForSprite(sprite);
        if (BlockNpcSpecials.isFireLike(blockState)) {
            return NpcStudioAnimatedBlockRenderLayer.emissiveCutout(texture);
        }
        if (blockState != null
                && class_4696.method_23679(blockState) == class_11515.field_60926) {
            return class_12249.method_75980(texture, false);
        }
        return class_12249.method_75969(texture, false);
    }

    private static class_1921 emissiveTextureRenderLayer(class_1058 sprite) {
        return NpcStudioAnimatedBlockRenderLayer.emissiveCutout(textureIdForSprite(sprite));
    }

    /**
     * A null sprite or state, or a state where method_26215 holds, is never emissive.
     */
    private static boolean shouldRenderBlockQuadEmissive(class_2680 blockState, class_1058 sprite) {
        if (sprite == null || blockState == null || blockState.method_26215()) {
            return false;
        }
        return isEmissiveBlockSprite(sprite) || isWholeBlockEmissive(blockState);
    }

    /**
     * Only sprites in the minecraft namespace can match. Exact paths are checked first, then the
     * copper lantern and froglight suffixes.
     */
    private static boolean isEmissiveBlockSprite(class_1058 sprite) {
        class_2960 id = spriteId(sprite);
        if (id == null || !"minecraft".equals(id.method_12836())) {
            return false;
        }
        String path = id.method_12832();
        return switch (path) {
            case
                    "block/fire_0",
                    "block/fire_1",
                    "block/soul_fire_0",
                    "block/soul_fire_1",
                    "block/campfire_fire",
                    "block/soul_campfire_fire",
                    "block/campfire_log_lit",
                    "block/soul_campfire_log_lit",
                    "block/lava_flow",
                    "block/lava_still",
                    "block/magma",
                    "block/sea_lantern",
                    "block/lantern",
                    "block/soul_lantern",
                    "block/copper_lantern",
                    "block/firefly_bush_emissive",
                    "block/furnace_front_on",
                    "block/blast_furnace_front_on",
                    "block/smoker_front_on",
                    "block/respawn_anchor_top",
                    "block/redstone_lamp_on",
                    "block/cave_vines_lit",
                    "block/cave_vines_plant_lit",
                    "block/copper_bulb_lit",
                    "block/copper_bulb_lit_powered",
                    "block/exposed_copper_bulb_lit",
                    "block/exposed_copper_bulb_lit_powered",
                    "block/weathered_copper_bulb_lit",
                    "block/weathered_copper_bulb_lit_powered",
                    "block/oxidized_copper_bulb_lit",
                    "block/oxidized_copper_bulb_lit_powered" -> true;
            default -> path.endsWith("_copper_lantern")
                    || path.endsWith("_froglight_side")
                    || path.endsWith("_froglight_top");
        };
    }

    /**
     * Requires both the special-support flag and a positive method_26213 value. After that, the
     * block's registry id decides.
     */
    private static boolean isWholeBlockEmissive(class_2680 blockState) {
        if (!BlockNpcSpecials.supportsEmissiveTextureRendering(blockState)
                || blockState.method_26213() <= 0) {
            return false;
        }
        class_2960 id = class_7923.field_41175.method_10221(blockState.method_26204());
        if (id == null || !"minecraft".equals(id.method_12836())) {
            return false;
        }
        String path = id.method_12832();
        return switch (path) {
            case
                    "glowstone",
                    "shroomlight",
                    "ochre_froglight",
                    "pearlescent_froglight",
                    "verdant_froglight",
                    "jack_o_lantern",
                    "torch",
                    "wall_torch",
                    "soul_torch",
                    "soul_wall_torch",
                    "redstone_torch",
                    "redstone_wall_torch",
                    "copper_torch",
                    "copper_wall_torch",
                    "end_rod",
                    "glow_lichen" -> true;
            default -> path.endsWith("copper_torch")
                    || path.endsWith("copper_wall_torch")
                    || (path.startsWith("waxed_") && path.endsWith("copper_torch"))
                    || (path.startsWith("waxed_") && path.endsWith("copper_wall_torch"));
        };
    }

    private static float animatedSpriteRelativeU(class_1058 sprite, float u) {
        return spriteRelativeU(sprite, u);
    }

    /**
     * Clamped to 0..1, and a degenerate sprite (max <= min) maps to 0. For example, with min 0.25
     * and max 0.5, a U of 0.375 gives 0.5.
     */
    private static float spriteRelativeU(class_1058 sprite, float u) {
        float min = sprite.method_4594();
        float max = sprite.method_4577();
        if (max <= min) {
            return 0.0F;
        }
        return class_3532.method_15363((u - min) / (max - min), 0.0F, 1.0F);
    }

    private static float spriteRelativeV(class_1058 sprite, float v) {
        float min = sprite.method_4593();
        float max = sprite.method_4575();
        if (max <= min) {
            return 0.0F;
        }
        return class_3532.method_15363((v - min) / (max - min), 0.0F, 1.0F);
    }

    /**
     * Selects one band of a vertically stacked frame strip as (frame + relative) / frameCount. For
     * example, with 4 frames, a frame of 6 (if sanitizeTextureFrame leaves it unchanged) and a
     * relative V of 0.5, floorMod gives 2 and the result is 2.5 / 4 = 0.625. A frame of -1 wraps
     * to 3.
     */
    private static float animatedSpriteFrameV(class_1058 sprite, float v, int frame) {
        int frameCount = spriteFrameCount(sprite);
        float min = sprite.method_4593();
        float max = sprite.method_4575();
        float relative = max > min
                ? class_3532.method_15363((v - min) / (max - min), 0.0F, 1.0F)
                : 0.0F;
        int rawFrame = frameCount > 0
                ? Math.floorMod(BlockNpcSpecialData.sanitizeTextureFrame(frame), frameCount)
                : 0;
        return frameCount > 0 ? (rawFrame + relative) / frameCount : relative;
    }

    /**
     * Combines the state position and the viewport translation, then converts the result to a
     * block position. If any coordinate is non-finite, it uses the entity's block position, or
     * field_10980 when there is no entity.
     */
    private static class_2338 resolveBlockTintPos(State state) {
        if (state == null) {
            return class_2338.field_10980;
        }
        double x = state.field_53325;
        double y = state.field_53326;
        double z = state.field_53327;
        class_243 offset = resolveViewportTranslation(state);
        if (offset != null) {
            x += offset.field_1352;
            y += offset.field_1351;
            z += offset.field_1350;
        }
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return state.entity != null ? state.entity.method_24515() : class_2338.field_10980;
        }
        return class_2338.method_49637(x, y, z);
    }

    /**
     * Untinted quads, or a missing client or color source, give opaque white. The sampled RGB
     * always has alpha forced to 255, so tint never alters transparency.
     */
    private static int resolveBlockQuadTint(class_2680 blockState, class_777 quad, class_310 client,
                                            class_2338 tintPos) {
        if (quad == null || !quad.method_3360() || client == null || client.method_1505() == null) {
            return 0xFFFFFFFF;
        }
        class_2338 samplePos = tintPos != null ? tintPos : class_2338.field_10980;
        int rgb = client.method_1505().method_1697(blockState, client.field_1687, samplePos, quad.comp_3722());
        return 0xFF000000 | (rgb & 0x00FFFFFF);
    }

    /**
     * Uses the world's shading when a world is loaded. Otherwise it falls back to fixed per-face
     * factors, and unshaded or faceless quads stay at 1.0.
     */
    private static float resolveBlockQuadBrightness(class_310 client, class_2350 face, boolean shaded) {
        if (client != null && client.field_1687 != null && face != null) {
            return client.field_1687.method_24852(face, shaded);
        }
        if (!shaded || face == null) {
            return 1.0F;
        }
        return switch (face) {
            case field_11036 -> 1.0F;
            case field_11033 -> 0.5F;
            case field_11043, field_11035 -> 0.8F;
            case field_11034, field_11039 -> 0.6F;
        };
    }

    /**
     * Scales RGB and keeps alpha. For example, 0xFF804020 at 0.5 becomes 0xFF402010. The
     * multiplier is clamped to 0..1, so colors never brighten.
     */
    private static int multiplyArgbRgb(int argb, float multiplier) {
        float factor = class_3532.method_15363(multiplier, 0.0F, 1.0F);
        int alpha = argb >>> 24 & 255;
        int red = class_3532.method_15340(Math.round((argb >>> 16 & 255) * factor), 0, 255);
        int green = class_3532.method_15340(Math.round((argb >>> 8 & 255) * factor), 0, 255);
        int blue = class_3532.method_15340(Math.round((argb & 255) * factor), 0, 255);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static void blockModelVertex(class_4588 consumer, class_4587.class_4665 entry,
                                         Matrix4f positionMatrix, int light, int argb, float x, float y,
                                         float z, float u, float v, float normalX, float normalY,
                                         float normalZ) {
        int alpha = argb >>> 24 & 255;
        int red = argb >>> 16 & 255;
        int green = argb >>> 8 & 255;
        int blue = argb & 255;
        consumer.method_22918(positionMatrix, x, y, z)
                .method_1336(red, green, blue, alpha)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(entry, normalX, normalY, normalZ);
    }

    private boolean renderPistonBlockNpc(BlockNpcData blockData, TransformD renderTransform, class_4587 matrices, int light) {
        if (blockData == null || blockData.blockState() == null || matrices == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.isPistonLike(blockState)) {
            return false;
        }
        // Draws into a private buffer that is flushed by method_22993 before the allocator closes.
        // The allocator is closed even if rendering throws. Returns false without drawing when
        // input is missing or the block is not piston-like.
        class_9799 allocator = new class_9799(262144);
        class_4597.class_4598 consumers = class_4597.method_22991(allocator);
        try {
            renderPistonBlockState(blockState, blockData.specialData(), renderTransform, matrices, consumers,
                    light, class_4608.field_21444);
            consumers.method_22993();
        } finally {
            allocator.close();
        }
        return true;
    }

    private void renderPistonBlockState(class_2680 blockState, BlockNpcSpecialData specialData,
                                        TransformD renderTransform, class_4587 matrices,
                                        class_4597 consumers, int light, int overlay) {
        if (blockState == null || blockState.method_26215() || matrices == null || consumers == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1541() == null) {
            return;
        }
        // Each method_22903 is paired with method_22909 in a finally block, so an exception leaves
        // the stack depth unchanged.
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            matrices.method_46416(-0.5F, 0.0F, -0.5F);
            float progress = resolvePistonExtensionProgress(blockState, specialData);
            // 有伸出进度时把底座的 EXTENDED 置 true，按伸出状态渲染底座。
            class_2680 renderState = blockState.method_28498(class_2665.field_12191)
                    ? blockState.method_11657(class_2665.field_12191, progress > 0.0F)
                    : blockState;
            client.method_1541().method_3353(renderState, matrices, consumers, light, overlay);
            // A head state exists only when progress > 0. It is shifted along its facing by
            // progress blocks, so 0.5 facing +X moves it half a block.
            class_2680 headState = pistonHeadState(blockState, progress);
            if (headState != null) {
                class_2350 facing = headState.method_11654(class_2741.field_12525);
                matrices.method_22903();
                try {
                    matrices.method_46416(facing.method_10148() * progress,
                            facing.method_10164() * progress,
                            facing.method_10165() * progress);
                    client.method_1541().method_3353(headState, matrices, consumers, light, overlay);
                } finally {
                    matrices.method_22909();
                }
            }
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * If no progress is stored but the state's field_12191 is already true, the piston counts as
     * fully extended (1.0), so the head still draws.
     */
    private static float resolvePistonExtensionProgress(class_2680 pistonState, BlockNpcSpecialData specialData) {
        float progress = specialData != null
                ? BlockNpcSpecialData.sanitizeProgress(specialData.pistonExtensionProgress())
                : 0.0F;
        if (progress <= 0.0F && pistonState != null && pistonState.method_28498(class_2665.field_12191)
                && pistonState.method_11654(class_2665.field_12191)) {
            return 1.0F;
        }
        return progress;
    }

    private static class_2680 pistonHeadState(class_2680 pistonState, float progress) {
        if (!BlockNpcSpecials.isPistonLike(pistonState)
                || !pistonState.method_28498(class_2665.field_12191)
                || progress <= 0.0F) {
            return null;
        }
        class_2350 facing = pistonState.method_28498(class_2741.field_12525)
                ? pistonState.method_11654(class_2741.field_12525)
                : class_2350.field_11043;
        class_2764 type = pistonState.method_26204() == class_2246.field_10615
                ? class_2764.field_12634
                : class_2764.field_12637;
        // The last property is true only while the piston is partially extended (progress < 1).
        // The head type depends solely on whether the block is class_2246.field_10615.
        return class_2246.field_10379.method_9564()
                .method_11657(class_2741.field_12525, facing)
                .method_11657(class_2671.field_12224, type)
                .method_11657(class_2671.field_12227, progress < 1.0F);
    }

    /**
     * Only ignited TNT is drawn here. A missing special data falls back to DEFAULT, which returns
     * false unless DEFAULT is ignited.
     */
    private boolean renderTntBlockNpc(BlockNpcData blockData, TransformD renderTransform,
                                      class_4587 matrices, class_11659 renderCommands, int light) {
        if (blockData == null || blockData.blockState() == null || matrices == null
                || renderCommands == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.isTntLike(blockState)) {
            return false;
        }
        BlockNpcSpecialData specialData = blockData.specialData() != null
                ? blockData.specialData()
                : BlockNpcSpecialData.DEFAULT;
        if (!specialData.tntIgnited()) {
            return false;
        }
        float fuseTicks = BlockNpcSpecialData.sanitizeTntFuseTicks(specialData.tntFuseTicks());
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            matrices.method_46416(0.0F, 0.5F, 0.0F);
            // The block only swells during the last 10 fuse ticks, by scale = 1 + 0.3 * (1 -
            // t/10)^4. At t = 5 this is 1 + 0.3 * 0.0625 = 1.01875, and at t = 0 it reaches 1.3.
            if (fuseTicks < 10.0F) {
                float fuseScale = 1.0F - fuseTicks / 10.0F;
                fuseScale = class_3532.method_15363(fuseScale, 0.0F, 1.0F);
                fuseScale *= fuseScale;
                fuseScale *= fuseScale;
                float scale = 1.0F + fuseScale * 0.3F;
                matrices.method_22905(scale, scale, scale);
            }

            // These three calls are order-dependent, because the translation runs in the rotated
            // frame. Swapping any two of them moves the block.
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-90.0F));
            matrices.method_46416(-0.5F, -0.5F, 0.5F);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(90.0F));
            // The flash flag alternates every 5 ticks: 0 to 4.99 is true, 5 to 9.99 is false, and
            // 10 onward is true again.
            boolean flashing = (int) fuseTicks / 5 % 2 == 0;
            class_957.method_23190(blockState, matrices, renderCommands, light, flashing, 0);
            return true;
        } finally {
            matrices.method_22909();
        }
    }
}
