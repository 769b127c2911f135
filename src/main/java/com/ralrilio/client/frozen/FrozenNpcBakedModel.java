package com.ralrilio.client.frozen;

import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.SkinData;
import com.ralrilio.data.TransformF;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.renderer.v1.mesh.QuadEmitter;
import net.minecraft.class_10725;
import net.minecraft.class_10889;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1087;
import net.minecraft.class_11515;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5819;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The baked model of the frozen_npc block (FrozenNpcModelLoadingPlugin wraps every state's model
 * in one). It has no block geometry of its own: when the block entity's render data is chunk
 * meshable, it emits the frozen player NPC into the chunk mesh instead, built like Minecraft's
 * player model (skin parts and their outer layers, armor, held items) and posed from the render
 * data. Skin and armor pixels come from their pages in the block atlas (SkinAtlasManager,
 * ArmorAtlasManager), held items through HeldItemQuadEmitter. Data that is not meshable, or a
 * preview, emits nothing and is drawn by the block entity renderer.
 */
public final class FrozenNpcBakedModel implements class_1087 {
    /**
     * spriteBake flag: the quad's uvs are 0..1 across the sprite (here a whole atlas page), as
     * HeldItemBakeCapture emits them.
     */
    private static final int BAKE_NORMALIZED = 32;
    private static final float PAGE_SIZE = 512.0F;
    private static final class_2960 DEFAULT_WIDE_SKIN = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
    private static final class_2960 DEFAULT_SLIM_SKIN = class_2960.method_60655("minecraft", "textures/entity/player/slim/alex.png");
    private static final float ARMOR_OUTER_DILATION = 1.0F;
    private static final float ARMOR_INNER_DILATION = 0.5F;

    private final class_1087 wrapped;

    public FrozenNpcBakedModel(class_1087 wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * No block parts: the block's own model is never drawn.
     */
    @Override
    public List<class_10889> method_68512(class_5819 random) {
        return List.of();
    }

    public void method_68513(class_5819 random, List<class_10889> parts) {
    }

    public class_1058 method_68511() {
        return this.wrapped != null ? this.wrapped.method_68511() : null;
    }

    /**
     * Fabric's chunk-mesh hook: emits the frozen NPC from the block entity's render data.
     */
    public void emitQuads(QuadEmitter emitter, class_1920 blockView, class_2338 pos, class_2680 state,
            class_5819 random, Predicate<class_2350> cullTest) {
        if (emitter == null || blockView == null || pos == null) {
            return;
        }
        Object renderData = blockView.getBlockEntityRenderData(pos);
        if (!(renderData instanceof FrozenNpcRenderData data) || !data.chunkMeshable() || data.previewEnabled()) {
            return;
        }
        emitNpc(emitter, data);
    }

    /**
     * Resource reload: the atlas pages are rebuilt, so every upload starts again and stored bakes
     * (whose uvs point into the old pages) are dropped.
     */
    public static void onResourceReload() {
        SkinAtlasManager.onResourceReload();
        ArmorAtlasManager.onResourceReload();
        ItemSpriteAtlasManager.clear();
        FrozenNpcRenderManager.clearCache();
    }

    /**
     * Whether the NPC's skin (the default Steve or Alex skin without one) is in the skin atlas, so
     * the chunk mesh can show it. A skin not yet there is requested for upload.
     */
    public static boolean isSkinAtlasReady(RalriLioData data) {
        if (data == null) {
            return false;
        }
        boolean slim = data.model() != null && data.model().playerModel() != null && data.model().playerModel().isSlim();
        class_2960 skinId = resolveSkinId(data.appearance() != null ? data.appearance().skin() : null, slim);
        if (SkinAtlasManager.isUploaded(skinId)) {
            return true;
        }
        SkinAtlasManager.requestUpload(skinId);
        return false;
    }

    /**
     * The block-atlas sprite of the item atlas page that holds the slot, or null while that page
     * is not in the atlas.
     */
    public static class_1058 resolveItemAtlasSprite(ItemSpriteAtlasManager.AtlasSlot slot) {
        return slot != null ? pageSprite(slot.spriteId()) : null;
    }

    private static class_2960 resolveSkinId(SkinData skin, boolean slim) {
        String file = skin != null ? skin.file() : null;
        class_2960 id = file != null && !file.isBlank() ? class_2960.method_12829(file) : null;
        return id != null ? id : (slim ? DEFAULT_SLIM_SKIN : DEFAULT_WIDE_SKIN);
    }

    private static class_1058 pageSprite(class_2960 spriteId) {
        class_310 client = class_310.method_1551();
        if (spriteId == null || client == null || client.method_72703() == null) {
            return null;
        }
        class_1059 atlas = client.method_72703().method_73025(class_10725.field_56382);
        if (atlas == null) {
            return null;
        }
        class_1058 sprite = atlas.method_4608(spriteId);
        // The lookup answers a missing id with the missing sprite; only the page itself counts.
        if (sprite == null || sprite.method_45851() == null || !spriteId.equals(sprite.method_45851().method_45816())) {
            return null;
        }
        return sprite;
    }

    // ── The NPC ─────────────────────────────────────────────────────────────────────────────

    private static void emitNpc(QuadEmitter emitter, FrozenNpcRenderData data) {
        // Block space: the feet stand at the block entity's offset, turned by its yaw and by the
        // data's pitch and roll, scaled, then Minecraft's player model base (mirrored x and y,
        // 15/16 size, 1.501 blocks down).
        Matrix4f root = new Matrix4f()
                .translate(data.offsetX(), data.offsetY(), data.offsetZ())
                .rotateY((float) Math.toRadians(data.yawDegrees()))
                .rotateX((float) Math.toRadians(data.rootPitchDegrees()))
                .rotateZ((float) Math.toRadians(data.rootRollDegrees()))
                .scale(data.rootScaleX(), data.rootScaleY(), data.rootScaleZ())
                .scale(-1.0F, -1.0F, 1.0F)
                .scale(0.9375F)
                .translate(0.0F, -1.501F, 0.0F);

        Pose pose = Pose.of(data);
        Set<String> hidden = data.hiddenParts();

        class_2960 skinId = data.skinId() != null ? data.skinId() : (data.slim() ? DEFAULT_SLIM_SKIN : DEFAULT_WIDE_SKIN);
        SkinAtlasManager.AtlasSlot skinSlot = SkinAtlasManager.isUploaded(skinId) ? SkinAtlasManager.peekSlot(skinId) : null;
        class_1058 skinPage = skinSlot != null ? pageSprite(skinSlot.spriteId()) : null;
        if (skinPage == null) {
            // Until the skin is in the atlas the block entity renderer draws the whole NPC, so
            // nothing of it goes into the mesh.
            return;
        }
        int alpha = Math.round(Math.max(0.0F, Math.min(1.0F, data.bodyAlpha())) * 255.0F);
        if (alpha > 0) {
            Texture skin = new Texture(skinPage, skinSlot.spriteLocalX(), skinSlot.spriteLocalY());
            int color = withAlpha(data.bodyTint(), alpha);
            boolean slim = data.slim();
            float armWidth = slim ? 3.0F : 4.0F;
            emitPart(emitter, root, pose.head, skin, color, hidden, "head", -4, -8, -4, 8, 8, 8, 0, 0, 0.0F, false);
            emitPart(emitter, root, pose.head, skin, color, hidden, "hat", -4, -8, -4, 8, 8, 8, 32, 0, 0.5F, false);
            emitPart(emitter, root, pose.body, skin, color, hidden, "body", -4, 0, -2, 8, 12, 4, 16, 16, 0.0F, false);
            emitPart(emitter, root, pose.body, skin, color, hidden, "body_layer", -4, 0, -2, 8, 12, 4, 16, 32, 0.25F, false);
            emitPart(emitter, root, pose.armR, skin, color, hidden, "arm_r", slim ? -2 : -3, -2, -2, armWidth, 12, 4, 40, 16, 0.0F, false);
            emitPart(emitter, root, pose.armR, skin, color, hidden, "arm_r_layer", slim ? -2 : -3, -2, -2, armWidth, 12, 4, 40, 32, 0.25F, false);
            emitPart(emitter, root, pose.armL, skin, color, hidden, "arm_l", -1, -2, -2, armWidth, 12, 4, 32, 48, 0.0F, false);
            emitPart(emitter, root, pose.armL, skin, color, hidden, "arm_l_layer", -1, -2, -2, armWidth, 12, 4, 48, 48, 0.25F, false);
            emitPart(emitter, root, pose.legR, skin, color, hidden, "leg_r", -2, 0, -2, 4, 12, 4, 0, 16, 0.0F, false);
            emitPart(emitter, root, pose.legR, skin, color, hidden, "leg_r_layer", -2, 0, -2, 4, 12, 4, 0, 32, 0.25F, false);
            emitPart(emitter, root, pose.legL, skin, color, hidden, "leg_l", -2, 0, -2, 4, 12, 4, 16, 48, 0.0F, false);
            emitPart(emitter, root, pose.legL, skin, color, hidden, "leg_l_layer", -2, 0, -2, 4, 12, 4, 0, 48, 0.25F, false);
        }

        emitArmor(emitter, root, pose, data);
        emitHeldItem(emitter, root, pose.armR, data.slim(), false, data.rightHandHasItem(), data.rightHandStack(),
                data.rightHandStateIndex(), data.rightHandTransform(), data.mainhandTint());
        emitHeldItem(emitter, root, pose.armL, data.slim(), true, data.leftHandHasItem(), data.leftHandStack(),
                data.leftHandStateIndex(), data.leftHandTransform(), data.offhandTint());
    }

    /**
     * Armor as Minecraft's armor models draw it: helmet, chestplate and boots 1.0 out from the
     * body, leggings 0.5, with the left side mirrored, from 64x32 armor textures.
     */
    private static void emitArmor(QuadEmitter emitter, Matrix4f root, Pose pose, FrozenNpcRenderData data) {
        Texture helmet = armorTexture(data.helmetTextureId());
        if (helmet != null) {
            int color = opaque(data.helmetTint());
            emitPart(emitter, root, pose.head, helmet, color, Set.of(), "", -4, -8, -4, 8, 8, 8, 0, 0, ARMOR_OUTER_DILATION, false);
        }
        Texture chest = armorTexture(data.chestplateTextureId());
        if (chest != null) {
            int color = opaque(data.chestplateTint());
            emitPart(emitter, root, pose.body, chest, color, Set.of(), "", -4, 0, -2, 8, 12, 4, 16, 16, ARMOR_OUTER_DILATION, false);
            emitPart(emitter, root, pose.armR, chest, color, Set.of(), "", -3, -2, -2, 4, 12, 4, 40, 16, ARMOR_OUTER_DILATION, false);
            emitPart(emitter, root, pose.armL, chest, color, Set.of(), "", -1, -2, -2, 4, 12, 4, 40, 16, ARMOR_OUTER_DILATION, true);
        }
        Texture legs = armorTexture(data.leggingsTextureId());
        if (legs != null) {
            int color = opaque(data.leggingsTint());
            emitPart(emitter, root, pose.body, legs, color, Set.of(), "", -4, 0, -2, 8, 12, 4, 16, 16, ARMOR_INNER_DILATION, false);
            emitPart(emitter, root, pose.legR, legs, color, Set.of(), "", -2, 0, -2, 4, 12, 4, 0, 16, ARMOR_INNER_DILATION, false);
            emitPart(emitter, root, pose.legL, legs, color, Set.of(), "", -2, 0, -2, 4, 12, 4, 0, 16, ARMOR_INNER_DILATION, true);
        }
        Texture boots = armorTexture(data.bootsTextureId());
        if (boots != null) {
            int color = opaque(data.bootsTint());
            emitPart(emitter, root, pose.legR, boots, color, Set.of(), "", -2, 0, -2, 4, 12, 4, 0, 16, ARMOR_OUTER_DILATION, false);
            emitPart(emitter, root, pose.legL, boots, color, Set.of(), "", -2, 0, -2, 4, 12, 4, 0, 16, ARMOR_OUTER_DILATION, true);
        }
    }

    private static Texture armorTexture(class_2960 textureId) {
        if (textureId == null) {
            return null;
        }
        ArmorAtlasManager.AtlasSlot slot = ArmorAtlasManager.getOrAssignSlot(textureId);
        class_1058 page = slot != null ? pageSprite(slot.spriteId()) : null;
        return page != null ? new Texture(page, slot.spriteLocalX(), slot.spriteLocalY()) : null;
    }

    /**
     * A held item in the hand's place, as Minecraft's held item layer puts it: from the arm, turned
     * -90 degrees about x and 180 about y, one pixel out to the hand's side, 2 down and 10 forward;
     * then the slot's own editor transform.
     */
    private static void emitHeldItem(QuadEmitter emitter, Matrix4f root, PartPose arm, boolean slim, boolean left,
            boolean hasItem, class_1799 stack, int stateIndex, TransformF slotTransform, int tint) {
        if (!hasItem || stack == null || stack.method_7960()) {
            return;
        }
        Matrix4f hand = arm.apply(new Matrix4f(root));
        if (slim) {
            hand.translate((left ? -0.5F : 0.5F) / 16.0F, 0.0F, 0.0F);
        }
        hand.rotateX((float) Math.toRadians(-90.0F))
                .rotateY((float) Math.toRadians(180.0F))
                .translate((left ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
        if (slotTransform != null && !slotTransform.equals(TransformF.DEFAULT)) {
            hand.translate(slotTransform.pos().x() / 16.0F, slotTransform.pos().y() / 16.0F, slotTransform.pos().z() / 16.0F)
                    .rotateZYX((float) Math.toRadians(slotTransform.rot().z()),
                            (float) Math.toRadians(slotTransform.rot().y()),
                            (float) Math.toRadians(slotTransform.rot().x()))
                    .scale(slotTransform.scale().x(), slotTransform.scale().y(), slotTransform.scale().z());
        }
        HeldItemQuadEmitter.emit(emitter, stack,
                left ? class_811.field_4323 : class_811.field_4320,
                stateIndex,
                left ? class_1268.field_5810 : class_1268.field_5808,
                hand, tint);
    }

    // ── Cuboids ─────────────────────────────────────────────────────────────────────────────

    /**
     * One box of a part in Minecraft's box-uv layout: origin and size in model pixels, grown by
     * dilation on every side, u/v its texture corner, mirror for the left-side armor pieces.
     * Parts named in hidden are skipped.
     */
    private static void emitPart(QuadEmitter emitter, Matrix4f root, PartPose part, Texture texture, int color,
            Set<String> hidden, String partId, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
            int u, int v, float dilation, boolean mirror) {
        if (!partId.isEmpty() && hidden != null && hidden.contains(partId)) {
            return;
        }
        Matrix4f matrix = part.apply(new Matrix4f(root));
        Matrix3f normalMatrix = matrix.normal(new Matrix3f());
        float x0 = x - dilation;
        float y0 = y - dilation;
        float z0 = z - dilation;
        float x1 = x + sizeX + dilation;
        float y1 = y + sizeY + dilation;
        float z1 = z + sizeZ + dilation;
        if (mirror) {
            float swap = x0;
            x0 = x1;
            x1 = swap;
        }
        float[] a0n = {x0, y0, z0};
        float[] a1n = {x1, y0, z0};
        float[] b1n = {x1, y1, z0};
        float[] b0n = {x0, y1, z0};
        float[] a0s = {x0, y0, z1};
        float[] a1s = {x1, y0, z1};
        float[] b1s = {x1, y1, z1};
        float[] b0s = {x0, y1, z1};
        float u0 = u;
        float u1 = u + sizeZ;
        float u2 = u + sizeZ + sizeX;
        float u3 = u + sizeZ + sizeX + sizeX;
        float u4 = u + sizeZ + sizeX + sizeZ;
        float u5 = u + sizeZ + sizeX + sizeZ + sizeX;
        float v0 = v;
        float v1 = v + sizeZ;
        float v2 = v + sizeZ + sizeY;
        class_11515 layer = ((color >>> 24) & 0xFF) < 255 ? class_11515.field_60926 : null;
        QuadTarget target = new QuadTarget(emitter, matrix, normalMatrix, texture, color, layer, mirror);
        target.quad(0.0F, -1.0F, 0.0F, a1s, a0s, a0n, a1n, u1, v0, u2, v1);
        target.quad(0.0F, 1.0F, 0.0F, b1n, b0n, b0s, b1s, u2, v1, u3, v0);
        target.quad(-1.0F, 0.0F, 0.0F, a0n, a0s, b0s, b0n, u0, v1, u1, v2);
        target.quad(0.0F, 0.0F, -1.0F, a1n, a0n, b0n, b1n, u1, v1, u2, v2);
        target.quad(1.0F, 0.0F, 0.0F, a1s, a1n, b1n, b1s, u2, v1, u4, v2);
        target.quad(0.0F, 0.0F, 1.0F, a0s, a1s, b1s, b0s, u4, v1, u5, v2);
    }

    private static int withAlpha(int tint, int alpha) {
        int rgb = tint == -1 ? 0xFFFFFF : tint & 0xFFFFFF;
        return (alpha << 24) | rgb;
    }

    private static int opaque(int tint) {
        return withAlpha(tint, 255);
    }

    /**
     * A texture at a corner of its atlas page, in page pixels.
     */
    private record Texture(class_1058 page, int pageX, int pageY) {
        float u(float texelU) {
            return (this.pageX + texelU) / PAGE_SIZE;
        }

        float v(float texelV) {
            return (this.pageY + texelV) / PAGE_SIZE;
        }
    }

    private record QuadTarget(QuadEmitter emitter, Matrix4f matrix, Matrix3f normalMatrix, Texture texture, int color,
            class_11515 layer, boolean mirror) {
        /**
         * Corners in box-uv order: the first gets (uB, vA), the second (uA, vA), the third
         * (uA, vB), the fourth (uB, vB); a mirrored box reverses them and flips the normal's x.
         */
        void quad(float nx, float ny, float nz, float[] c0, float[] c1, float[] c2, float[] c3,
                float uA, float vA, float uB, float vB) {
            float[][] corners = {c0, c1, c2, c3};
            float[][] uvs = {{uB, vA}, {uA, vA}, {uA, vB}, {uB, vB}};
            Vector3f normal = this.normalMatrix.transform(new Vector3f(this.mirror ? -nx : nx, ny, nz));
            if (normal.lengthSquared() > 0.0F) {
                normal.normalize();
            }
            Vector3f pos = new Vector3f();
            for (int i = 0; i < 4; i++) {
                int index = this.mirror ? 3 - i : i;
                float[] corner = corners[index];
                this.matrix.transformPosition(corner[0] / 16.0F, corner[1] / 16.0F, corner[2] / 16.0F, pos);
                this.emitter.pos(i, pos.x(), pos.y(), pos.z())
                        .uv(i, this.texture.u(uvs[index][0]), this.texture.v(uvs[index][1]))
                        .color(i, this.color)
                        .normal(i, normal.x(), normal.y(), normal.z());
            }
            this.emitter.nominalFace(null)
                    .renderLayer(this.layer)
                    .spriteBake(this.texture.page(), BAKE_NORMALIZED)
                    .emit();
        }
    }

    // ── Pose ────────────────────────────────────────────────────────────────────────────────

    /**
     * A part's pivot (model pixels), angles (radians) and scale, as Minecraft's model part turns
     * its children: move to the pivot, rotate z, y, x, scale.
     */
    private record PartPose(float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll,
            float scaleX, float scaleY, float scaleZ) {
        Matrix4f apply(Matrix4f matrix) {
            return matrix.translate(this.pivotX / 16.0F, this.pivotY / 16.0F, this.pivotZ / 16.0F)
                    .rotateZYX(this.roll, this.yaw, this.pitch)
                    .scale(this.scaleX, this.scaleY, this.scaleZ);
        }

        /**
         * Adds an editor pose the way the pose reaches a live model part: position to the pivot,
         * degrees to the angles, scale multiplied.
         */
        static PartPose of(float pivotX, float pivotY, float pivotZ, float pitch, TransformF pose) {
            TransformF p = pose != null ? pose : TransformF.DEFAULT;
            return new PartPose(
                    pivotX + p.pos().x(), pivotY + p.pos().y(), pivotZ + p.pos().z(),
                    pitch + (float) Math.toRadians(p.rot().x()),
                    (float) Math.toRadians(p.rot().y()),
                    (float) Math.toRadians(p.rot().z()),
                    p.scale().x(), p.scale().y(), p.scale().z());
        }
    }

    /**
     * The six parts of Minecraft's player model, with the sneaking pose and the walk swing (from
     * the locomotion phase and amplitude) that the biped model gives them.
     */
    private record Pose(PartPose head, PartPose body, PartPose armR, PartPose armL, PartPose legR, PartPose legL) {
        static Pose of(FrozenNpcRenderData data) {
            boolean sneaking = data.sneaking();
            float phase = data.locomotionPhase() * 0.6662F;
            float amplitude = data.locomotionAmplitude();
            float legSwing = (float) Math.cos(phase) * 1.4F * amplitude;
            float armSwing = (float) Math.cos(phase) * amplitude;
            float headY = sneaking ? 4.2F : 0.0F;
            float bodyY = sneaking ? 3.2F : 0.0F;
            float armY = sneaking ? 5.2F : 2.0F;
            float legY = sneaking ? 12.2F : 12.0F;
            float legZ = sneaking ? 4.0F : 0.0F;
            float bodyPitch = sneaking ? 0.5F : 0.0F;
            float armPitch = sneaking ? 0.4F : 0.0F;
            return new Pose(
                    PartPose.of(0.0F, headY, 0.0F, 0.0F, data.headTransform()),
                    PartPose.of(0.0F, bodyY, 0.0F, bodyPitch, data.bodyTransform()),
                    PartPose.of(-5.0F, armY, 0.0F, armPitch - armSwing, data.armRTransform()),
                    PartPose.of(5.0F, armY, 0.0F, armPitch + armSwing, data.armLTransform()),
                    PartPose.of(-1.9F, legY, legZ, legSwing, data.legRTransform()),
                    PartPose.of(1.9F, legY, legZ, -legSwing, data.legLTransform()));
        }
    }
}
