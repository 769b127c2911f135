package com.ralrilio.client;

import com.ralrilio.NametagDefaults;
import com.ralrilio.client.custom.CustomModelTextures;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.compat.FlashbackCompat;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformF;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.equipment.EquipmentSlotIds;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_10017;
import net.minecraft.class_12249;
import net.minecraft.class_1304;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_897;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    /**
     * Per-thread flag, false by default. While it is true, shouldHideBody ignores the entity's
     * method_5767 result.
     */
    private static final ThreadLocal<Boolean> PERSISTENT_GLOW_MASK_RENDERING = ThreadLocal.withInitial(() -> false);

    /**
     * Alpha at or below 0, or bodyInvisibleKeepGear, hides the body. Without modifiers only the
     * alpha counts.
     */
    private static boolean shouldHideBody(RalriLioData data, float bodyAlpha, RalriLioEntity entity) {
        // Invisible entities stay hidden, except while the persistent glow mask is drawn
        if (!PERSISTENT_GLOW_MASK_RENDERING.get() && entity != null && entity.method_5767()) {
            return true;
        }
        if (data != null && data.visualModifiers() != null) {
            return data.visualModifiers().bodyInvisibleKeepGear() || bodyAlpha <= 0.0F;
        }
        return bodyAlpha <= 0.0F;
    }

    /**
     * Checks run in this order and the first failing one returns false. A non-null Flashback
     * override decides alone: a whitespace-only override hides the tag even when the effective
     * name is set. The effective name is tested with isEmpty, so a whitespace-only name still
     * shows.
     */
    private static boolean shouldRenderNametag(RalriLioData data, RalriLioEntity entity) {
        if (data == null) {
            return false;
        }
        // Only these model kinds get a nametag; any other kind returns false before Flashback or
        // the modifiers are consulted.
        if (!isPlayerModel(data) && !isCustomModel(data) && !isBlockModel(data) && !isStructureModel(data)
                && !isItemModel(data) && !isParticleModel(data) && !isImageModel(data)) {
            return false;
        }
        if (FlashbackCompat.isNametagHidden(entity)) {
            return false;
        }
        VisualModifiers modifiers = data.visualModifiers();
        if (modifiers == null || !modifiers.nametagVisible()) {
            return false;
        }
        String flashbackNameOverride = FlashbackCompat.getNameOverride(entity);
        if (flashbackNameOverride != null) {
            return !flashbackNameOverride.isBlank();
        }
        String nametag = NametagDefaults.getEffectiveName(data);
        return !nametag.isEmpty();
    }

    /**
     * Disabled tint or missing data gives 0. Otherwise the strength is clamped: 1.7 becomes 1.0,
     * -0.2 becomes 0.0.
     */
    private static float resolveHitTintStrength(RalriLioData data) {
        if (data == null || data.visualModifiers() == null) {
            return 0.0F;
        }
        if (!data.visualModifiers().hitTintEnabled()) {
            return 0.0F;
        }
        float strength = data.visualModifiers().hitTintStrength();
        // A non-finite strength means full tint rather than none.
        if (Float.isNaN(strength) || Float.isInfinite(strength)) {
            return 1.0F;
        }
        return class_3532.method_15363(strength, 0.0F, 1.0F);
    }

    private class_1921 resolveRenderLayer(class_2960 texture, float bodyAlpha, class_591 model) {
        // The 0.999 threshold is shared with applyVisualModifiers and
        // resolveCustomModelRenderLayer; keep them in step so the layer and the alpha-wrapped
        // consumer agree. Alpha 0.9995 counts as opaque.
        if (bodyAlpha < 0.999F) {
            return class_12249.method_76000(texture);
        }
        return model.method_23500(texture);
    }

    /**
     * Null data or states give frame 0, and negative frames clamp to 0.
     */
    private static int resolveCustomTextureAnimationFrame(RalriLioData data) {
        AnimationStates states = data != null ? data.animationStates() : null;
        return states != null ? Math.max(0, states.textureAnimationFrame()) : 0;
    }

    /**
     * A NaN alpha fails the < test and takes the method_75969 path, as it takes the opaque branch
     * in resolveRenderLayer and applyVisualModifiers. Emissive, alpha below 0.999 or a translucent
     * texture all give method_76000.
     */
    private static class_1921 resolveCustomModelRenderLayer(class_2960 texture, float tintedBodyAlpha, boolean emissive) {
        if (!emissive && !(tintedBodyAlpha < 0.999F)
                && CustomModelTextures.getAlphaMode(texture) != CustomModelTextures.AlphaMode.TRANSLUCENT) {
            return class_12249.method_75969(texture, false);
        }
        return class_12249.method_76000(texture);
    }

    /**
     * Only hides; with hideBody false the current visibility is left untouched, including parts
     * hidden elsewhere.
     */
    private void applyBodyVisibilityModifiers(class_591 model, boolean hideBody) {
        if (!hideBody) {
            return;
        }
        setPartVisible(model.field_3398, false);
        setPartVisible(model.field_3394, false);
        setPartVisible(model.field_3391, false);
        setPartVisible(model.field_3483, false);
        setPartVisible(model.field_27433, false);
        setPartVisible(model.field_3484, false);
        setPartVisible(model.field_3401, false);
        setPartVisible(model.field_3486, false);
        setPartVisible(model.field_3397, false);
        setPartVisible(model.field_3482, false);
        setPartVisible(model.field_3392, false);
        setPartVisible(model.field_3479, false);
    }

    /**
     * Goes through resolveHiddenParts, so the editor selection, saved modifiers and Flashback all
     * apply.
     */
    private void applyEditorVisibilityOverrides(class_591 model, RalriLioEntity entity) {
        if (entity == null) {
            return;
        }
        applyVisibilityOverrides(model, resolveHiddenParts(entity.getData(), entity));
    }

    /**
     * Only while the editor screen is open, and reads the editor selection alone; saved modifiers
     * and Flashback are not consulted, unlike the entity overload.
     */
    private void applyEditorVisibilityOverrides(class_591 model, UUID npcId) {
        if (npcId == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || !(client.field_1755 instanceof RalriLioEditorScreen)) {
            return;
        }
        Set<String> hidden = RalriLioEditorState.getEditorHiddenParts(npcId);
        if (hidden.isEmpty()) {
            return;
        }
        if (hidden.contains("head")) {
            setPartVisible(model.field_3398, false);
        }
        if (hidden.contains("hat")) {
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("body")) {
            setPartVisible(model.field_3391, false);
        }
        if (hidden.contains("body_layer")) {
            setPartVisible(model.field_3483, false);
        }
        if (hidden.contains("arm_l")) {
            setPartVisible(model.field_27433, false);
        }
        if (hidden.contains("arm_l_layer")) {
            setPartVisible(model.field_3484, false);
        }
        if (hidden.contains("arm_r")) {
            setPartVisible(model.field_3401, false);
        }
        if (hidden.contains("arm_r_layer")) {
            setPartVisible(model.field_3486, false);
        }
        if (hidden.contains("leg_l")) {
            setPartVisible(model.field_3397, false);
        }
        if (hidden.contains("leg_l_layer")) {
            setPartVisible(model.field_3482, false);
        }
        if (hidden.contains("leg_r")) {
            setPartVisible(model.field_3392, false);
        }
        if (hidden.contains("leg_r_layer")) {
            setPartVisible(model.field_3479, false);
        }
    }

    /**
     * Only turns parts off; null model, null or empty set leaves everything as it is.
     */
    private static void applyVisibilityOverrides(class_591 model, Set<String> hidden) {
        if (model == null || hidden == null || hidden.isEmpty()) {
            return;
        }
        if (hidden.contains("head")) {
            setPartVisible(model.field_3398, false);
        }
        if (hidden.contains("hat")) {
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("body")) {
            setPartVisible(model.field_3391, false);
        }
        if (hidden.contains("body_layer")) {
            setPartVisible(model.field_3483, false);
        }
        if (hidden.contains("arm_l")) {
            setPartVisible(model.field_27433, false);
        }
        if (hidden.contains("arm_l_layer")) {
            setPartVisible(model.field_3484, false);
        }
        if (hidden.contains("arm_r")) {
            setPartVisible(model.field_3401, false);
        }
        if (hidden.contains("arm_r_layer")) {
            setPartVisible(model.field_3486, false);
        }
        if (hidden.contains("leg_l")) {
            setPartVisible(model.field_3397, false);
        }
        if (hidden.contains("leg_l_layer")) {
            setPartVisible(model.field_3482, false);
        }
        if (hidden.contains("leg_r")) {
            setPartVisible(model.field_3392, false);
        }
        if (hidden.contains("leg_r_layer")) {
            setPartVisible(model.field_3479, false);
        }
    }

    /**
     * Only runs while the editor screen is open. The armor model has no layer parts, so each
     * "_layer" id hides its base part, and "head" also hides field_3394. Parts are only turned
     * off, never on.
     */
    private static void applyArmorEditorVisibilityOverrides(class_572<?> model, UUID npcId) {
        if (npcId == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || !(client.field_1755 instanceof RalriLioEditorScreen)) {
            return;
        }
        Set<String> hidden = RalriLioEditorState.getEditorHiddenParts(npcId);
        if (hidden.isEmpty()) {
            return;
        }
        if (hidden.contains("head")) {
            setPartVisible(model.field_3398, false);
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("hat")) {
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("body") || hidden.contains("body_layer")) {
            setPartVisible(model.field_3391, false);
        }
        if (hidden.contains("arm_l") || hidden.contains("arm_l_layer")) {
            setPartVisible(model.field_27433, false);
        }
        if (hidden.contains("arm_r") || hidden.contains("arm_r_layer")) {
            setPartVisible(model.field_3401, false);
        }
        if (hidden.contains("leg_l") || hidden.contains("leg_l_layer")) {
            setPartVisible(model.field_3397, false);
        }
        if (hidden.contains("leg_r") || hidden.contains("leg_r_layer")) {
            setPartVisible(model.field_3392, false);
        }
    }

    /**
     * Same mapping as applyArmorEditorVisibilityOverrides but from a given set; null or empty
     * leaves the model unchanged.
     */
    private static void applyArmorVisibilityOverrides(class_572<?> model, Set<String> hidden) {
        if (model == null || hidden == null || hidden.isEmpty()) {
            return;
        }
        if (hidden.contains("head")) {
            setPartVisible(model.field_3398, false);
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("hat")) {
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("body") || hidden.contains("body_layer")) {
            setPartVisible(model.field_3391, false);
        }
        if (hidden.contains("arm_l") || hidden.contains("arm_l_layer")) {
            setPartVisible(model.field_27433, false);
        }
        if (hidden.contains("arm_r") || hidden.contains("arm_r_layer")) {
            setPartVisible(model.field_3401, false);
        }
        if (hidden.contains("leg_l") || hidden.contains("leg_l_layer")) {
            setPartVisible(model.field_3397, false);
        }
        if (hidden.contains("leg_r") || hidden.contains("leg_r_layer")) {
            setPartVisible(model.field_3392, false);
        }
    }

    private static Set<String> resolveMobHiddenParts(RalriLioEntity entity) {
        return entity != null ? resolveHiddenParts(entity.getData(), entity) : Set.of();
    }

    private static Set<String> resolveEditorHiddenParts(RalriLioEntity entity) {
        if (entity == null) {
            return Set.of();
        }
        return resolveHiddenParts(entity.getData(), entity);
    }

    /**
     * Unlike resolveArmorHiddenParts, this passes the base set through
     * FlashbackCompat.applyHiddenModelParts, so armor never sees the Flashback adjustment.
     */
    private static Set<String> resolveHiddenParts(RalriLioData data, RalriLioEntity entity) {
        return FlashbackCompat.applyHiddenModelParts(resolveBaseHiddenParts(data, entity), entity);
    }

    private static Set<String> resolveArmorHiddenParts(RalriLioData data, RalriLioEntity entity) {
        return resolveBaseHiddenParts(data, entity);
    }

    /**
     * The editor selection is returned as is, while saved parts go through Set.copyOf into an
     * immutable snapshot, which throws on a null element. A null, empty or absent saved set gives
     * an empty set.
     */
    private static Set<String> resolveBaseHiddenParts(RalriLioData data, RalriLioEntity entity) {
        UUID npcId = entity != null ? entity.method_5667() : null;
        class_310 client = class_310.method_1551();
        // While the editor is open, its own hidden-part selection wins over the saved modifiers
        if (npcId != null && client != null && client.field_1755 instanceof RalriLioEditorScreen && RalriLioEditorState.hasEditorHiddenParts(npcId)) {
            return RalriLioEditorState.getEditorHiddenParts(npcId);
        }
        VisualModifiers modifiers = data != null ? data.visualModifiers() : null;
        if (modifiers == null || modifiers.hiddenParts() == null || modifiers.hiddenParts().isEmpty()) {
            return Set.of();
        }
        return Set.copyOf(modifiers.hiddenParts());
    }

    /**
     * Either "cloak" or "cape" hides it, and the Flashback adjustment counts.
     */
    private static boolean isCloakHidden(RalriLioData data, RalriLioEntity entity) {
        Set<String> hidden = resolveHiddenParts(data, entity);
        return hidden.contains("cloak") || hidden.contains("cape");
    }

    /**
     * All seven parts are turned off first, then only those of the slot are turned back on. Any
     * other slot hands off to resetBipedVisibility.
     */
    private static void applyArmorSlotVisibility(class_572<?> model, class_1304 slot) {
        if (model == null || slot == null) {
            return;
        }
        setPartVisible(model.field_3398, false);
        setPartVisible(model.field_3394, false);
        setPartVisible(model.field_3391, false);
        setPartVisible(model.field_27433, false);
        setPartVisible(model.field_3401, false);
        setPartVisible(model.field_3397, false);
        setPartVisible(model.field_3392, false);
        switch (slot) {
            case field_6169 -> {
                setPartVisible(model.field_3398, true);
                setPartVisible(model.field_3394, true);
            }
            case field_6174 -> {
                setPartVisible(model.field_3391, true);
                setPartVisible(model.field_27433, true);
                setPartVisible(model.field_3401, true);
            }
            case field_6172 -> {
                setPartVisible(model.field_3391, true);
                setPartVisible(model.field_3397, true);
                setPartVisible(model.field_3392, true);
            }
            case field_6166 -> {
                setPartVisible(model.field_3397, true);
                setPartVisible(model.field_3392, true);
            }
            default -> resetBipedVisibility(model);
        }
    }

    /**
     * The same transform is applied as a delta to every part of the slot. A null transform or one
     * equal to DEFAULT changes nothing.
     */
    private static void applyArmorSlotPartTransform(class_572<?> model, class_1304 slot, TransformF transform) {
        if (model == null || slot == null || transform == null || TransformF.DEFAULT.equals(transform)) {
            return;
        }
        switch (slot) {
            case field_6169 -> {
                applyTransformDelta(model.field_3398, transform);
                applyTransformDelta(model.field_3394, transform);
            }
            case field_6174 -> {
                applyTransformDelta(model.field_3391, transform);
                applyTransformDelta(model.field_27433, transform);
                applyTransformDelta(model.field_3401, transform);
            }
            case field_6172 -> {
                applyTransformDelta(model.field_3391, transform);
                applyTransformDelta(model.field_3397, transform);
                applyTransformDelta(model.field_3392, transform);
            }
            case field_6166 -> {
                applyTransformDelta(model.field_3397, transform);
                applyTransformDelta(model.field_3392, transform);
            }
            default -> {
            }
        }
    }

    /**
     * The slot transform goes first, then per-part deltas stack on it. field_6172 and field_6166
     * share the leg keys; field_6172 moves field_3391 by the slot transform but takes no "body"
     * part delta.
     */
    private static void applyArmorSlotEditorTransforms(class_572<?> model, class_1304 slot, EquipmentSlotData equipmentData) {
        if (model == null || slot == null || equipmentData == null) {
            return;
        }
        applyArmorSlotPartTransform(model, slot, equipmentData.transform());
        switch (slot) {
            case field_6174 -> {
                applyTransformDelta(model.field_3391, equipmentData.partTransform("body"));
                applyTransformDelta(model.field_27433, equipmentData.partTransform("arm_l"));
                applyTransformDelta(model.field_3401, equipmentData.partTransform("arm_r"));
            }
            case field_6172, field_6166 -> {
                applyTransformDelta(model.field_3397, equipmentData.partTransform("leg_l"));
                applyTransformDelta(model.field_3392, equipmentData.partTransform("leg_r"));
            }
            default -> {
            }
        }
    }

    /**
     * Near-opaque alpha returns the consumer unchanged, with no wrapper.
     */
    private static class_4588 applyVisualModifiers(class_4588 consumer, float bodyAlpha) {
        boolean needsAlpha = bodyAlpha < 0.999F;
        if (!needsAlpha) {
            return consumer;
        }
        return new ModulatedVertexConsumer(consumer, bodyAlpha);
    }

    /**
     * Always wraps, even at full alpha.
     */
    private static class_4588 applySchematicVisualModifiers(class_4588 consumer, float alpha, int overlayUv) {
        return new SchematicVertexConsumer(consumer, alpha, overlayUv);
    }

    /**
     * A null part is ignored; otherwise field_3665 is set and field_38456 cleared.
     */
    private static void setPartVisible(class_630 part) {
        if (part == null) {
            return;
        }
        part.field_3665 = true;
        part.field_38456 = false;
    }

    /**
     * Every part's visibility is read into locals before any part is written, so the mask only
     * narrows what is already shown. A part hidden earlier stays hidden even when the target
     * selects it.
     */
    private void applyMaskVisibility(class_591 model, boolean drawFull, String targetId) {
        boolean headVisible = isPartVisible(model.field_3398);
        boolean hatVisible = isPartVisible(model.field_3394);
        boolean bodyVisible = isPartVisible(model.field_3391);
        boolean jacketVisible = isPartVisible(model.field_3483);
        boolean leftArmVisible = isPartVisible(model.field_27433);
        boolean leftSleeveVisible = isPartVisible(model.field_3484);
        boolean rightArmVisible = isPartVisible(model.field_3401);
        boolean rightSleeveVisible = isPartVisible(model.field_3486);
        boolean leftLegVisible = isPartVisible(model.field_3397);
        boolean leftPantsVisible = isPartVisible(model.field_3482);
        boolean rightLegVisible = isPartVisible(model.field_3392);
        boolean rightPantsVisible = isPartVisible(model.field_3479);
        // "mainhand" and "offhand" select no body part, so such a mask shows none of the model.
        // Any other unmatched id, including null or blank, masks the whole body. "legs" turns on
        // body and both legs at once.
        boolean equipmentTarget = isId(targetId, "mainhand", "offhand");
        boolean head = drawFull || isId(targetId, "head");
        boolean body = drawFull || isId(targetId, "body", "torso", "chest", "legs");
        boolean leftArm = drawFull || isId(targetId, "arm_l", "armL", "left_arm", "leftArm", "elbow_l", "palm_l", "palmL", "hand_l", "handL");
        boolean rightArm = drawFull || isId(targetId, "arm_r", "armR", "right_arm", "rightArm", "elbow_r", "palm_r", "palmR", "hand_r", "handR");
        boolean leftLeg = drawFull || isId(targetId, "leg_l", "legL", "left_leg", "leftLeg", "knee_l", "ankle_l", "foot_l", "footL", "legs", "feet");
        boolean rightLeg = drawFull || isId(targetId, "leg_r", "legR", "right_leg", "rightLeg", "knee_r", "ankle_r", "foot_r", "footR", "legs", "feet");
        // Unknown non-equipment targets fall back to masking the whole body
        if (!drawFull && !equipmentTarget && !head && !body && !leftArm && !rightArm && !leftLeg && !rightLeg) {
            head = true;
            body = true;
            leftArm = true;
            rightArm = true;
            leftLeg = true;
            rightLeg = true;
        }
        setPartVisible(model.field_3398, head && headVisible);
        setPartVisible(model.field_3394, head && hatVisible);
        setPartVisible(model.field_3391, body && bodyVisible);
        setPartVisible(model.field_3483, body && jacketVisible);
        setPartVisible(model.field_27433, leftArm && leftArmVisible);
        setPartVisible(model.field_3484, leftArm && leftSleeveVisible);
        setPartVisible(model.field_3401, rightArm && rightArmVisible);
        setPartVisible(model.field_3486, rightArm && rightSleeveVisible);
        setPartVisible(model.field_3397, leftLeg && leftLegVisible);
        setPartVisible(model.field_3482, leftLeg && leftPantsVisible);
        setPartVisible(model.field_3392, rightLeg && rightLegVisible);
        setPartVisible(model.field_3479, rightLeg && rightPantsVisible);
    }

    private static void applyArmorMaskVisibility(class_572<?> model, boolean drawFull, String targetId) {
        // A blank translation keeps the original target id; otherwise the armor-piece id replaces
        // it for all matching below.
        String armorPieceTarget = EquipmentSlotIds.transformTargetPartId(targetId);
        if (!armorPieceTarget.isBlank()) {
            targetId = armorPieceTarget;
        }
        boolean headVisible = isPartVisible(model.field_3398);
        boolean hatVisible = isPartVisible(model.field_3394);
        boolean bodyVisible = isPartVisible(model.field_3391);
        boolean leftArmVisible = isPartVisible(model.field_27433);
        boolean rightArmVisible = isPartVisible(model.field_3401);
        boolean leftLegVisible = isPartVisible(model.field_3397);
        boolean rightLegVisible = isPartVisible(model.field_3392);
        boolean equipmentTarget = isId(targetId, "mainhand", "offhand");
        boolean head = drawFull || isId(targetId, "head");
        boolean body = drawFull || isId(targetId, "body", "torso", "chest", "legs");
        boolean leftArm = drawFull || isId(targetId, "arm_l", "armL", "left_arm", "leftArm", "elbow_l", "palm_l", "palmL", "hand_l", "handL");
        boolean rightArm = drawFull || isId(targetId, "arm_r", "armR", "right_arm", "rightArm", "elbow_r", "palm_r", "palmR", "hand_r", "handR");
        boolean leftLeg = drawFull || isId(targetId, "leg_l", "legL", "left_leg", "leftLeg", "knee_l", "ankle_l", "foot_l", "footL", "legs", "feet");
        boolean rightLeg = drawFull || isId(targetId, "leg_r", "legR", "right_leg", "rightLeg", "knee_r", "ankle_r", "foot_r", "footR", "legs", "feet");
        if (!drawFull && !equipmentTarget && !head && !body && !leftArm && !rightArm && !leftLeg && !rightLeg) {
            head = true;
            body = true;
            leftArm = true;
            rightArm = true;
            leftLeg = true;
            rightLeg = true;
        }
        setPartVisible(model.field_3398, head && headVisible);
        setPartVisible(model.field_3394, head && hatVisible);
        setPartVisible(model.field_3391, body && bodyVisible);
        setPartVisible(model.field_27433, leftArm && leftArmVisible);
        setPartVisible(model.field_3401, rightArm && rightArmVisible);
        setPartVisible(model.field_3397, leftLeg && leftLegVisible);
        setPartVisible(model.field_3392, rightLeg && rightLegVisible);
    }

    /**
     * field_38456 is always set to the opposite of field_3665, the pair isPartVisible requires.
     */
    private static void setPartVisible(class_630 part, boolean visible) {
        if (part == null) {
            return;
        }
        part.field_3665 = visible;
        part.field_38456 = !visible;
    }

    /**
     * A null part counts as not visible, so a mask never turns it on.
     */
    private static boolean isPartVisible(class_630 part) {
        if (part == null) {
            return false;
        }
        return part.field_3665 && !part.field_38456;
    }

    /**
     * Matching ignores case: "ArmL" matches "armL". Null or blank never matches.
     */
    private static boolean isId(String value, String... candidates) {
        if (value == null || value.isBlank()) {
            return false;
        }
        for (String candidate : candidates) {
            if (candidate.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hand names come before arm names in each list. An unknown slot gives an empty list; a null
     * registry or slot gives null.
     */
    private static String resolveMobEquipmentAnchorForMask(MobModelPartRegistry registry, String slotId) {
        if (registry == null || slotId == null) {
            return null;
        }
        String[] anchorNames = switch (slotId) {
            case "mainhand" -> new String[]{
                "right_hand", "hand_right", "hand_r", "palm_r", "claw_r",
                "rightArm/hand", "right_arm/hand", "arm_r/hand",
                "right_arm", "arm_right", "arm_r", "rightArm"
            };
            case "offhand" -> new String[]{
                "left_hand", "hand_left", "hand_l", "palm_l", "claw_l",
                "leftArm/hand", "left_arm/hand", "arm_l/hand",
                "left_arm", "arm_left", "arm_l", "leftArm"
            };
            default -> new String[0];
        };
        return findMobRegistryPartId(registry, anchorNames);
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN until assigned; every comparison with NaN is false, so test it with Float.isNaN.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

}
