/*
 * Draws per-entity override controls into an ImGui editor panel, reaching ImGui, its text helpers
 * and the file dialog only through reflection, so missing classes switch widgets off instead of
 * failing. renderNpcControls is the entry point: custom-model NPCs get a bone or node outliner,
 * other NPCs get nametag, skin, cloak, layer and body-part toggles plus item rows, and other
 * class_1309 entities get item rows only. Every override is read and written through
 * FlashbackCompat with the caller's editorState. Text fields use buffers cached per entity UUID,
 * or per UUID and slot, beside the last value synced into each, so typing survives across frames.
 */
package com.ralrilio.compat;

import com.ralrilio.NametagDefaults;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.CustomModelTransforms;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.equipment.EquipmentSlotIds;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1664;
import net.minecraft.class_310;

/**
 * Static-only holder: all state lives in the static maps below and in ImGuiBridge, so it is shared
 * by every entity and every call.
 */
public final class FlashbackPopupCompat {

    /**
     * Name text buffers, one per NPC UUID, created lazily by getNameInput and kept across frames
     * so the widget edits the same buffer each time.
     */
    private static final Map<UUID, Object> NAME_INPUTS = new HashMap<>();
    /**
     * Last name string written into or read out of each buffer; getNameInput compares it with the
     * stored override to tell a change made elsewhere (overwrite the buffer) from the user's own
     * typing (leave it).
     */
    private static final Map<UUID, String> LAST_NAME_VALUES = new HashMap<>();
    /**
     * Skin UUID buffers per NPC; the map below tracks what was last put in them, but
     * getSkinUuidInput only overwrites a buffer with non-blank text.
     */
    private static final Map<UUID, Object> SKIN_UUID_INPUTS = new HashMap<>();
    private static final Map<UUID, String> LAST_SKIN_UUID_VALUES = new HashMap<>();
    /**
     * Item id buffers keyed by equipmentInputKey as "uuid|slotId", so each entity gets one buffer
     * per slot; the next map holds their last synced values.
     */
    private static final Map<String, Object> EQUIPMENT_INPUTS = new HashMap<>();
    private static final Map<String, String> LAST_EQUIPMENT_VALUES = new HashMap<>();

    private FlashbackPopupCompat() {
    }

    /**
     * Bails out when ImGui can't be reached, then dispatches by entity type. Custom-model NPCs get
     * only the outliner and return early, so the regular NPC Studio header never shows for them.
     */
    public static void renderNpcControls(class_1297 entity, Object editorState) {
        if (entity == null || editorState == null || !ImGuiBridge.isAvailable()) {
            return;
        }
        ImGuiBridge.separator();
        if (entity instanceof RalriLioEntity npc) {
            if (isCustomModelNpc(npc)) {
                renderCustomModelOutlinerControls(editorState, npc, resolveCustomModel(npc));
                return;
            }
            // collapsingHeader returns true only while the header is open, so a closed header
            // skips every NPC appearance widget.
            if (!ImGuiBridge.collapsingHeader("NPC Studio")) {
                return;
            }
            renderNpcAppearanceControls(editorState, npc);
            if (FlashbackCompat.isCustomEquipmentOverridesEnabled()) {
                if (ImGuiBridge.collapsingHeader("NPC Studio item overrides")) {
                    renderEquipmentRows(editorState, npc, "npc");
                }
            }
        } else if (entity instanceof class_1309) {
            if (FlashbackCompat.isReplayPlayerEquipmentCompatEnabled()) {
                if (ImGuiBridge.collapsingHeader("NPC Studio item overrides")) {
                    renderEquipmentRows(editorState, entity, "player");
                }
            }
        }
    }

    /**
     * True only when the model type equals "custom", ignoring case; missing data or model counts
     * as false.
     */
    private static boolean isCustomModelNpc(RalriLioEntity npc) {
        var data = npc != null ? npc.getData() : null;
        var model = data != null ? data.model() : null;
        return model != null && "custom".equalsIgnoreCase(model.type());
    }

    /**
     * A null, blank or unknown entityId yields null, which renderCustomModelOutlinerControls
     * reports with a text line instead of toggles.
     */
    private static CustomModelDefinition resolveCustomModel(RalriLioEntity npc) {
        var data = npc != null ? npc.getData() : null;
        var model = data != null ? data.model() : null;
        String modelId = model != null ? model.entityId() : "";
        if (modelId == null || modelId.isBlank()) {
            return null;
        }
        return CustomModelManager.getModel(modelId).orElse(null);
    }

    /**
     * Works on a LinkedHashSet copy of the hidden parts; each button or checkbox mutates that copy
     * and writes the whole set back, so later toggles in the same frame see earlier ones.
     */
    private static void renderCustomModelOutlinerControls(Object editorState, RalriLioEntity npc, CustomModelDefinition model) {
        if (!ImGuiBridge.collapsingHeader("NPC Studio model outliner")) {
            return;
        }

        if (model == null) {
            ImGuiBridge.text("Custom model bones unavailable.");
            return;
        }

        Set<String> hiddenParts = new LinkedHashSet<>(FlashbackCompat.getHiddenBodyParts(editorState, npc));

        // Show all empties the set; Hide all clears it first and then fills it with every
        // reachable part id, so ids for parts no longer in the model are dropped.
        if (ImGuiBridge.button("Show all##ralrilio_custom_show_all")) {
            hiddenParts.clear();
            FlashbackCompat.setHiddenBodyParts(editorState, npc, hiddenParts);
        }
        ImGuiBridge.sameLine();
        if (ImGuiBridge.button("Hide all##ralrilio_custom_hide_all")) {
            hiddenParts.clear();
            collectCustomModelPartIds(model, hiddenParts);
            FlashbackCompat.setHiddenBodyParts(editorState, npc, hiddenParts);
        }

        // Blockbench models walk their node tree from getNodeRoots, other models walk bones from
        // getRoots; each root gets a fresh visiting set.
        if (model.isBlockbench()) {
            for (String root : model.getNodeRoots()) {
                renderBlockbenchNodeToggle(editorState, npc, model, root, hiddenParts, 0, new HashSet<>());
            }
            return;
        }

        for (String root : model.getRoots()) {
            renderCustomBoneToggle(editorState, npc, model, root, hiddenParts, 0, new HashSet<>());
        }
    }

    /**
     * Follows the same isBlockbench branch and the same id rules as the outliner walk, so Hide all
     * hides exactly the parts the checkboxes show.
     */
    private static void collectCustomModelPartIds(CustomModelDefinition model, Set<String> out) {
        if (model == null || out == null) {
            return;
        }
        if (model.isBlockbench()) {
            for (String root : model.getNodeRoots()) {
                collectBlockbenchNodeIds(model, root, out, new HashSet<>());
            }
            return;
        }

        for (String root : model.getRoots()) {
            collectCustomBoneIds(model, root, out, new HashSet<>());
        }
    }

    /**
     * Depth-first walk adding each node's part id. visiting holds only the nodes on the current
     * path (added on entry, removed in finally), so a node leading back to an ancestor is cut off,
     * while a node reached from two parents is still walked twice and the out set dedupes its id.
     */
    private static void collectBlockbenchNodeIds(
        CustomModelDefinition model,
        String nodeId,
        Set<String> out,
        Set<String> visiting
    ) {
        if (model == null || nodeId == null || nodeId.isBlank() || out == null || visiting == null) {
            return;
        }
        if (!visiting.add(nodeId)) {
            return;
        }

        try {
            // A child id missing from the model is skipped together with its subtree.
            var node = model.getNode(nodeId).orElse(null);
            if (node == null) {
                return;
            }

            // Nodes without an id go into the set under their pose key, matching the outliner
            // toggles. Children are always walked.
            String partId = !node.getId().isBlank() ? node.getId() : CustomModelTransforms.getBlockbenchNodePoseKey(node);
            if (partId != null && !partId.isBlank()) {
                out.add(partId);
            }

            for (String child : node.getChildren()) {
                collectBlockbenchNodeIds(model, child, out, visiting);
            }
        } finally {
            visiting.remove(nodeId);
        }
    }

    /**
     * Same walk over bones: an id that is not a bone is not added, but its listed children are
     * still followed.
     */
    private static void collectCustomBoneIds(
        CustomModelDefinition model,
        String boneId,
        Set<String> out,
        Set<String> visiting
    ) {
        if (model == null || boneId == null || boneId.isBlank() || out == null || visiting == null) {
            return;
        }
        if (!visiting.add(boneId)) {
            return;
        }

        try {
            if (model.hasBone(boneId)) {
                out.add(boneId);
            }

            for (String child : model.getChildren(boneId)) {
                collectCustomBoneIds(model, child, out, visiting);
            }
        } finally {
            visiting.remove(boneId);
        }
    }

    /**
     * Renders one checkbox per node, indented by depth, then recurses into children with depth +
     * 1; visiting breaks cycles as in collectBlockbenchNodeIds.
     */
    private static void renderBlockbenchNodeToggle(
        Object editorState,
        RalriLioEntity npc,
        CustomModelDefinition model,
        String nodeId,
        Set<String> hiddenParts,
        int depth,
        Set<String> visiting
    ) {
        if (model == null || nodeId == null || nodeId.isBlank() || visiting == null) {
            return;
        }
        if (!visiting.add(nodeId)) {
            return;
        }

        try {
            var node = model.getNode(nodeId).orElse(null);
            if (node == null) {
                return;
            }

            // Uses the same part id rule as the collector; a node whose id and pose key are both
            // blank gets no checkbox, but its children are still rendered.
            String partId = !node.getId().isBlank() ? node.getId() : CustomModelTransforms.getBlockbenchNodePoseKey(node);
            String label = blockbenchNodeLabel(node);
            renderCustomPartToggle(editorState, npc, hiddenParts, partId, label, depth);

            for (String child : node.getChildren()) {
                renderBlockbenchNodeToggle(editorState, npc, model, child, hiddenParts, depth + 1, visiting);
            }
        } finally {
            visiting.remove(nodeId);
        }
    }

    /**
     * Unlike collectCustomBoneIds, a missing bone ends the walk here, so its listed children get
     * no toggles.
     */
    private static void renderCustomBoneToggle(
        Object editorState,
        RalriLioEntity npc,
        CustomModelDefinition model,
        String boneId,
        Set<String> hiddenParts,
        int depth,
        Set<String> visiting
    ) {
        if (model == null || boneId == null || boneId.isBlank() || visiting == null) {
            return;
        }
        if (!visiting.add(boneId)) {
            return;
        }

        try {
            if (!model.hasBone(boneId)) {
                return;
            }

            renderCustomPartToggle(editorState, npc, hiddenParts, boneId, formatPartLabel(boneId), depth);
            for (String child : model.getChildren(boneId)) {
                renderCustomBoneToggle(editorState, npc, model, child, hiddenParts, depth + 1, visiting);
            }
        } finally {
            visiting.remove(boneId);
        }
    }

    /**
     * The checkbox shows "visible", the negation of hidden. ImGui's checkbox returns true on the
     * click frame, and since the boolean is passed by value the new state is not handed back, so
     * the method flips membership itself and pushes the full set.
     */
    private static void renderCustomPartToggle(
        Object editorState,
        RalriLioEntity npc,
        Set<String> hiddenParts,
        String partId,
        String label,
        int depth
    ) {
        if (partId == null || partId.isBlank()) {
            return;
        }

        boolean hidden = hiddenParts.contains(partId);
        // Two spaces per level with depth clamped to 0..10: depth 3 gives six spaces, depth 15
        // gives twenty.
        String indent = "  ".repeat(Math.max(0, Math.min(depth, 10)));
        String visibleLabel = indent + (label != null && !label.isBlank() ? label : partId);

        // Text after "##" is the ImGui id and is not displayed; the sanitized part id keeps
        // checkboxes with equal labels apart.
        if (!ImGuiBridge.checkbox(visibleLabel + "##ralrilio_custom_part_" + sanitizeImGuiId(partId), !hidden)) {
            return;
        }

        if (hidden) {
            hiddenParts.remove(partId);
        } else {
            hiddenParts.add(partId);
        }
        FlashbackCompat.setHiddenBodyParts(editorState, npc, hiddenParts);
    }

    /**
     * Prefers the node's name, then its id, then the literal "Node".
     */
    private static String blockbenchNodeLabel(CustomModelDefinition.CustomNode node) {
        if (node == null) {
            return "Node";
        }
        String name = node.getName();
        if (name != null && !name.isBlank()) {
            return name;
        }
        String id = node.getId();
        return id != null && !id.isBlank() ? id : "Node";
    }

    /**
     * Turns a bone path into a label: "arms/left_armUpper" keeps "left_armUpper", becomes "left
     * armUpper", then "left arm Upper", then "Left Arm Upper". When no word remains, the raw name
     * after the slash is returned, which is empty for "foo/"; renderCustomPartToggle then falls
     * back to the part id.
     */
    private static String formatPartLabel(String partId) {
        if (partId == null || partId.isBlank()) {
            return "Part";
        }
        int slash = partId.lastIndexOf('/');
        String name = slash >= 0 ? partId.substring(slash + 1) : partId;
        String spaced = name.replace('_', ' ');
        // Inserts a space at each lowercase-to-uppercase boundary, for ASCII letters only.
        spaced = spaced.replaceAll("([a-z])([A-Z])", "$1 $2");
        String[] words = spaced.split("\\s+");
        StringBuilder label = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (label.length() > 0) {
                label.append(' ');
            }
            label.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                label.append(word.substring(1));
            }
        }
        return label.length() == 0 ? name : label.toString();
    }

    /**
     * Keeps letters, digits, '_' and '-' and turns every other character into '_', so "head.top/1"
     * becomes "head_top_1"; null or blank gives "unknown".
     */
    private static String sanitizeImGuiId(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            out.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' ? c : '_');
        }
        return out.toString();
    }

    /**
     * Checkbox labels say "Render", so each shows the negation of the stored hidden flag and a
     * click stores the flipped value. The name field depends on hideNametag read at the start of
     * this frame, so a click shows or hides it from the next frame on.
     */
    private static void renderNpcAppearanceControls(Object editorState, RalriLioEntity npc) {
        boolean hideNametag = FlashbackCompat.isNametagHidden(editorState, npc);
        if (ImGuiBridge.checkbox("Render nametag##ralrilio_nametag", !hideNametag)) {
            FlashbackCompat.setNametagHidden(editorState, npc, !hideNametag);
        }

        if (!hideNametag) {
            renderNameOverride(editorState, npc);
        }

        renderSkinOverride(editorState, npc);

        boolean hideCape = FlashbackCompat.isCapeHidden(editorState, npc);
        if (ImGuiBridge.checkbox("Render cloak##ralrilio_cloak", !hideCape)) {
            FlashbackCompat.setCapeHidden(editorState, npc, !hideCape);
        }

        // Body part toggles appear only when the body part override flag is on; the six layer
        // toggles always appear under this header.
        if (ImGuiBridge.collapsingHeader("NPC Studio model parts")) {
            if (FlashbackCompat.isBodyPartOverridesEnabled()) {
                // Copied so each toggle edits a local set that is written back whole; the ids are
                // the six fixed strings below.
                Set<String> hiddenBodyParts = new LinkedHashSet<>(FlashbackCompat.getHiddenBodyParts(editorState, npc));
                renderBodyPartToggle(editorState, npc, hiddenBodyParts, "head", "Head");
                renderBodyPartToggle(editorState, npc, hiddenBodyParts, "body", "Body");
                renderBodyPartToggle(editorState, npc, hiddenBodyParts, "arm_l", "Left arm");
                renderBodyPartToggle(editorState, npc, hiddenBodyParts, "arm_r", "Right arm");
                renderBodyPartToggle(editorState, npc, hiddenBodyParts, "leg_l", "Left leg");
                renderBodyPartToggle(editorState, npc, hiddenBodyParts, "leg_r", "Right leg");
            }
            // This set is mutated by renderModelPartToggle and then passed back to
            // setHiddenModelParts.
            EnumSet<class_1664> hiddenParts = FlashbackCompat.getHiddenModelParts(editorState, npc);
            renderModelPartToggle(editorState, npc, hiddenParts, class_1664.field_7563, "Hat layer");
            renderModelPartToggle(editorState, npc, hiddenParts, class_1664.field_7564, "Jacket layer");
            renderModelPartToggle(editorState, npc, hiddenParts, class_1664.field_7568, "Left sleeve layer");
            renderModelPartToggle(editorState, npc, hiddenParts, class_1664.field_7570, "Right sleeve layer");
            renderModelPartToggle(editorState, npc, hiddenParts, class_1664.field_7566, "Left pants leg layer");
            renderModelPartToggle(editorState, npc, hiddenParts, class_1664.field_7565, "Right pants leg layer");
        }
    }

    /**
     * The field starts from the stored override, or "" when there is none, and the hint shows the
     * effective name from NametagDefaults, falling back to "Name". inputTextWithHint returns true
     * on frames where the text changed, and only then is the buffer saved, so the override follows
     * each edit.
     */
    private static void renderNameOverride(Object editorState, RalriLioEntity npc) {
        String nameOverride = FlashbackCompat.getNameOverride(editorState, npc);
        String current = nameOverride != null ? nameOverride : "";
        Object input = getNameInput(npc.method_5667(), current);
        if (input == null) {
            return;
        }

        String hint = npc.getData() != null ? NametagDefaults.getEffectiveName(npc.getData()) : "";
        if (hint == null || hint.isBlank()) {
            hint = "Name";
        }
        ImGuiBridge.setNextItemWidth(320);
        if (!ImGuiBridge.inputTextWithHint("Name##ralrilio_name", hint, input)) {
            return;
        }

        String updated = ImGuiBridge.inputString(input);
        FlashbackCompat.setNameOverride(editorState, npc, updated);
        // Recording the value just written means that if the override reads back as the same
        // string, next frame's comparison finds no change and the buffer stays as typed.
        LAST_NAME_VALUES.put(npc.method_5667(), updated != null ? updated : "");
    }

    /**
     * Creates the buffer on first use and seeds last; afterwards the buffer is overwritten only
     * when the stored value differs from last. Example: buffer holds "Bobby", the override is
     * cleared elsewhere, current becomes "", which differs from "Bobby", so the buffer is reset to
     * "". When createTextInput returns null nothing is cached and the next call tries again.
     */
    private static Object getNameInput(UUID uuid, String current) {
        if (uuid == null) {
            return null;
        }
        Object input = NAME_INPUTS.get(uuid);
        String last = LAST_NAME_VALUES.get(uuid);

        if (input == null) {
            input = ImGuiBridge.createTextInput(current);
            if (input != null) {
                NAME_INPUTS.put(uuid, input);
                LAST_NAME_VALUES.put(uuid, current);
            }
            return input;
        }

        if (!Objects.equals(last, current)) {
            ImGuiBridge.setTextInput(input, current);
            LAST_NAME_VALUES.put(uuid, current);
        }
        return input;
    }

    /**
     * Skin text is never applied while typing: Apply parses the buffer and stores only a valid
     * UUID, while invalid text leaves the override and the field as they were.
     */
    private static void renderSkinOverride(Object editorState, RalriLioEntity npc) {
        if (npc == null) {
            return;
        }

        // Passing "" means an existing buffer is never overwritten here, so typed text stays until
        // Reset clears it.
        Object input = getSkinUuidInput(npc.method_5667(), "");
        if (input != null) {
            ImGuiBridge.setNextItemWidth(260);
            ImGuiBridge.inputTextWithHint("Skin UUID##ralrilio_skin_uuid", "UUID", input);
            ImGuiBridge.sameLine();
            if (ImGuiBridge.button("Apply##ralrilio_skin_uuid_apply")) {
                UUID uuid = parseUuid(ImGuiBridge.inputString(input));
                if (uuid != null) {
                    FlashbackCompat.setSkinOverrideFromUuid(editorState, npc, uuid);
                    LAST_SKIN_UUID_VALUES.put(npc.method_5667(), uuid.toString());
                }
            }
        }

        // Upload PNG needs no text buffer, so it is drawn even when text input is unavailable.
        if (ImGuiBridge.button("Upload PNG##ralrilio_skin_file")) {
            openSkinFileDialog(editorState, npc);
        }

        // Reset appears only while an override exists, and besides clearing the override it
        // empties the UUID buffer and records "" as its last value.
        if (FlashbackCompat.hasSkinOverride(editorState, npc)) {
            ImGuiBridge.sameLine();
            if (ImGuiBridge.button("Reset skin##ralrilio_skin_reset")) {
                FlashbackCompat.clearSkinOverride(editorState, npc);
                // clear input
                Object skinInput = getSkinUuidInput(npc.method_5667(), "");
                if (skinInput != null) {
                    ImGuiBridge.setTextInput(skinInput, "");
                    LAST_SKIN_UUID_VALUES.put(npc.method_5667(), "");
                }
            }
        }
    }

    /**
     * Like getNameInput, but an existing buffer is overwritten only by non-blank text that differs
     * from last; every caller here passes "", so after creation this just returns the cached
     * buffer.
     */
    private static Object getSkinUuidInput(UUID uuid, String current) {
        if (uuid == null) {
            return null;
        }
        Object input = SKIN_UUID_INPUTS.get(uuid);
        String last = LAST_SKIN_UUID_VALUES.get(uuid);

        if (input == null) {
            input = ImGuiBridge.createTextInput(current);
            if (input != null) {
                SKIN_UUID_INPUTS.put(uuid, input);
                LAST_SKIN_UUID_VALUES.put(uuid, current);
            }
            return input;
        }

        if (!Objects.equals(last, current) && current != null && !current.isBlank()) {
            ImGuiBridge.setTextInput(input, current);
            LAST_SKIN_UUID_VALUES.put(uuid, current);
        }
        return input;
    }

    /**
     * Looks up the async file dialog by reflection on each click, opens it at field_1697's path
     * (or "" when the client or field is null) filtered to png, and waits on the returned future.
     * A non-blank String path is applied through mc.execute so the skin change runs on that
     * executor instead of the thread completing the future; any other result does nothing.
     */
    private static void openSkinFileDialog(Object editorState, RalriLioEntity npc) {
        try {
            Class<?> dialogs = Class.forName("com.moulberry.flashback.exporting.AsyncFileDialogs");
            Method open = dialogs.getMethod("openFileDialog", String.class, String.class, String.class);
            class_310 client = class_310.method_1551();
            String startDir = client != null && client.field_1697 != null
                ? client.field_1697.toPath().toString()
                : "";
            Object future = open.invoke(null, startDir, "Skin Texture", "png");
            if (future instanceof CompletableFuture<?> completable) {
                completable.thenAccept(path -> {
                    if (path instanceof String s && !s.isBlank()) {
                        class_310 mc = class_310.method_1551();
                        Runnable apply = () -> FlashbackCompat.setSkinOverrideFromFile(editorState, npc, s);
                        if (mc != null) {
                            mc.execute(apply);
                        } else {
                            apply.run();
                        }
                    }
                });
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // ignore when Flashback not present
        }
    }

    /**
     * Six fixed slots in the order main hand, off hand, head, chest, legs, feet; idPrefix ("npc"
     * or "player") keeps widget ids apart between the two callers.
     */
    private static void renderEquipmentRows(Object editorState, class_1297 entity, String idPrefix) {
        if (entity == null) {
            return;
        }
        renderEquipmentRow(editorState, entity, class_1304.field_6173, "Main hand", idPrefix);
        renderEquipmentRow(editorState, entity, class_1304.field_6171, "Off hand", idPrefix);
        renderEquipmentRow(editorState, entity, class_1304.field_6169, "Head", idPrefix);
        renderEquipmentRow(editorState, entity, class_1304.field_6174, "Chest", idPrefix);
        renderEquipmentRow(editorState, entity, class_1304.field_6172, "Legs", idPrefix);
        renderEquipmentRow(editorState, entity, class_1304.field_6166, "Feet", idPrefix);
    }

    private static void renderEquipmentRow(
        Object editorState,
        class_1297 entity,
        class_1304 slot,
        String label,
        String idPrefix
    ) {
        // The suffix is shared by the field, Apply and Reset ids, each adding its own ending so
        // the three widgets stay distinct.
        String suffix = "##ralrilio_" + idPrefix + "_equipment_" + slot.method_5923();
        if (!FlashbackCompat.isCustomEquipmentOverridesEnabled()) {
            return;
        }

        // Typing only edits the buffer and the override changes on Apply. The typed text is
        // recorded as last only when setEquipmentOverride returns true, so a rejected id stays in
        // the field until the stored value changes.
        String current = FlashbackCompat.getEquipmentOverrideItemId(editorState, entity, slot);
        Object input = getEquipmentInput(entity.method_5667(), slot, current);
        if (input == null) {
            return;
        }

        ImGuiBridge.setNextItemWidth(180);
        ImGuiBridge.inputTextWithHint(label + " item" + suffix + "_item", "minecraft:item", input);
        ImGuiBridge.sameLine();
        if (ImGuiBridge.button("Apply" + suffix + "_apply")) {
            if (FlashbackCompat.setEquipmentOverride(editorState, entity, slot, ImGuiBridge.inputString(input))) {
                LAST_EQUIPMENT_VALUES.put(equipmentInputKey(entity.method_5667(), slot), ImGuiBridge.inputString(input));
            }
        }
        if (FlashbackCompat.hasEquipmentOverride(editorState, entity, slot)) {
            ImGuiBridge.sameLine();
            if (ImGuiBridge.button("Reset" + suffix + "_reset")) {
                // Emptying the buffer and recording "" together keep the next frame's comparison
                // from refilling it, provided the stored id then reads back as empty.
                FlashbackCompat.clearEquipmentOverride(editorState, entity, slot);
                ImGuiBridge.setTextInput(input, "");
                LAST_EQUIPMENT_VALUES.put(equipmentInputKey(entity.method_5667(), slot), "");
            }
        }
    }

    /**
     * Same lazy create-and-sync as getNameInput, with a null current treated as "" so a slot
     * without an override shows an empty field.
     */
    private static Object getEquipmentInput(UUID uuid, class_1304 slot, String current) {
        String key = equipmentInputKey(uuid, slot);
        Object input = EQUIPMENT_INPUTS.get(key);
        String safeCurrent = current != null ? current : "";
        String last = LAST_EQUIPMENT_VALUES.get(key);

        if (input == null) {
            input = ImGuiBridge.createTextInput(safeCurrent);
            if (input != null) {
                EQUIPMENT_INPUTS.put(key, input);
                LAST_EQUIPMENT_VALUES.put(key, safeCurrent);
            }
            return input;
        }

        if (!Objects.equals(last, safeCurrent)) {
            ImGuiBridge.setTextInput(input, safeCurrent);
            LAST_EQUIPMENT_VALUES.put(key, safeCurrent);
        }
        return input;
    }

    /**
     * Builds "uuid|slotId"; a null uuid becomes "unknown", so all such entities share one buffer
     * per slot, and a null slot leaves the slot part empty.
     */
    private static String equipmentInputKey(UUID uuid, class_1304 slot) {
        String entityKey = uuid != null ? uuid.toString() : "unknown";
        String slotKey = slot != null ? EquipmentSlotIds.fromEquipmentSlot(slot) : "";
        return entityKey + "|" + slotKey;
    }

    /**
     * Trims before parsing; blank or malformed text gives null, e.g. "not-a-uuid" throws in
     * UUID.fromString and returns null.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Same flip-and-push pattern as renderCustomPartToggle, using the constant's name() as the
     * ImGui id.
     */
    private static void renderModelPartToggle(
        Object editorState,
        RalriLioEntity npc,
        EnumSet<class_1664> hiddenParts,
        class_1664 part,
        String label
    ) {
        boolean hidden = hiddenParts.contains(part);
        if (!ImGuiBridge.checkbox("Render " + label + "##ralrilio_part_" + part.name(), !hidden)) {
            return;
        }

        if (hidden) {
            hiddenParts.remove(part);
        } else {
            hiddenParts.add(part);
        }
        FlashbackCompat.setHiddenModelParts(editorState, npc, hiddenParts);
    }

    /**
     * Same flip pattern for the six fixed body part ids, writing through setHiddenBodyParts like
     * the outliner does.
     */
    private static void renderBodyPartToggle(
        Object editorState,
        RalriLioEntity npc,
        Set<String> hiddenParts,
        String partId,
        String label
    ) {
        boolean hidden = hiddenParts.contains(partId);
        if (!ImGuiBridge.checkbox("Render " + label + "##ralrilio_body_part_" + partId, !hidden)) {
            return;
        }

        if (hidden) {
            hiddenParts.remove(partId);
        } else {
            hiddenParts.add(partId);
        }
        FlashbackCompat.setHiddenBodyParts(editorState, npc, hiddenParts);
    }

    /**
     * Resolves ImGui methods once and calls them reflectively. Two flags split the widgets:
     * available covers the core calls, textInputAvailable covers the ImString text fields. invoke
     * failures clear available; invokeOptional failures, including those from text, sameLine and
     * setNextItemWidth, clear textInputAvailable. Since initialization never reruns, a cleared
     * flag stays cleared for the life of the class.
     */
    private static final class ImGuiBridge {
        private static boolean initialized;
        private static boolean available;
        private static boolean textInputAvailable;

        private static Method separator;
        private static Method collapsingHeader;
        private static Method text;
        private static Method checkbox;
        private static Method button;
        private static Method sameLine;
        private static Method setNextItemWidth;
        private static Method inputTextWithHint;
        private static Method createResizableImString;
        private static Method setImString;
        private static Method getImString;

        /**
         * Runs the one-time lookup; also false once any core call has thrown, since invoke clears
         * available.
         */
        private static boolean isAvailable() {
            ensureInitialized();
            return available;
        }

        private static void separator() {
            invokeVoid(separator);
        }

        /**
         * A null result from a missing method or failed call reads as false, so headers stay
         * closed and buttons and checkboxes never report clicks.
         */
        private static boolean collapsingHeader(String label) {
            Object result = invoke(collapsingHeader, label);
            return result instanceof Boolean bool && bool;
        }

        private static void text(String value) {
            invokeOptional(text, value != null ? value : "");
        }

        private static boolean checkbox(String label, boolean value) {
            Object result = invoke(checkbox, label, value);
            return result instanceof Boolean bool && bool;
        }

        private static boolean button(String label) {
            Object result = invoke(button, label);
            return result instanceof Boolean bool && bool;
        }

        private static void sameLine() {
            invokeOptional(sameLine);
        }

        private static void setNextItemWidth(float width) {
            invokeOptional(setNextItemWidth, width);
        }

        /**
         * Returns null when text input is unavailable; callers treat null as a reason to skip the
         * field.
         */
        private static Object createTextInput(String value) {
            ensureInitialized();
            if (!textInputAvailable) {
                return null;
            }
            return invokeOptional(createResizableImString, value != null ? value : "");
        }

        private static void setTextInput(Object input, String value) {
            if (input == null || !textInputAvailable) {
                return;
            }
            // set is an instance method of the buffer, so it goes through invokeOptionalInstance
            // with the buffer as receiver.
            invokeOptionalInstance(setImString, input, value != null ? value : "");
        }

        /**
         * Reads through the helper's getString; any non-String result, including a failed call,
         * gives "".
         */
        private static String inputString(Object input) {
            if (input == null || !textInputAvailable) {
                return "";
            }
            Object result = invokeOptional(getImString, input);
            return result instanceof String s ? s : "";
        }

        private static boolean inputTextWithHint(String label, String hint, Object input) {
            if (input == null || !textInputAvailable) {
                return false;
            }
            Object result = invokeOptional(inputTextWithHint, label, hint, input);
            return result instanceof Boolean bool && bool;
        }

        /**
         * initialized is set before the lookups, so a failed lookup is never retried. The core
         * widgets must all resolve or nothing is available; text and sameLine may be missing and
         * stay null, which their wrappers turn into no-ops; the text input group resolves as a
         * unit and its failure only switches off text fields.
         */
        private static void ensureInitialized() {
            if (initialized) {
                return;
            }
            initialized = true;
            try {
                Class<?> imgui = Class.forName("imgui.moulberry90.ImGui");
                separator = imgui.getMethod("separator");
                collapsingHeader = imgui.getMethod("collapsingHeader", String.class);
                try {
                    text = imgui.getMethod("text", String.class);
                } catch (NoSuchMethodException ignored) {
                    text = null;
                }
                checkbox = imgui.getMethod("checkbox", String.class, boolean.class);
                button = imgui.getMethod("button", String.class);
                try {
                    sameLine = imgui.getMethod("sameLine");
                } catch (NoSuchMethodException ignored) {
                    sameLine = null;
                }

                try {
                    Class<?> imString = Class.forName("imgui.moulberry90.type.ImString");
                    Class<?> helper = Class.forName("com.moulberry.flashback.editor.ui.ImGuiHelper");
                    setNextItemWidth = imgui.getMethod("setNextItemWidth", float.class);
                    inputTextWithHint = imgui.getMethod("inputTextWithHint", String.class, String.class, imString);
                    createResizableImString = helper.getMethod("createResizableImString", String.class);
                    setImString = imString.getMethod("set", String.class);
                    getImString = helper.getMethod("getString", imString);
                    textInputAvailable = true;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    textInputAvailable = false;
                }

                available = true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                available = false;
                textInputAvailable = false;
            }
        }

        /**
         * Discards the result; a failure still clears available through invoke.
         */
        private static void invokeVoid(Method method, Object... args) {
            invoke(method, args);
        }

        /**
         * Static call; any exception is swallowed and clears available, so renderNpcControls stops
         * drawing from its next call on.
         */
        private static Object invoke(Method method, Object... args) {
            if (method == null) {
                return null;
            }
            try {
                return method.invoke(null, args);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                available = false;
                return null;
            }
        }

        /**
         * Same as invoke, but a failure clears textInputAvailable instead, leaving the core
         * widgets usable.
         */
        private static Object invokeOptional(Method method, Object... args) {
            if (method == null) {
                return null;
            }
            try {
                return method.invoke(null, args);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                textInputAvailable = false;
                return null;
            }
        }

        /**
         * Instance variant for methods on the buffer itself; a null owner returns null without any
         * call.
         */
        private static Object invokeOptionalInstance(Method method, Object owner, Object... args) {
            if (method == null || owner == null) {
                return null;
            }
            try {
                return method.invoke(owner, args);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                textInputAvailable = false;
                return null;
            }
        }
    }
}
