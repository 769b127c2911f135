/*
 * Bridges RalriLio NPC entities and replay players to the Flashback mod's editor state. That state
 * is reached through reflection or, for RalriLio's own two maps, through an accessor interface the
 * state may implement. ensureInitialized resolves the static getCurrent method and optional public
 * fields once, and each query then fetches the current editor state and reads per-UUID sets and
 * maps from it. Readers turn those entries into hidden flags, name and skin overrides, hidden part
 * ids and replacement stacks, which are merged into RalriLioData, EquipmentData or a class_10055
 * render state. Writers mostly edit the same collections in place and then call markDirty. System
 * properties gate each feature, and most reflective failures set unavailable, after which
 * editor-state lookups return null.
 */
package com.ralrilio.compat;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.NpcSkinStorage;
import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.SkinData;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.equipment.EquipmentSlotIds;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10055;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_12122;
import net.minecraft.class_12126;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1664;
import net.minecraft.class_1747;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_2190;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_572;
import net.minecraft.class_7920;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_8685;
import net.minecraft.class_9334;
import net.minecraft.class_970;

/**
 * All members are static and the constructor is private, so the class is used only through its
 * static methods, with shared state held in the static fields below.
 */
public final class FlashbackCompat {
    /**
     * Mod id passed to FabricLoader.isModLoaded during the one-time setup in ensureInitialized.
     */
    private static final String FLASHBACK_ID = "flashback";
    /**
     * Master switch, on unless the property is set to something other than true; it is re-read on
     * every call, but ensureInitialized consults it only once.
     */
    private static final String FLASHBACK_COMPAT_PROPERTY = "ralrilio.flashbackCompat";
    /**
     * Off by default; while off, equipment override reads, writes and getEquipmentOverrideMap
     * return empty, false or null.
     */
    private static final String FLASHBACK_CUSTOM_EQUIPMENT_PROPERTY = "ralrilio.flashbackCustomEquipment";
    /**
     * Off by default, and it has effect only when the custom equipment property is also on.
     */
    private static final String FLASHBACK_PLAYER_EQUIPMENT_PROPERTY = "ralrilio.flashbackPlayerEquipment";
    /**
     * On by default; when off, hidden body part reads return an empty set and writes do nothing.
     */
    private static final String FLASHBACK_BODY_PARTS_PROPERTY = "ralrilio.flashbackBodyParts";

    /**
     * Set once inside the synchronized block of ensureInitialized and never reset, so setup runs
     * at most once while the class stays loaded.
     */
    private static volatile boolean initialized;
    /**
     * Sticky failure flag, set when setup fails or a later reflective access throws. Since nothing
     * clears it, ensureInitialized then keeps returning false and getCurrentEditorState keeps
     * yielding null.
     */
    private static volatile boolean unavailable;

    /**
     * Static method resolved from Flashback's EditorStateManager and invoked with a null receiver.
     * markDirtyMethod below stays null when the state class has no public markDirty.
     */
    private static Method getCurrentEditorState;
    private static Method markDirtyMethod;

    /**
     * Public fields of Flashback's EditorState, looked up by name. Each stays null when absent,
     * and the helpers that read them then return false, null or an empty result.
     */
    private static Field hiddenEquipmentField;
    private static Field hideDuringExportField;
    private static Field hideNametagsField;
    private static Field hideCapeField;
    private static Field nameOverrideField;
    private static Field hiddenModelPartsField;
    private static Field skinOverrideField;
    private static Field skinOverrideFromFileField;
    /**
     * These two are consulted only when the editor state does not implement
     * FlashbackEditorStateRalriLioAccessor, and unlike the others they may be given a fresh map
     * when they hold null.
     */
    private static Field ralrilioEquipmentOverridesField;
    private static Field ralrilioHiddenBodyPartsField;

    /**
     * Keyed by the absolute normalised path plus "@" and the modification time in milliseconds,
     * for example "/skins/npc.png@12345". An edited file therefore gets a new key and a freshly
     * registered texture.
     */
    private static final Map<String, FileSkinCache> FILE_SKIN_CACHE = new ConcurrentHashMap<>();
    /**
     * Process-wide fallback used by getHiddenBodyParts and setHiddenBodyParts when the editor
     * state offers no body part map. Its entries are not tied to any particular editor state and
     * are never marked dirty.
     */
    private static final Map<UUID, Set<String>> HIDDEN_BODY_PART_OVERRIDES = new ConcurrentHashMap<>();

    /**
     * Source tag written into SkinData by applyNpcSkinOverride and recognised, ignoring case, by
     * isFlashbackSkin.
     */
    private static final String FLASHBACK_SKIN_SOURCE = "flashback";

    private FlashbackCompat() {
    }

    private static boolean isFlashbackCompatEnabled() {
        return isPropertyEnabled(FLASHBACK_COMPAT_PROPERTY, true);
    }

    /**
     * Only a value equal to "true", ignoring case, counts as enabled, so setting a default-on
     * property to "yes" or "1" turns it off.
     */
    private static boolean isPropertyEnabled(String property, boolean defaultValue) {
        return Boolean.parseBoolean(System.getProperty(property, Boolean.toString(defaultValue)));
    }

    public static boolean isCustomEquipmentOverridesEnabled() {
        return isFlashbackCompatEnabled() && isPropertyEnabled(FLASHBACK_CUSTOM_EQUIPMENT_PROPERTY, false);
    }

    /**
     * Needs three properties: the master switch, the custom equipment flag and this player
     * equipment flag. With only the custom flag set, replay players are left unchanged.
     */
    public static boolean isReplayPlayerEquipmentCompatEnabled() {
        return isCustomEquipmentOverridesEnabled()
            && isPropertyEnabled(FLASHBACK_PLAYER_EQUIPMENT_PROPERTY, false);
    }

    public static boolean isBodyPartOverridesEnabled() {
        return isFlashbackCompatEnabled() && isPropertyEnabled(FLASHBACK_BODY_PARTS_PROPERTY, true);
    }

    /**
     * Looks up the entity's UUID in Flashback's hideDuringExport set. Any missing piece, from a
     * non-client entity to an absent state or field, yields false.
     */
    public static boolean isHiddenDuringExport(RalriLioEntity entity) {
        if (!isClientNpc(entity)) {
            return false;
        }

        Object editorState = getCurrentEditorState();
        if (editorState == null) {
            return false;
        }

        return containsUuidSet(editorState, hideDuringExportField, entity.method_5667());
    }

    /**
     * Membership test in the hiddenEquipment map, whose values are sets of class_1304 keyed by the
     * entity's UUID or its string form.
     */
    public static boolean isEquipmentHidden(RalriLioEntity entity, class_1304 slot) {
        if (!isClientNpc(entity) || slot == null) {
            return false;
        }

        Object editorState = getCurrentEditorState();
        if (editorState == null) {
            return false;
        }

        return containsMappedValueSet(editorState, hiddenEquipmentField, entity.method_5667(), slot);
    }

    /**
     * Variant for callers that already hold an editor state; it accepts any class_1297 and skips
     * the isClientNpc test.
     */
    public static boolean isEquipmentHidden(Object editorState, net.minecraft.class_1297 entity, class_1304 slot) {
        if (editorState == null || entity == null || slot == null) {
            return false;
        }

        return containsMappedValueSet(editorState, hiddenEquipmentField, entity.method_5667(), slot);
    }

    /**
     * Adds or removes the slot through setMappedEnumSetValue, which rewrites the entry under the
     * UUID key and drops it once empty.
     */
    public static void setEquipmentHidden(Object editorState,
                                          net.minecraft.class_1297 entity,
                                          class_1304 slot,
                                          boolean hidden) {
        if (editorState == null || entity == null || slot == null) {
            return;
        }

        setMappedEnumSetValue(editorState, hiddenEquipmentField, entity.method_5667(), slot, hidden);
    }

    /**
     * Overwrites fields of an already-filled class_10055 with the Flashback hidden or overridden
     * equipment of a replay player. Slots with neither keep what the state already holds.
     */
    public static void applyReplayPlayerEquipmentRenderState(class_1657 player, class_10055 state) {
        if (!isReplayPlayerEquipmentCompatEnabled() || player == null || state == null) {
            return;
        }
        // The same test that isClientNpc applies to RalriLio entities.
        if (player.method_73183() == null || !player.method_73183().method_8608()) {
            return;
        }

        class_310 client = class_310.method_1551();
        // The client's method_65386 object is needed later by the head and hand branches to
        // refresh item render states, so a missing one aborts before any field is touched.
        if (client == null || client.field_1687 == null || client.method_65386() == null) {
            return;
        }

        Object editorState = getCurrentEditorState();
        if (editorState == null) {
            return;
        }

        // Four slots go through the armour path, and the first of them is diverted to the head
        // handler. The last two use the hand path, which works out which arm each one belongs to.
        applyReplayPlayerArmorRenderState(editorState, player, state, class_1304.field_6169);
        applyReplayPlayerArmorRenderState(editorState, player, state, class_1304.field_6174);
        applyReplayPlayerArmorRenderState(editorState, player, state, class_1304.field_6172);
        applyReplayPlayerArmorRenderState(editorState, player, state, class_1304.field_6166);
        applyReplayPlayerHandRenderState(editorState, player, state, class_1304.field_6173);
        applyReplayPlayerHandRenderState(editorState, player, state, class_1304.field_6171);
    }

    /**
     * A null result from getRenderReplacementStack means no hide and no override, so the state is
     * left alone. Otherwise the replacement goes into the field matching the slot.
     */
    private static void applyReplayPlayerArmorRenderState(Object editorState,
                                                          class_1657 player,
                                                          class_10055 state,
                                                          class_1304 slot) {
        class_1799 replacement = getRenderReplacementStack(editorState, player, slot);
        if (replacement == null) {
            return;
        }
        replacement = replacement.method_7972();

        if (slot == class_1304.field_6169) {
            applyReplayPlayerHeadRenderState(player, state, replacement);
            return;
        }
        // A replacement that class_970.method_64081 rejects for this slot is rendered as
        // class_1799.field_8037 instead of itself.
        class_1799 renderStack = class_970.method_64081(replacement, slot) ? replacement : class_1799.field_8037;
        switch (slot) {
            case field_6174 -> state.field_53418 = renderStack;
            case field_6172 -> state.field_53419 = renderStack;
            case field_6166 -> state.field_53420 = renderStack;
            default -> {
            }
        }
    }

    /**
     * Picks one of three ways to present the head stack and clears the other two, so stale values
     * from the normal fill never sit beside the replacement.
     */
    private static void applyReplayPlayerHeadRenderState(class_1657 player,
                                                         class_10055 state,
                                                         class_1799 replacement) {
        if (replacement.method_7960()) {
            state.field_55309 = class_1799.field_8037;
            state.field_55315 = null;
            state.field_55316 = null;
            state.field_53467.method_65605();
            return;
        }

        // Checked before method_64081, so any non-empty class_1747 whose block is a class_2190
        // takes this branch, and its field_49617 component goes along with the block's method_9327
        // value.
        if (replacement.method_7909() instanceof class_1747 blockItem
            && blockItem.method_7711() instanceof class_2190 skullBlock) {
            state.field_55309 = class_1799.field_8037;
            state.field_55315 = skullBlock.method_9327();
            state.field_55316 = replacement.method_58694(class_9334.field_49617);
            state.field_53467.method_65605();
            return;
        }

        state.field_55315 = null;
        state.field_55316 = null;
        if (class_970.method_64081(replacement, class_1304.field_6169)) {
            state.field_55309 = replacement;
            state.field_53467.method_65605();
            return;
        }

        // Any other stack is resolved into field_53467 through method_65597, with display context
        // class_811.field_4316 and the player as holder.
        state.field_55309 = class_1799.field_8037;
        class_310.method_1551().method_65386().method_65597(
            state.field_53467,
            replacement,
            class_811.field_4316,
            player
        );
    }

    /**
     * Writes the stack, arm pose and item render state for one hand. Which fields it writes
     * depends on the arm the hand resolves to, not on the slot itself.
     */
    private static void applyReplayPlayerHandRenderState(Object editorState,
                                                         class_1657 player,
                                                         class_10055 state,
                                                         class_1304 slot) {
        class_1799 replacement = getRenderReplacementStack(editorState, player, slot);
        if (replacement == null) {
            return;
        }
        replacement = replacement.method_7972();

        // The field_6173 slot uses the player's method_6068 arm and the other slot uses its
        // method_5928 opposite, so when method_6068 changes, the two slots trade field groups.
        class_1306 arm = slot == class_1304.field_6173 ? player.method_6068() : player.method_6068().method_5928();
        class_1268 hand = slot == class_1304.field_6173 ? class_1268.field_5808 : class_1268.field_5810;
        class_811 displayContext = arm == class_1306.field_6183 ? class_811.field_4320 : class_811.field_4323;
        // The pose follows the replacement stack, with player state deciding only the use and
        // swing checks.
        class_572.class_573 armPose = getReplayPlayerArmPose(player, replacement, hand);

        // Arm class_1306.field_6183 fills field_63601, field_55304 and field_55305; the other arm
        // fills field_63602, field_55306 and field_55307.
        if (arm == class_1306.field_6183) {
            state.field_63601 = replacement;
            state.field_55304 = armPose;
            // An empty replacement resets the item render state with method_65605 instead of
            // resolving a model for it.
            if (replacement.method_7960()) {
                state.field_55305.method_65605();
            } else {
                class_310.method_1551().method_65386().method_65597(
                    state.field_55305,
                    replacement,
                    displayContext,
                    player
                );
            }
        } else {
            state.field_63602 = replacement;
            state.field_55306 = armPose;
            if (replacement.method_7960()) {
                state.field_55307.method_65605();
            } else {
                class_310.method_1551().method_65386().method_65597(
                    state.field_55307,
                    replacement,
                    displayContext,
                    player
                );
            }
        }

        // Only the field_6173 slot sets field_63603: class_12122.field_63399 when the stack is
        // empty, otherwise the kind read from the stack's method_75218 value.
        if (slot == class_1304.field_6173) {
            state.field_63603 = replacement.method_7960()
                ? class_12122.field_63399
                : replacement.method_75218().comp_4975();
        }
    }

    /**
     * Hidden wins over an override: a hidden slot returns class_1799.field_8037 even when an
     * override item is stored, and null means the slot has neither.
     */
    private static class_1799 getRenderReplacementStack(Object editorState,
                                                        class_1657 player,
                                                        class_1304 slot) {
        if (isEquipmentHidden(editorState, player, slot)) {
            return class_1799.field_8037;
        }
        return getEquipmentOverrideStack(editorState, player, slot);
    }

    /**
     * The checks run in order and the first match wins, so a stack whose use action is not listed
     * below falls through to the swing and tag checks.
     */
    private static class_572.class_573 getReplayPlayerArmPose(class_1657 player,
                                                              class_1799 stack,
                                                              class_1268 hand) {
        if (stack.method_7960()) {
            return class_572.class_573.field_3409;
        }
        // Applies only while field_6252 is false and class_1764.method_7781 accepts a
        // class_1802.field_8399 stack.
        if (!player.field_6252 && stack.method_31574(class_1802.field_8399) && class_1764.method_7781(stack)) {
            return class_572.class_573.field_3408;
        }
        // Use-action poses apply only to the hand returned by method_6058, and only while
        // method_6014 is above zero.
        if (player.method_6058() == hand && player.method_6014() > 0) {
            class_1839 useAction = stack.method_7976();
            if (useAction == class_1839.field_8949) {
                return class_572.class_573.field_3406;
            }
            if (useAction == class_1839.field_8953) {
                return class_572.class_573.field_3403;
            }
            if (useAction == class_1839.field_63380) {
                return class_572.class_573.field_63542;
            }
            if (useAction == class_1839.field_8947) {
                return class_572.class_573.field_3405;
            }
            if (useAction == class_1839.field_27079) {
                return class_572.class_573.field_27434;
            }
            if (useAction == class_1839.field_39058) {
                return class_572.class_573.field_39071;
            }
            if (useAction == class_1839.field_42717) {
                return class_572.class_573.field_42877;
            }
            if (useAction == class_1839.field_8951) {
                return class_572.class_573.field_63543;
            }
        }
        // Needs both a field_63633 component of kind class_12122.field_63400 and field_6252 set;
        // otherwise the tag test below chooses between field_63543 and field_3410.
        class_12126 swingAnimation = stack.method_58694(class_9334.field_63633);
        if (swingAnimation != null
            && swingAnimation.comp_4975() == class_12122.field_63400
            && player.field_6252) {
            return class_572.class_573.field_63543;
        }
        return stack.method_31573(class_3489.field_63257)
            ? class_572.class_573.field_63543
            : class_572.class_573.field_3410;
    }

    public static boolean isNametagHidden(RalriLioEntity entity) {
        if (!isClientNpc(entity)) {
            return false;
        }

        // Passes the state on unchecked because the two-argument overload already returns false
        // for a null state.
        return isNametagHidden(getCurrentEditorState(), entity);
    }

    public static boolean isNametagHidden(Object editorState, RalriLioEntity entity) {
        if (editorState == null || entity == null) {
            return false;
        }

        return containsUuidSet(editorState, hideNametagsField, entity.method_5667());
    }

    /**
     * A null entity becomes a null UUID, which setUuidSetValue treats as a no-op.
     */
    public static void setNametagHidden(Object editorState, RalriLioEntity entity, boolean hidden) {
        setUuidSetValue(editorState, hideNametagsField, entity != null ? entity.method_5667() : null, hidden);
    }

    public static boolean isCapeHidden(RalriLioEntity entity) {
        if (!isClientNpc(entity)) {
            return false;
        }

        Object editorState = getCurrentEditorState();
        if (editorState == null) {
            return false;
        }

        return isCapeHidden(editorState, entity);
    }

    /**
     * True when either form is set: the UUID in hideCape, or class_1664.field_7559 in the entity's
     * hiddenModelParts entry.
     */
    public static boolean isCapeHidden(Object editorState, RalriLioEntity entity) {
        if (editorState == null || entity == null) {
            return false;
        }

        return containsUuidSet(editorState, hideCapeField, entity.method_5667())
            || getHiddenModelParts(editorState, entity).contains(class_1664.field_7559);
    }

    /**
     * Keeps both cape forms in step. The model part entry is rewritten only when adding or
     * removing field_7559 actually changed the set.
     */
    public static void setCapeHidden(Object editorState, RalriLioEntity entity, boolean hidden) {
        setUuidSetValue(editorState, hideCapeField, entity != null ? entity.method_5667() : null, hidden);
        if (editorState == null || entity == null) {
            return;
        }

        // getHiddenModelParts returns a fresh EnumSet, so editing it here changes nothing until
        // setHiddenModelParts stores a copy.
        EnumSet<class_1664> hiddenParts = getHiddenModelParts(editorState, entity);
        boolean changed = hidden ? hiddenParts.add(class_1664.field_7559) : hiddenParts.remove(class_1664.field_7559);
        if (changed) {
            setHiddenModelParts(editorState, entity, hiddenParts);
        }
    }

    public static String getNameOverride(RalriLioEntity entity) {
        if (!isClientNpc(entity)) {
            return null;
        }

        return getNameOverride(getCurrentEditorState(), entity);
    }

    /**
     * A blank stored name counts as no override, and any access failure marks the bridge
     * unavailable.
     */
    public static String getNameOverride(Object editorState, RalriLioEntity entity) {
        if (editorState == null || entity == null) {
            return null;
        }

        try {
            Object mapValue = nameOverrideField != null ? nameOverrideField.get(editorState) : null;
            if (!(mapValue instanceof Map<?, ?> map)) {
                return null;
            }

            Object value = map.get(entity.method_5667());
            return value instanceof String string && !string.isBlank() ? string : null;
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
            return null;
        }
    }

    /**
     * Stores a trimmed name or removes the entry: "  Guard  " is stored as "Guard", while null or
     * "   " deletes the entity's override.
     */
    @SuppressWarnings("unchecked")
    public static void setNameOverride(Object editorState, RalriLioEntity entity, String name) {
        if (editorState == null || entity == null || nameOverrideField == null) {
            return;
        }

        try {
            Object mapValue = nameOverrideField.get(editorState);
            if (!(mapValue instanceof Map<?, ?> rawMap)) {
                return;
            }

            Map<UUID, String> map = (Map<UUID, String>) rawMap;
            String safeName = name != null ? name.trim() : "";
            if (safeName.isEmpty()) {
                map.remove(entity.method_5667());
            } else {
                map.put(entity.method_5667(), safeName);
            }
            markDirty(editorState);
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
        }
    }

    /**
     * True when either the profile map or the file map holds the entity, keyed by its UUID or by
     * the UUID's string form.
     */
    public static boolean hasSkinOverride(Object editorState, RalriLioEntity entity) {
        if (editorState == null || entity == null) {
            return false;
        }

        return containsMapKey(editorState, skinOverrideField, entity.method_5667())
            || containsMapKey(editorState, skinOverrideFromFileField, entity.method_5667());
    }

    /**
     * Fetches the profile for skinUuid and stores it in skinOverride. Returns false when the
     * client, the profile or the map is missing.
     */
    @SuppressWarnings("unchecked")
    public static boolean setSkinOverrideFromUuid(Object editorState, RalriLioEntity entity, UUID skinUuid) {
        if (editorState == null || entity == null || skinUuid == null || skinOverrideField == null) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return false;
        }

        try {
            // fetchProfile hands back its ProfileResult directly, so this method does not return
            // until the lookup finishes.
            ProfileResult profile = client.method_73361().comp_837().fetchProfile(skinUuid, true);
            if (profile == null || profile.profile() == null) {
                return false;
            }

            Object mapValue = skinOverrideField.get(editorState);
            if (!(mapValue instanceof Map<?, ?> rawMap)) {
                return false;
            }

            Map<UUID, GameProfile> map = (Map<UUID, GameProfile>) rawMap;
            map.put(entity.method_5667(), profile.profile());
            // The two skin maps are kept exclusive: storing a profile skin removes any file skin
            // for the entity, and setSkinOverrideFromFile does the reverse.
            removeMapKey(editorState, skinOverrideFromFileField, entity.method_5667());
            markDirty(editorState);
            return true;
        } catch (IllegalAccessException ex) {
            // Only a reflective access failure is sticky; other runtime errors, such as a failing
            // profile lookup, just return false.
            unavailable = true;
            return false;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Stores a Flashback FilePlayerSkin built from the raw path. The file is not checked here;
     * loadFileSkin checks it when the skin is applied.
     */
    @SuppressWarnings("unchecked")
    public static boolean setSkinOverrideFromFile(Object editorState, RalriLioEntity entity, String path) {
        if (editorState == null || entity == null || path == null || path.isBlank()
            || skinOverrideFromFileField == null) {
            return false;
        }

        try {
            // The class is loaded by name on each call, so a missing class or constructor returns
            // false without setting unavailable.
            Class<?> fileSkinClass = Class.forName("com.moulberry.flashback.FilePlayerSkin");
            Object fileSkin = fileSkinClass.getConstructor(String.class).newInstance(path);

            Object mapValue = skinOverrideFromFileField.get(editorState);
            if (!(mapValue instanceof Map<?, ?> rawMap)) {
                return false;
            }

            Map<UUID, Object> map = (Map<UUID, Object>) rawMap;
            map.put(entity.method_5667(), fileSkin);
            removeMapKey(editorState, skinOverrideField, entity.method_5667());
            markDirty(editorState);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return false;
        }
    }

    /**
     * markDirty runs only when at least one of the two maps lost an entry.
     */
    public static void clearSkinOverride(Object editorState, RalriLioEntity entity) {
        if (editorState == null || entity == null) {
            return;
        }

        boolean changed = removeMapKey(editorState, skinOverrideField, entity.method_5667());
        // The non-short-circuit |= makes sure the file map is cleared even when the profile map
        // already had an entry.
        changed |= removeMapKey(editorState, skinOverrideFromFileField, entity.method_5667());
        if (changed) {
            markDirty(editorState);
        }
    }

    /**
     * Replaces the skin of a player-model NPC with the Flashback override and keeps every other
     * part of the data, including the cape.
     */
    public static RalriLioData applyNpcSkinOverride(RalriLioData data, RalriLioEntity entity) {
        RalriLioData safeData = data != null ? data : RalriLioData.DEFAULT;
        if (!isClientNpc(entity)) {
            return safeData;
        }

        // Only the "player" model type takes this override, so other models and a missing model
        // pass through unchanged.
        if (safeData.model() == null || !"player".equals(safeData.model().type())) {
            return safeData;
        }

        Object editorState = getCurrentEditorState();
        SkinOverride override = getSkinOverride(editorState, entity);
        if (override == null || override.texture() == null) {
            return safeData;
        }

        AppearanceData appearance = safeData.appearance() != null ? safeData.appearance() : AppearanceData.DEFAULT;
        // The override is carried as source "flashback", with the texture identifier in the third
        // field and the remaining fields empty.
        SkinData skin = new SkinData(FLASHBACK_SKIN_SOURCE, "", override.texture().toString(), "");
        // The override's ALEX or STEVE choice replaces the model's own player model setting.
        ModelData model = safeData.model().withPlayerModel(override.playerModel());

        return new RalriLioData(
            safeData.dataVersion(),
            safeData.transform(),
            model,
            new AppearanceData(skin, appearance.cape()),
            safeData.pose(),
            safeData.equipment(),
            safeData.animationStates(),
            safeData.visualModifiers()
        );
    }

    /**
     * Null-safe test that recognises skins produced by applyNpcSkinOverride.
     */
    public static boolean isFlashbackSkin(SkinData skin) {
        return skin != null && FLASHBACK_SKIN_SOURCE.equalsIgnoreCase(skin.source());
    }

    /**
     * Merges caller-supplied hidden part ids with the Flashback cape flag, RalriLio body part
     * overrides and mapped player model parts. Every return path gives an unmodifiable set.
     */
    public static Set<String> applyHiddenModelParts(Set<String> hiddenParts, RalriLioEntity entity) {
        Set<String> merged = hiddenParts != null && !hiddenParts.isEmpty()
            ? new LinkedHashSet<>(hiddenParts)
            : new LinkedHashSet<>();
        if (!isClientNpc(entity)) {
            // Non-client entities get only a copy of the input, with null treated as empty.
            return merged.isEmpty() ? Set.of() : Set.copyOf(merged);
        }

        Object editorState = getCurrentEditorState();
        if (editorState == null) {
            return merged.isEmpty() ? Set.of() : Set.copyOf(merged);
        }

        // The hideCape set adds "cloak", the same id that mapPlayerModelPart gives
        // class_1664.field_7559.
        if (containsUuidSet(editorState, hideCapeField, entity.method_5667())) {
            merged.add("cloak");
        }

        merged.addAll(getHiddenBodyParts(editorState, entity));

        // An EnumSet holds no null and every constant maps to a non-blank id, so each part here
        // adds its id.
        for (class_1664 part : getHiddenModelParts(editorState, entity)) {
            String mapped = mapPlayerModelPart(part);
            if (!mapped.isBlank()) {
                merged.add(mapped);
            }
        }

        return merged.isEmpty() ? Set.of() : Set.copyOf(merged);
    }

    /**
     * Converts the entity's hiddenModelParts entry into a fresh EnumSet, skipping values that
     * toPlayerModelPart cannot map. Only an exact UUID key is looked up here.
     */
    @SuppressWarnings("unchecked")
    public static EnumSet<class_1664> getHiddenModelParts(Object editorState, RalriLioEntity entity) {
        EnumSet<class_1664> result = EnumSet.noneOf(class_1664.class);
        if (editorState == null || entity == null || hiddenModelPartsField == null) {
            return result;
        }

        try {
            Object mapValue = hiddenModelPartsField.get(editorState);
            if (!(mapValue instanceof Map<?, ?> map)) {
                return result;
            }

            Object setValue = map.get(entity.method_5667());
            if (!(setValue instanceof Set<?> set)) {
                return result;
            }

            for (Object value : set) {
                class_1664 part = toPlayerModelPart(value);
                if (part != null) {
                    result.add(part);
                }
            }

            return result;
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
            return result;
        }
    }

    /**
     * Writes a copy of hiddenParts under the entity's UUID, or removes the entry when the set is
     * null or empty, then marks the state dirty.
     */
    public static void setHiddenModelParts(Object editorState, RalriLioEntity entity, Set<class_1664> hiddenParts) {
        if (editorState == null || entity == null || hiddenModelPartsField == null) {
            return;
        }

        try {
            Object mapValue = hiddenModelPartsField.get(editorState);
            if (!(mapValue instanceof Map<?, ?> rawMap)) {
                return;
            }

            @SuppressWarnings("unchecked")
            Map<UUID, EnumSet<class_1664>> map = (Map<UUID, EnumSet<class_1664>>) rawMap;
            if (hiddenParts == null || hiddenParts.isEmpty()) {
                map.remove(entity.method_5667());
            } else {
                // EnumSet.copyOf makes a new set, so the stored value never aliases the caller's
                // set.
                map.put(entity.method_5667(), EnumSet.copyOf(hiddenParts));
            }
            markDirty(editorState);
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
        }
    }

    /**
     * Reads the RalriLio-specific body part list from the editor state and normalises whatever
     * iterable is stored there.
     */
    public static Set<String> getHiddenBodyParts(Object editorState, RalriLioEntity entity) {
        if (!isBodyPartOverridesEnabled() || editorState == null || entity == null) {
            return Set.of();
        }

        Map<Object, Object> map = getHiddenBodyPartMap(editorState, false);
        if (map == null) {
            // No storage on the editor state: fall back to the in-memory overrides
            Set<String> hidden = HIDDEN_BODY_PART_OVERRIDES.get(entity.method_5667());
            return hidden != null && !hidden.isEmpty() ? Set.copyOf(hidden) : Set.of();
        }

        // findMapKey lets entries saved under string keys still be found.
        Object key = findMapKey(map, entity.method_5667());
        return normalizeHiddenBodyPartSet(key != null ? map.get(key) : null);
    }

    /**
     * Normalises the ids, then stores them in the editor state map, creating it if needed, or in
     * the process-wide fallback map when there is none.
     */
    public static void setHiddenBodyParts(Object editorState, RalriLioEntity entity, Set<String> hiddenParts) {
        if (!isBodyPartOverridesEnabled() || editorState == null || entity == null) {
            return;
        }

        Set<String> normalized = normalizeHiddenBodyPartSet(hiddenParts);
        Map<Object, Object> map = getHiddenBodyPartMap(editorState, true);
        if (map == null) {
            if (normalized.isEmpty()) {
                HIDDEN_BODY_PART_OVERRIDES.remove(entity.method_5667());
            } else {
                HIDDEN_BODY_PART_OVERRIDES.put(entity.method_5667(), Set.copyOf(normalized));
            }
            return;
        }

        // An entry held under the string form of the UUID is removed first, so the entity ends up
        // with a single UUID-keyed entry.
        Object key = findMapKey(map, entity.method_5667());
        if (key != null && key != entity.method_5667()) {
            map.remove(key);
        }

        if (normalized.isEmpty()) {
            map.remove(entity.method_5667());
        } else {
            map.put(entity.method_5667(), Set.copyOf(normalized));
        }
        markDirty(editorState);
    }

    /**
     * Returns the stored item id for the slot, or "" when the feature is off, nothing is stored,
     * or EquipmentSlotIds has no id for the slot.
     */
    public static String getEquipmentOverrideItemId(Object editorState,
                                                    net.minecraft.class_1297 entity,
                                                    class_1304 slot) {
        if (!isCustomEquipmentOverridesEnabled() || editorState == null || entity == null || slot == null) {
            return "";
        }

        // Even with create false, this rewrites the entity's entry in normalised form, as
        // getEquipmentOverrideSlots does for any map it finds.
        Map<String, String> slots = getEquipmentOverrideSlots(editorState, entity.method_5667(), false);
        if (slots == null || slots.isEmpty()) {
            return "";
        }

        String slotId = EquipmentSlotIds.fromEquipmentSlot(slot);
        return slotId.isBlank() ? "" : slots.getOrDefault(slotId, "");
    }

    public static boolean hasEquipmentOverride(Object editorState,
                                               net.minecraft.class_1297 entity,
                                               class_1304 slot) {
        return !getEquipmentOverrideItemId(editorState, entity, slot).isBlank();
    }

    /**
     * Accepts an item id only if parseItemIdentifier yields an identifier and resolveItem finds an
     * item for it. The identifier's toString is what gets stored under the slot's id.
     */
    public static boolean setEquipmentOverride(Object editorState,
                                               net.minecraft.class_1297 entity,
                                               class_1304 slot,
                                               String itemId) {
        if (!isCustomEquipmentOverridesEnabled() || editorState == null || entity == null || slot == null) {
            return false;
        }

        String slotId = EquipmentSlotIds.fromEquipmentSlot(slot);
        if (slotId.isBlank()) {
            return false;
        }

        class_2960 id = parseItemIdentifier(itemId);
        if (id == null || resolveItem(id) == null) {
            return false;
        }

        Map<String, String> slots = getEquipmentOverrideSlots(editorState, entity.method_5667(), true);
        if (slots == null) {
            return false;
        }

        // slots is the map instance held in the editor state, so this put changes the saved
        // overrides directly.
        slots.put(slotId, id.toString());
        markDirty(editorState);
        return true;
    }

    /**
     * Removes the slot's override and, when it was the last one, the entity's whole entry, so
     * empty slot maps are not kept.
     */
    public static void clearEquipmentOverride(Object editorState,
                                              net.minecraft.class_1297 entity,
                                              class_1304 slot) {
        if (editorState == null || entity == null || slot == null) {
            return;
        }

        Map<String, String> slots = getEquipmentOverrideSlots(editorState, entity.method_5667(), false);
        if (slots == null || slots.isEmpty()) {
            return;
        }

        String slotId = EquipmentSlotIds.fromEquipmentSlot(slot);
        if (slotId.isBlank() || slots.remove(slotId) == null) {
            return;
        }

        if (slots.isEmpty()) {
            Map<UUID, Map<String, String>> overrides = getEquipmentOverrideMap(editorState, false);
            if (overrides != null) {
                overrides.remove(entity.method_5667());
            }
        }
        markDirty(editorState);
    }

    /**
     * For client-side entities, copies each overridden slot's item into the EquipmentData and
     * keeps that slot's state index and transforms.
     */
    public static EquipmentData applyEquipmentOverrides(EquipmentData equipmentData,
                                                        net.minecraft.class_1297 entity) {
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        if (!isCustomEquipmentOverridesEnabled() || entity == null
            || entity.method_73183() == null || !entity.method_73183().method_8608()) {
            return equipment;
        }

        Object editorState = getCurrentEditorState();
        if (editorState == null) {
            return equipment;
        }

        EquipmentData updated = equipment;
        // Every class_1304 value is tried; slots without a stored override or without a slot id
        // keep their current data.
        for (class_1304 slot : class_1304.values()) {
            class_1799 override = getEquipmentOverrideStack(editorState, entity, slot);
            if (override == null) {
                continue;
            }

            String slotId = EquipmentSlotIds.fromEquipmentSlot(slot);
            if (slotId.isBlank()) {
                continue;
            }

            // A slot missing from the data takes its other settings from
            // EquipmentSlotData.DEFAULT.
            EquipmentSlotData current = updated.getSlot(slotId);
            updated = updated.withSlot(slotId, new EquipmentSlotData(
                override,
                current != null ? current.stateIndex() : EquipmentSlotData.DEFAULT.stateIndex(),
                current != null ? current.transform() : EquipmentSlotData.DEFAULT.transform(),
                current != null ? current.partTransforms() : EquipmentSlotData.DEFAULT.partTransforms()
            ));
        }

        return updated;
    }

    /**
     * Replaces the stack of each slot in the entity's hiddenEquipment set with
     * class_1799.field_8037, keeping state index and transforms as applyEquipmentOverrides does.
     */
    public static EquipmentData applyHiddenEquipment(EquipmentData equipmentData, RalriLioEntity entity) {
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        if (!isClientNpc(entity)) {
            return equipment;
        }

        Object editorState = getCurrentEditorState();
        if (editorState == null) {
            return equipment;
        }

        EquipmentData filtered = equipment;
        for (class_1304 slot : class_1304.values()) {
            if (!containsMappedValueSet(editorState, hiddenEquipmentField, entity.method_5667(), slot)) {
                continue;
            }

            String slotId = EquipmentSlotIds.fromEquipmentSlot(slot);
            if (slotId.isBlank()) {
                continue;
            }

            EquipmentSlotData current = filtered.getSlot(slotId);
            filtered = filtered.withSlot(slotId, new EquipmentSlotData(
                class_1799.field_8037,
                current != null ? current.stateIndex() : EquipmentSlotData.DEFAULT.stateIndex(),
                current != null ? current.transform() : EquipmentSlotData.DEFAULT.transform(),
                current != null ? current.partTransforms() : EquipmentSlotData.DEFAULT.partTransforms()
            ));
        }

        return filtered;
    }

    /**
     * Requires a non-null entity whose method_73183 value is non-null and reports true from
     * method_8608. Only such entities are looked up in the editor state.
     */
    private static boolean isClientNpc(RalriLioEntity entity) {
        return entity != null && entity.method_73183() != null && entity.method_73183().method_8608();
    }

    /**
     * Returns null when setup failed, when the bridge has been marked unavailable, or when
     * getCurrent throws; callers then have nothing to apply.
     */
    private static Object getCurrentEditorState() {
        if (!ensureInitialized() || getCurrentEditorState == null) {
            return null;
        }

        try {
            return getCurrentEditorState.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * Double-checked locking on the volatile initialized flag, so once setup has been tried the
     * fast path returns without taking the lock.
     */
    private static boolean ensureInitialized() {
        if (initialized) {
            return !unavailable;
        }

        synchronized (FlashbackCompat.class) {
            if (initialized) {
                return !unavailable;
            }
            // Set before the checks below so a failed setup is not retried; the outcome is
            // recorded in unavailable instead.
            initialized = true;

            if (!isFlashbackCompatEnabled()) {
                unavailable = true;
                return false;
            }

            if (!FabricLoader.getInstance().isModLoaded(FLASHBACK_ID)) {
                unavailable = true;
                return false;
            }

            try {
                Class<?> managerClass = Class.forName("com.moulberry.flashback.state.EditorStateManager");
                Class<?> stateClass = Class.forName("com.moulberry.flashback.state.EditorState");

                // getCurrent is required, and without it setup aborts. markDirty is optional:
                // without it, writes still happen but are never flagged.
                getCurrentEditorState = managerClass.getMethod("getCurrent");
                try {
                    markDirtyMethod = stateClass.getMethod("markDirty");
                } catch (NoSuchMethodException ignored) {
                    markDirtyMethod = null;
                }

                // Each failed lookup leaves its field null, which turns off only the features that
                // depend on that field.
                hiddenEquipmentField = optionalField(stateClass, "hiddenEquipment");
                hideDuringExportField = optionalField(stateClass, "hideDuringExport");
                hideNametagsField = optionalField(stateClass, "hideNametags");
                hideCapeField = optionalField(stateClass, "hideCape");
                nameOverrideField = optionalField(stateClass, "nameOverride");
                hiddenModelPartsField = optionalField(stateClass, "hiddenModelParts");
                skinOverrideField = optionalField(stateClass, "skinOverride");
                skinOverrideFromFileField = optionalField(stateClass, "skinOverrideFromFile");
                ralrilioEquipmentOverridesField = optionalField(stateClass, "ralrilioEquipmentOverrides");
                ralrilioHiddenBodyPartsField = optionalField(stateClass, "ralrilioHiddenBodyParts");
                return true;
            } catch (ReflectiveOperationException | RuntimeException ex) {
                unavailable = true;
                return false;
            }
        }
    }

    /**
     * getField finds only public fields, inherited ones included. A missing field gives null,
     * while other exceptions reach the caller's catch.
     */
    private static java.lang.reflect.Field optionalField(Class<?> owner, String name) {
        try {
            return owner.getField(name);
        } catch (NoSuchFieldException ex) {
            return null;
        }
    }

    /**
     * Tests plain set membership with the UUID object; unlike the map helpers, it does not match
     * string-keyed entries.
     */
    private static boolean containsUuidSet(Object owner, java.lang.reflect.Field field, UUID uuid) {
        if (owner == null || field == null || uuid == null) {
            return false;
        }

        try {
            Object value = field.get(owner);
            return value instanceof Set<?> set && set.contains(uuid);
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
            return false;
        }
    }

    /**
     * Adds or removes the UUID in the set held by the field, then calls markDirty; a field holding
     * anything other than a Set is left untouched.
     */
    @SuppressWarnings("unchecked")
    private static void setUuidSetValue(Object owner, java.lang.reflect.Field field, UUID uuid, boolean present) {
        if (owner == null || field == null || uuid == null) {
            return;
        }

        try {
            Object value = field.get(owner);
            if (!(value instanceof Set<?> rawSet)) {
                return;
            }

            Set<UUID> set = (Set<UUID>) rawSet;
            if (present) {
                set.add(uuid);
            } else {
                set.remove(uuid);
            }
            markDirty(owner);
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
        }
    }

    /**
     * Key test that accepts both UUID and string keys through findMapKey.
     */
    private static boolean containsMapKey(Object owner, java.lang.reflect.Field field, UUID uuid) {
        if (owner == null || field == null || uuid == null) {
            return false;
        }

        try {
            Object value = field.get(owner);
            return value instanceof Map<?, ?> map && findMapKey(map, uuid) != null;
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
            return false;
        }
    }

    /**
     * Removes whichever key form matches and reports whether an entry went away, so callers can
     * decide whether to mark the state dirty.
     */
    @SuppressWarnings("unchecked")
    private static boolean removeMapKey(Object owner, java.lang.reflect.Field field, UUID uuid) {
        if (owner == null || field == null || uuid == null) {
            return false;
        }

        try {
            Object value = field.get(owner);
            if (!(value instanceof Map<?, ?> rawMap)) {
                return false;
            }

            Map<Object, Object> map = (Map<Object, Object>) rawMap;
            Object key = findMapKey(map, uuid);
            if (key == null) {
                return false;
            }

            map.remove(key);
            return true;
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
            return false;
        }
    }

    // Keys may be stored as UUIDs or as their string form
    private static Object findMapKey(Map<?, ?> map, UUID uuid) {
        // A map keyed by strings misses the containsKey check below and is then scanned key by
        // key, comparing each key's toString with the UUID's.
        if (map == null || uuid == null) {
            return null;
        }

        if (map.containsKey(uuid)) {
            return uuid;
        }

        String uuidString = uuid.toString();
        for (Object key : map.keySet()) {
            if (key != null && uuidString.equals(key.toString())) {
                return key;
            }
        }

        return null;
    }

    /**
     * Toggles one slot in the entity's EnumSet value and writes the result back under the UUID key
     * only when membership actually changed.
     */
    @SuppressWarnings("unchecked")
    private static void setMappedEnumSetValue(Object owner,
                                              java.lang.reflect.Field field,
                                              UUID uuid,
                                              class_1304 slot,
                                              boolean present) {
        if (owner == null || field == null || uuid == null || slot == null) {
            return;
        }

        try {
            Object value = field.get(owner);
            if (!(value instanceof Map<?, ?> rawMap)) {
                return;
            }

            Map<UUID, EnumSet<class_1304>> map = (Map<UUID, EnumSet<class_1304>>) rawMap;
            Object rawKey = findMapKey(map, uuid);
            EnumSet<class_1304> slots = rawKey != null ? map.get(rawKey) : null;
            // The stored set is cloned rather than edited in place, and the clone later replaces
            // it under the UUID key.
            slots = slots != null ? slots.clone() : EnumSet.noneOf(class_1304.class);
            boolean changed = present ? slots.add(slot) : slots.remove(slot);
            if (!changed) {
                return;
            }

            // A string-keyed entry is removed so the updated set lives only under the UUID key.
            if (rawKey != null && rawKey != uuid) {
                map.remove(rawKey);
            }

            if (slots.isEmpty()) {
                map.remove(uuid);
            } else {
                map.put(uuid, slots);
            }
            markDirty(owner);
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
        }
    }

    /**
     * Reads the set mapped to the UUID, under either key form, and tests whether it contains
     * value.
     */
    private static boolean containsMappedValueSet(Object owner,
                                                  java.lang.reflect.Field field,
                                                  UUID uuid,
                                                  Object value) {
        if (owner == null || field == null || uuid == null || value == null) {
            return false;
        }

        try {
            Object mapValue = field.get(owner);
            if (!(mapValue instanceof Map<?, ?> map)) {
                return false;
            }

            Object key = findMapKey(map, uuid);
            Object setValue = key != null ? map.get(key) : null;
            return setValue instanceof Set<?> set && set.contains(value);
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
            return false;
        }
    }

    /**
     * A file skin takes precedence; the profile skin is used only when no file skin resolves to a
     * texture.
     */
    private static SkinOverride getSkinOverride(Object editorState, RalriLioEntity entity) {
        if (editorState == null || entity == null) {
            return null;
        }

        SkinOverride fileOverride = getFileSkinOverride(editorState, entity.method_5667());
        if (fileOverride != null) {
            return fileOverride;
        }

        return getProfileSkinOverride(editorState, entity.method_5667());
    }

    /**
     * Resolves the stored GameProfile into textures through the client's method_1582 object and
     * converts them with skinOverrideFromTextures.
     */
    private static SkinOverride getProfileSkinOverride(Object editorState, UUID uuid) {
        if (editorState == null || uuid == null || skinOverrideField == null) {
            return null;
        }

        try {
            Object mapValue = skinOverrideField.get(editorState);
            if (!(mapValue instanceof Map<?, ?> map)) {
                return null;
            }

            Object key = findMapKey(map, uuid);
            Object value = key != null ? map.get(key) : null;
            if (!(value instanceof GameProfile profile)) {
                return null;
            }

            class_310 client = class_310.method_1551();
            if (client == null) {
                return null;
            }

            class_8685 textures = client.method_1582().method_73544(profile, true).get();
            return skinOverrideFromTextures(textures);
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
            return null;
        }
    }

    /**
     * Reads the path from the stored FilePlayerSkin and loads it; a missing or blank path gives
     * null.
     */
    private static SkinOverride getFileSkinOverride(Object editorState, UUID uuid) {
        if (editorState == null || uuid == null || skinOverrideFromFileField == null) {
            return null;
        }

        try {
            Object mapValue = skinOverrideFromFileField.get(editorState);
            if (!(mapValue instanceof Map<?, ?> map)) {
                return null;
            }

            Object key = findMapKey(map, uuid);
            Object value = key != null ? map.get(key) : null;
            if (value == null) {
                return null;
            }

            String path = getFilePlayerSkinPath(value);
            return path != null && !path.isBlank() ? loadFileSkin(path) : null;
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
            return null;
        }
    }

    /**
     * Reads the declared pathToSkin field through setAccessible; any failure or non-String value
     * yields "".
     */
    private static String getFilePlayerSkinPath(Object fileSkin) {
        if (fileSkin == null) {
            return "";
        }

        try {
            java.lang.reflect.Field pathField = fileSkin.getClass().getDeclaredField("pathToSkin");
            pathField.setAccessible(true);
            Object value = pathField.get(fileSkin);
            return value instanceof String string ? string : "";
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return "";
        }
    }

    /**
     * Requires a texture id from comp_1626().comp_3627(). The model is ALEX when comp_1629 is
     * class_7920.field_41122 and STEVE otherwise.
     */
    private static SkinOverride skinOverrideFromTextures(class_8685 textures) {
        if (textures == null || textures.comp_1626() == null || textures.comp_1626().comp_3627() == null) {
            return null;
        }

        ModelData.PlayerModel playerModel = textures.comp_1629() == class_7920.field_41122
            ? ModelData.PlayerModel.ALEX
            : ModelData.PlayerModel.STEVE;
        return new SkinOverride(textures.comp_1626().comp_3627(), playerModel);
    }

    /**
     * Loads a skin file, registers it as a texture and caches the result per path and modification
     * time. Any failure is logged and returns null.
     */
    private static SkinOverride loadFileSkin(String rawPath) {
        class_310 client = class_310.method_1551();
        if (client == null || rawPath == null || rawPath.isBlank()) {
            return null;
        }

        try {
            // Made absolute and normalised so that "skins/../a.png" and "a.png" in the same
            // directory map to one cache key.
            Path path = Path.of(rawPath).toAbsolutePath().normalize();
            if (!Files.isRegularFile(path)) {
                return null;
            }

            // Because the key includes the modification time, an edited file misses the cache and
            // is registered again under a new texture id.
            long modified = Files.getLastModifiedTime(path).toMillis();
            String cacheKey = path.toString() + "@" + modified;
            FileSkinCache cached = FILE_SKIN_CACHE.get(cacheKey);
            if (cached != null) {
                return new SkinOverride(cached.texture(), cached.playerModel());
            }

            class_1011 image;
            try (InputStream stream = Files.newInputStream(path)) {
                image = class_1011.method_4309(stream);
            }
            // When NpcSkinStorage returns a different image, the original is closed and only the
            // prepared one is kept.
            class_1011 prepared = NpcSkinStorage.copyPreparedSkinImageForUpload(image);
            if (prepared != image) {
                image.close();
                image = prepared;
            }

            // The model is detected on the prepared image, not on the raw file.
            ModelData.PlayerModel playerModel = detectFileSkinModel(image);
            // Uses a name-based UUID of the cache key, so the same path and modification time
            // always give the same texture id.
            class_2960 texture = class_2960.method_60655(
                "ralrilio",
                "flashback_skin/" + UUID.nameUUIDFromBytes(cacheKey.getBytes(StandardCharsets.UTF_8))
            );
            Supplier<String> label = () -> "NPC studio Flashback skin " + texture;
            // The image is not closed after being handed to class_1043, which is registered under
            // this id through method_1531().method_4616.
            client.method_1531().method_4616(texture, new class_1043(label, image));
            FILE_SKIN_CACHE.put(cacheKey, new FileSkinCache(texture, playerModel));
            return new SkinOverride(texture, playerModel);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to load Flashback NPC skin {}", rawPath, ex);
            return null;
        }
    }

    // A transparent pixel in the wide-arm area means a slim (Alex) skin
    private static ModelData.PlayerModel detectFileSkinModel(class_1011 image) {
        // A zero-sized image cannot be sampled, so it falls back to DEFAULT_PLAYER_MODEL.
        if (image == null || image.method_4307() <= 0 || image.method_4323() <= 0) {
            return ModelData.DEFAULT_PLAYER_MODEL;
        }

        // For a 64 by 64 image, x is 54 and y is 20; for 64 by 32, y is min(31, 10) = 10; for 128
        // by 128 the point scales to 108, 40.
        int x = Math.min(image.method_4307() - 1, (54 * image.method_4307()) / 64);
        int y = Math.min(image.method_4323() - 1, (20 * image.method_4323()) / 64);
        // The top byte of the packed method_61940 value is read as alpha, and a value below 20 out
        // of 255 selects ALEX.
        int alpha = (image.method_61940(x, y) >>> 24) & 255;
        return alpha < 20 ? ModelData.PlayerModel.ALEX : ModelData.PlayerModel.STEVE;
    }

    /**
     * Returns the per-entity slot override map, from the accessor when the state implements it and
     * otherwise from the reflective field. With create, an empty HashMap is installed when none is
     * stored.
     */
    private static Map<UUID, Map<String, String>> getEquipmentOverrideMap(Object editorState, boolean create) {
        if (!isCustomEquipmentOverridesEnabled() || editorState == null) {
            return null;
        }

        if (editorState instanceof FlashbackEditorStateRalriLioAccessor accessor) {
            Map<UUID, Map<String, String>> map = accessor.ralrilio$getEquipmentOverrides();
            if (map == null && create) {
                map = new HashMap<>();
                accessor.ralrilio$setEquipmentOverrides(map);
            }
            return map;
        }

        // Without the accessor and without the field there is nowhere to store overrides, so reads
        // come back empty and writes fail.
        if (ralrilioEquipmentOverridesField == null) {
            return null;
        }

        try {
            Object value = ralrilioEquipmentOverridesField.get(editorState);
            // Only a null value is replaced; a non-map value returns null rather than being
            // overwritten.
            if (value == null && create) {
                Map<UUID, Map<String, String>> map = new HashMap<>();
                ralrilioEquipmentOverridesField.set(editorState, map);
                return map;
            }
            if (!(value instanceof Map<?, ?> rawMap)) {
                return null;
            }

            @SuppressWarnings("unchecked")
            Map<UUID, Map<String, String>> map = (Map<UUID, Map<String, String>>) rawMap;
            return map;
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
            return null;
        }
    }

    /**
     * Returns the live slot map for one entity, creating it when create is true.
     */
    private static Map<String, String> getEquipmentOverrideSlots(Object editorState, UUID uuid, boolean create) {
        Map<UUID, Map<String, String>> map = getEquipmentOverrideMap(editorState, create);
        if (map == null || uuid == null) {
            return null;
        }

        Object key = findMapKey(map, uuid);
        Object rawSlots = key != null ? map.get(key) : null;
        Map<String, String> normalized = normalizeSlotOverrideMap(rawSlots);
        if (normalized == null && create) {
            normalized = new HashMap<>();
        }
        // normalizeSlotOverrideMap always builds a new map, so any non-null result is stored back
        // under the UUID key, replacing the raw map and any string-keyed entry. Callers then edit
        // that stored instance.
        if (normalized != null && (create || rawSlots != normalized || key != uuid)) {
            if (key != null && key != uuid) {
                map.remove(key);
            }
            map.put(uuid, normalized);
        }
        return normalized;
    }

    /**
     * Copies entries whose key normalises to a known slot id and whose value is non-blank after
     * trimming; a null value or an unknown slot is dropped.
     */
    private static Map<String, String> normalizeSlotOverrideMap(Object rawSlots) {
        if (!(rawSlots instanceof Map<?, ?> rawMap)) {
            return null;
        }

        Map<String, String> normalized = new HashMap<>();
        for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            String slotId = EquipmentSlotIds.normalize(entry.getKey().toString());
            String itemId = entry.getValue().toString().trim();
            if (slotId.isBlank() || !EquipmentSlotIds.isKnownSlotId(slotId) || itemId.isBlank()) {
                continue;
            }

            normalized.put(slotId, itemId);
        }

        return normalized;
    }

    /**
     * Returns the body part map from the accessor or the reflective field, viewed as Map<Object,
     * Object> so keys of either form can be looked up. With create, an empty map is installed when
     * none exists.
     */
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> getHiddenBodyPartMap(Object editorState, boolean create) {
        if (!isBodyPartOverridesEnabled() || editorState == null) {
            return null;
        }

        if (editorState instanceof FlashbackEditorStateRalriLioAccessor accessor) {
            Map<UUID, Set<String>> map = accessor.ralrilio$getHiddenBodyParts();
            if (map == null && create) {
                map = new HashMap<>();
                accessor.ralrilio$setHiddenBodyParts(map);
            }
            // The cast goes through Map<?, ?> because Map<UUID, Set<String>> cannot be cast
            // straight to Map<Object, Object>.
            return map != null ? (Map<Object, Object>) (Map<?, ?>) map : null;
        }

        if (ralrilioHiddenBodyPartsField == null) {
            return null;
        }

        try {
            Object value = ralrilioHiddenBodyPartsField.get(editorState);
            if (value == null && create) {
                Map<UUID, Set<String>> map = new HashMap<>();
                ralrilioHiddenBodyPartsField.set(editorState, map);
                return (Map<Object, Object>) (Map<?, ?>) map;
            }
            if (!(value instanceof Map<?, ?> rawMap)) {
                return null;
            }

            return (Map<Object, Object>) rawMap;
        } catch (IllegalAccessException | RuntimeException ex) {
            unavailable = true;
            return null;
        }
    }

    /**
     * Accepts any Iterable, trims each element's toString and keeps allowed ids. For example, ["
     * head ", "", "a\tb"] yields {"head"}, since "" is blank and the tab is a control character.
     */
    private static Set<String> normalizeHiddenBodyPartSet(Object rawParts) {
        if (!(rawParts instanceof Iterable<?> values)) {
            return Set.of();
        }

        Set<String> normalized = new LinkedHashSet<>();
        for (Object value : values) {
            if (value == null) {
                continue;
            }

            String partId = value.toString().trim();
            if (isAllowedRalriLioHiddenPart(partId)) {
                normalized.add(partId);
            }
        }

        return normalized.isEmpty() ? Set.of() : Set.copyOf(normalized);
    }

    /**
     * Known ids pass at once; any other id is allowed if it is at most 512 characters long and
     * contains no ISO control character.
     */
    private static boolean isAllowedRalriLioHiddenPart(String partId) {
        if (partId == null || partId.isBlank()) {
            return false;
        }

        if (isKnownRalriLioBodyPart(partId)) {
            return true;
        }

        // The length check runs before the character scan, so an overlong id is rejected without a
        // full pass.
        if (partId.length() > 512) {
            return false;
        }

        for (int i = 0; i < partId.length(); i++) {
            if (Character.isISOControl(partId.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    private static boolean isKnownRalriLioBodyPart(String partId) {
        // The null and blank guard comes first because a switch on a null String throws.
        return partId != null && !partId.isBlank() && switch (partId) {
            case "head",
                "hat",
                "body",
                "body_layer",
                "arm_l",
                "arm_l_layer",
                "arm_r",
                "arm_r_layer",
                "leg_l",
                "leg_l_layer",
                "leg_r",
                "leg_r_layer" -> true;
            default -> false;
        };
    }

    /**
     * Builds a new class_1799 for the stored override item, or returns null when nothing is stored
     * or the id no longer resolves.
     */
    private static class_1799 getEquipmentOverrideStack(Object editorState,
                                                        net.minecraft.class_1297 entity,
                                                        class_1304 slot) {
        String itemId = getEquipmentOverrideItemId(editorState, entity, slot);
        if (itemId.isBlank()) {
            return null;
        }

        class_2960 id = parseItemIdentifier(itemId);
        class_1792 item = id != null ? resolveItem(id) : null;
        return item != null ? new class_1799(item) : null;
    }

    /**
     * Trims, lower-cases with Locale.ROOT and adds "minecraft:" when there is no colon, so " Stone
     * " becomes "minecraft:stone" before class_2960.method_12829. Callers treat a null result as
     * invalid.
     */
    private static class_2960 parseItemIdentifier(String raw) {
        if (raw == null) {
            return null;
        }

        String normalized = raw.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isBlank()) {
            return null;
        }
        if (normalized.indexOf(':') < 0) {
            normalized = "minecraft:" + normalized;
        }
        return class_2960.method_12829(normalized);
    }

    /**
     * Looks up the id in class_7923.field_41178 and also rejects class_1802.field_8162, so that
     * item can never be stored or applied as an override.
     */
    private static class_1792 resolveItem(class_2960 id) {
        if (id == null) {
            return null;
        }

        java.util.Optional<class_1792> item = class_7923.field_41178.method_17966(id);
        if (item.isEmpty() || item.get() == class_1802.field_8162) {
            return null;
        }
        return item.get();
    }

    /**
     * Flags the state after a write. Without a resolved markDirty this does nothing, and a failed
     * invocation marks the bridge unavailable.
     */
    private static void markDirty(Object editorState) {
        if (editorState == null || markDirtyMethod == null) {
            return;
        }

        try {
            markDirtyMethod.invoke(editorState);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            unavailable = true;
        }
    }

    /**
     * Accepts class_1664 values directly and other enums by constant name; an enum whose name is
     * not a class_1664 constant, or any non-enum value, gives null.
     */
    private static class_1664 toPlayerModelPart(Object value) {
        if (value instanceof class_1664 part) {
            return part;
        }

        if (value instanceof Enum<?> enumValue) {
            try {
                return class_1664.valueOf(enumValue.name());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        return null;
    }

    /**
     * The switch lists every class_1664 constant, so it needs no default branch; only the null
     * check returns "".
     */
    private static String mapPlayerModelPart(class_1664 part) {
        if (part == null) {
            return "";
        }

        return switch (part) {
            case field_7559 -> "cloak";
            case field_7563 -> "hat";
            case field_7564 -> "body_layer";
            case field_7568 -> "arm_l_layer";
            case field_7570 -> "arm_r_layer";
            case field_7566 -> "leg_l_layer";
            case field_7565 -> "leg_r_layer";
        };
    }

    /**
     * The compact constructor substitutes ModelData.DEFAULT_PLAYER_MODEL for a null model, so
     * consumers never see null there.
     */
    private record SkinOverride(class_2960 texture, ModelData.PlayerModel playerModel) {
        private SkinOverride {
            playerModel = playerModel != null ? playerModel : ModelData.DEFAULT_PLAYER_MODEL;
        }
    }

    /**
     * Cached per loaded file, so repeat lookups rebuild a SkinOverride without re-reading or
     * re-registering the image.
     */
    private record FileSkinCache(class_2960 texture, ModelData.PlayerModel playerModel) {
    }
}
