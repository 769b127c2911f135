/*
 * Builds detached RalriLioEntity instances for the editor's preview scene from a variant, a single
 * skin or a single cape. buildVariantPreview starts from the source data (or DEFAULT), switches to
 * the referenced preset's data when that loads, and then applyVariantSlots overwrites each section
 * with the variant's pinned value or first pooled value. The skin and cloak builders each change
 * one part of DEFAULT. Every path ends in neutralizeRotation and makeEntity, so previews face
 * forward at their stored position and scale. Each builder returns null unless the client's
 * field_1687 world is present, and it supplies both the registry lookup and the world.
 */
package com.ralrilio.client.editor.complex;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.FileBackedAssetIds;
import com.ralrilio.client.MojangSkinResolver;
import com.ralrilio.client.NpcSkinStorage;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.CapeData;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.SkinData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.RalriLioEntity;

import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7225;

/**
 * 预览构建逻辑.
 * 把变体槽位组合为独立实体实例, 用于编辑器场景预览.
 * <p>所有方法 package-private, 不对外暴露.
 */
final class VariantPreviewBuilder {

    private VariantPreviewBuilder() {}

    // =========================================================================
    //  视图构建入口
    // =========================================================================

    /** 从来源数据 + 变体 + 来源预设构建独立预览实例. */
    static RalriLioEntity buildVariantPreview(class_310 client, Variant v,
            RalriLioData sourceData) {
        if (client == null || client.field_1687 == null || v == null) return null;
        // The registry lookup is needed by RalriLioData.fromNbt and EquipmentData.fromNbt.
        class_7225.class_7874 ra = client.field_1687.method_30349();
        RalriLioData base = (sourceData != null) ? sourceData : RalriLioData.DEFAULT;
        // 如果有预设来源, 先解析预设数据作为基底, 再用变体的固定槽覆盖
        if (v.presetName() != null) {
            class_2487 presetNbt = VariantPresetResolver.loadSingleNpcPresetNbt(client, v.presetName());
            if (presetNbt != null) base = RalriLioData.fromNbt(presetNbt, ra);
        }
        // 用变体的固定槽覆盖
        RalriLioData composed = applyVariantSlots(client, base, v, ra);
        // Pinned or pooled variant slots still win over the preset base, because they are applied
        // after it.
        return makeEntity(client.field_1687, neutralizeRotation(composed));
    }

    /** 仅用换肤构建预览实例: 默认数据 + 指定 SkinData. */
    static RalriLioEntity buildSkinPreview(class_310 client, SkinData sd) {
        if (client == null || client.field_1687 == null || sd == null) return null;
        RalriLioData base = RalriLioData.DEFAULT;
        AppearanceData app = new AppearanceData(sd, base.appearance().cape());
        // 换肤后需要同步更新模型参数中的 player_model
        ModelData.PlayerModel pm = detectPlayerModel(client, sd);
        ModelData model = (pm != null) ? base.model().withPlayerModel(pm) : base.model();
        RalriLioData data = new RalriLioData(
                base.dataVersion(), base.transform(), model, app,
                base.pose(), base.equipment(), base.animationStates(), base.visualModifiers());
        return makeEntity(client.field_1687, neutralizeRotation(data));
    }

    /** 仅用披风构建预览实例: 默认数据 + 指定 CapeData. */
    static RalriLioEntity buildCloakPreview(class_310 client, CapeData cd) {
        if (client == null || client.field_1687 == null || cd == null) return null;
        RalriLioData base = RalriLioData.DEFAULT;
        // Only the cape changes, so the default skin and model stay and no player-model detection
        // is needed.
        AppearanceData app = new AppearanceData(base.appearance().skin(), cd);
        RalriLioData data = new RalriLioData(
                base.dataVersion(), base.transform(), base.model(), app,
                base.pose(), base.equipment(), base.animationStates(), base.visualModifiers());
        return makeEntity(client.field_1687, neutralizeRotation(data));
    }

    // =========================================================================
    //  变体槽位覆盖
    // =========================================================================

    /** 用变体的固定槽覆盖基底数据. */
    private static RalriLioData applyVariantSlots(class_310 client, RalriLioData base, Variant v,
            class_7225.class_7874 ra) {
        // Each null section falls back to its DEFAULT, so the later model.type(), app.cape() and
        // vm reads have an object to work on.
        if (base == null) base = RalriLioData.DEFAULT;
        ModelData model = base.model() != null ? base.model() : ModelData.DEFAULT;
        AppearanceData app = base.appearance() != null ? base.appearance() : AppearanceData.DEFAULT;
        PoseData pose = base.pose() != null ? base.pose() : PoseData.DEFAULT;
        EquipmentData equip = base.equipment() != null ? base.equipment() : EquipmentData.DEFAULT;
        AnimationStates anim = base.animationStates() != null ? base.animationStates() : AnimationStates.DEFAULT;
        VisualModifiers vm = base.visualModifiers() != null ? base.visualModifiers() : VisualModifiers.DEFAULT;

        class_2487 modelNbt = pinnedNbt(v.slot(Variant.Slot.MODEL));
        if (modelNbt != null) model = ModelData.fromNbt(modelNbt);
        class_2487 armorNbt = pinnedNbt(v.slot(Variant.Slot.ARMOR));
        if (armorNbt != null) equip = EquipmentData.fromNbt(armorNbt, ra);
        // The skin is applied after MODEL, so the detected player model lands on the final model.
        // Applying it first would let a pinned MODEL slot discard it.
        class_2487 skinNbt = pinnedNbt(v.slot(Variant.Slot.SKIN));
        if (skinNbt != null) {
            SkinData skin = SkinData.fromNbt(skinNbt);
            app = new AppearanceData(skin, app.cape());
            ModelData.PlayerModel pm = detectPlayerModel(client, skin);
            // The player model is set only on models whose type is "player"; other model types
            // keep their parameters.
            if (pm != null && "player".equals(model.type())) model = model.withPlayerModel(pm);
        }
        // The cloak is applied after the skin and reads app.skin() from the updated app, so the
        // new skin is kept.
        class_2487 cloakNbt = pinnedNbt(v.slot(Variant.Slot.CLOAK));
        if (cloakNbt != null) {
            app = new AppearanceData(app.skin(), CapeData.fromNbt(cloakNbt));
        }
        class_2487 poseNbt = pinnedNbt(v.slot(Variant.Slot.POSE));
        if (poseNbt != null) pose = PoseData.fromNbt(poseNbt);
        class_2487 animNbt = pinnedNbt(v.slot(Variant.Slot.ANIMATION));
        if (animNbt != null) anim = AnimationStates.fromNbt(animNbt);
        // Inherit slots give null here and leave the base section as it was.
        class_2487 nametagNbt = pinnedNbt(v.slot(Variant.Slot.NAMETAG));
        if (nametagNbt != null) {
            vm = applyNametag(vm, Variant.NametagEntry.fromNbt(nametagNbt));
        }
        // Tags are applied after the nametag because each helper rebuilds VisualModifiers from the
        // previous one, so both edits survive.
        if (v.tagsOverride()) {
            vm = applyTags(vm, v.tags());
        }

        // dataVersion and transform always come from the base; no variant slot touches them.
        return new RalriLioData(
                base.dataVersion(), base.transform(), model, app, pose, equip, anim, vm);
    }

    /** 提取槽位固定值的 NBT (Pool 取首个, 预览用). */
    private static class_2487 pinnedNbt(Variant.SlotValue sv) {
        // Inherit or an empty Pool gives null. A Pool always shows its first entry, so the preview
        // does not change between rebuilds.
        if (sv instanceof Variant.SlotValue.Pinned p) return p.value();
        if (sv instanceof Variant.SlotValue.Pool pl && !pl.entries().isEmpty()) return pl.entries().get(0);
        return null;
    }

    /** 将名牌条目覆盖到 VisualModifiers. */
    private static VisualModifiers applyNametag(VisualModifiers base, Variant.NametagEntry nametag) {
        if (base == null) base = VisualModifiers.DEFAULT;
        // A null nametag becomes an empty name with a null color and hidden visibility.
        if (nametag == null) nametag = new Variant.NametagEntry("", null, false);
        // The custom-name flag is true only for a non-blank name, so a name of "  " counts as not
        // custom. All other fields are copied from base.
        return new VisualModifiers(
                base.hitTintEnabled(), base.hitTintStrength(),
                base.bodyInvisibleKeepGear(), base.bodyAlpha(), base.renderShadow(),
                nametag.name(), nametag.color(), nametag.visible(),
                nametag.name() != null && !nametag.name().isBlank(),
                base.autoName(), base.gravityEnabled(), base.burning(),
                base.burnFrame(), base.glowing(), base.glowColor(),
                base.tags(), base.hiddenParts(), base.crowdMetadata());
    }

    /** 将标签列表覆盖到 VisualModifiers. */
    private static VisualModifiers applyTags(VisualModifiers base, List<String> tags) {
        if (base == null) base = VisualModifiers.DEFAULT;
        // Only the tags are replaced; the nametag fields, including the custom flag, are kept from
        // base.
        return new VisualModifiers(
                base.hitTintEnabled(), base.hitTintStrength(),
                base.bodyInvisibleKeepGear(), base.bodyAlpha(), base.renderShadow(),
                base.nametag(), base.nametagColor(), base.nametagVisible(),
                base.nametagIsCustom(),
                base.autoName(), base.gravityEnabled(), base.burning(),
                base.burnFrame(), base.glowing(), base.glowColor(),
                tags, base.hiddenParts(), base.crowdMetadata());
    }

    // =========================================================================
    //  工具方法
    // =========================================================================

    /**
     * 检测皮肤对应的 player_model.
     * 委托到 NpcSkinStorage.ensureTextureLoaded + detectPlayerModel.
     */
    private static ModelData.PlayerModel detectPlayerModel(class_310 client, SkinData skin) {
        // This uses the same lookup as the preset resolver, but asks
        // NpcSkinStorage.detectPlayerModel directly instead of checking texture metadata. The
        // username is consulted only when no file is set.
        if (client == null || skin == null) return null;
        String file = skin.file();
        if ((file == null || file.isBlank()) && skin.username() != null && !skin.username().isBlank()) {
            file = MojangSkinResolver.findStoredSkinFileForUsername(client, skin.username());
        }
        if (file == null || file.isBlank()) return null;

        class_2960 texture = parseSkinIdentifier(file);
        if (texture == null) return null;
        NpcSkinStorage.ensureTextureLoaded(client, texture);
        return NpcSkinStorage.detectPlayerModel(client, texture);
    }

    private static class_2960 parseSkinIdentifier(String value) {
        return FileBackedAssetIds.parseStoredIdentifier(value, "ralrilio");
    }

    /** 预览用中性朝向：位置与缩放不变，旋转归零. */
    private static RalriLioData neutralizeRotation(RalriLioData data) {
        if (data == null) data = RalriLioData.DEFAULT;
        TransformD transform = data.transform() != null ? data.transform() : TransformD.DEFAULT;
        // Rotation is set to Float3.ZERO while position, scale and linkedScale are kept; a null
        // transform falls back to TransformD.DEFAULT.
        TransformD previewTransform = new TransformD(
                transform.pos(), Float3.ZERO, transform.scale(), transform.linkedScale());
        return new RalriLioData(
                data.dataVersion(), previewTransform, data.model(), data.appearance(),
                data.pose(), data.equipment(), data.animationStates(), data.visualModifiers());
    }

    /** 根据模型数据创建 RalriLioEntity 实例. */
    private static RalriLioEntity makeEntity(class_638 world,
                                               RalriLioData data) {
        RalriLioEntity npc = new RalriLioEntity(
                RalriLioMod.entityTypeFor(data), world);
        npc.setData(data);
        // The hitbox update runs after setData so it is computed from the data just assigned.
        npc.updateHitboxFromTransform();
        return npc;
    }
}
