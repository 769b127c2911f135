/*
 * Copies an NPC, or the whole stack of NPCs riding one another, into the item's custom data, and
 * pastes it back when the item is used on a block. A copy writes under one of two keys and removes
 * the other: a lone NPC under STAMP_KEY, a group as a scene under STAMP_SCENE_KEY. A paste tries
 * the scene key first and then the single key. It spawns entities at the clicked block's
 * horizontal center, at the hit height. When the user is a class_3222, each paste runs inside
 * EditorHistoryServer.record; otherwise it runs directly. A group paste places every NPC relative
 * to the primary NPC's visual position, then rebuilds the riding links from the stored
 * attachments.
 */
package com.ralrilio.item;

import com.ralrilio.NametagDefaults;
import com.ralrilio.RalriLioMod;
import com.ralrilio.data.Double3;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.history.EditorHistoryServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_7225;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class NpcStampItem extends RalriLioToolItem {
    /**
     * Key for one NPC's serialized data; after any copy the stack holds this key or
     * STAMP_SCENE_KEY, never both.
     */
    public static final String STAMP_KEY = "RalriLioStampData";
    public static final String STAMP_SCENE_KEY = "RalriLioStampSceneData";
    /**
     * Divisor that turns the position stored in an NPC's transform into blocks, so a stored x of 8
     * becomes a 0.5 block offset.
     */
    private static final double MODEL_UNITS_PER_BLOCK = 16.0;

    public NpcStampItem(class_1792.class_1793 settings) {
        super(settings);
    }

    /**
     * Returns how many NPCs were written and whether any group member rides a vehicle that is not
     * a RalriLioEntity. A null stack or NPC writes nothing and reports a count of 0.
     */
    public static CopyResult copyFromNpc(class_1799 stack, RalriLioEntity npc, class_7225.class_7874 registries) {
        if (stack == null || npc == null) {
            return new CopyResult(0, false);
        }
        // The group is rooted at the topmost NPC vehicle above npc, so clicking any rider captures
        // the whole stack.
        List<RalriLioEntity> group = collectNpcMountGroup(npc);
        // Non-NPC vehicles are never added to the group, so they can only be reported, not stored.
        boolean omittedNonNpcMount = hasNonNpcVehicle(group);
        // The scene key must be removed before the single data is written, because method_7884
        // checks the scene key first and would otherwise paste an older group.
        if (group.size() <= 1) {
            class_2487 stampData = npc.getPersistentData().toNbt(registries);
            class_9279.method_57452(class_9334.field_49628, stack, nbt -> {
                nbt.method_10551(STAMP_SCENE_KEY);
                nbt.method_10566(STAMP_KEY, stampData);
            });
            return new CopyResult(1, omittedNonNpcMount);
        }

        // Removing STAMP_KEY keeps stale single data from sitting next to the new scene.
        class_2487 sceneData = buildMountedStampScene(npc, group, registries);
        class_9279.method_57452(class_9334.field_49628, stack, nbt -> {
            nbt.method_10551(STAMP_KEY);
            nbt.method_10566(STAMP_SCENE_KEY, sceneData);
        });
        return new CopyResult(group.size(), omittedNonNpcMount);
    }

    /**
     * Using the stamp on an NPC copies it, or its mounted group, into the stack.
     */
    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 entity, class_1268 hand) {
        // Any other entity returns class_1269.field_5811 and leaves the stack untouched.
        if (!(entity instanceof RalriLioEntity npc)) {
            return class_1269.field_5811;
        }
        // When the user's world reports method_8608(), the method returns without copying, so only
        // the other side writes the stamp and sends the messages.
        if (user.method_73183().method_8608()) {
            return class_1269.field_5812;
        }
        CopyResult result = copyFromNpc(stack, npc, user.method_56673());
        // The label names the group size when more than one NPC was written, for example "mounted
        // group (3 NPCs)".
        RalriLioMod.sendStudioAction(user, "Copied", 0x63D68B,
                result.npcCount() > 1 ? "mounted group (" + result.npcCount() + " NPCs)" : "NPC", false);
        if (result.omittedNonNpcMount()) {
            RalriLioMod.sendStudioMessage(user, "Mounts that are not NPCs were not copied.", 0xFFD36A, false);
        }
        return class_1269.field_5812;
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 world = context.method_8045();
        if (world.method_8608()) {
            return class_1269.field_5812;
        }

        class_1799 stack = context.method_8041();
        if (stack == null) {
            return class_1269.field_5814;
        }

        class_243 hitPos = context.method_17698();
        // X and Z snap to the center of the clicked block, so block x 10 gives 10.5, while Y keeps
        // the exact hit height and the paste lands on the surface that was clicked.
        class_243 base = new class_243(
                context.method_8037().method_10263() + 0.5,
                hitPos.field_1351,
                context.method_8037().method_10260() + 0.5
        );
        class_9279 customData = stack.method_58695(class_9334.field_49628, class_9279.field_49302);
        class_2487 tag = customData.method_57461();
        // An empty tag and a tag holding neither key are both reported as an empty stamp.
        if (tag.method_33133() || (!tag.method_10545(STAMP_KEY) && !tag.method_10545(STAMP_SCENE_KEY))) {
            if (context.method_8036() != null) {
                RalriLioMod.sendStudioMessage(context.method_8036(), "Stamp is empty. Right-click an NPC to copy.", 0xFFD36A, false);
            }
            return class_1269.field_5814;
        }

        class_3218 serverWorld = (class_3218) world;

        // An empty scene compound falls through to the single-NPC branches below.
        class_2487 sceneData = tag.method_68568(STAMP_SCENE_KEY);
        if (!sceneData.method_33133()) {
            int pasted = pasteMountedGroupWithHistory(sceneData, serverWorld, context.method_8036(), base);
            if (pasted <= 0) {
                if (context.method_8036() != null) {
                    RalriLioMod.sendStudioMessage(context.method_8036(), "Failed to paste mounted group", 0xFF7474, false);
                }
                return class_1269.field_5814;
            }
            if (context.method_8036() != null) {
                RalriLioMod.sendStudioAction(context.method_8036(), "Pasted", 0x63D68B, "mounted group (" + pasted + " NPCs)", false);
            }
            return class_1269.field_5812;
        }

        class_2487 stampData = tag.method_68568(STAMP_KEY);
        // Single data that carries its own "npcs" list is pasted through the group path.
        if (!stampData.method_33133() && stampData.method_10545("npcs")) {
            int pasted = pasteMountedGroupWithHistory(stampData, serverWorld, context.method_8036(), base);
            if (pasted <= 0) {
                if (context.method_8036() != null) {
                    RalriLioMod.sendStudioMessage(context.method_8036(), "Failed to paste mounted group", 0xFF7474, false);
                }
                return class_1269.field_5814;
            }
            if (context.method_8036() != null) {
                RalriLioMod.sendStudioAction(context.method_8036(), "Pasted", 0x63D68B, "mounted group (" + pasted + " NPCs)", false);
            }
            return class_1269.field_5812;
        }
        // Reached, for example, when the tag has only an empty compound under the scene key and
        // nothing under STAMP_KEY.
        if (stampData.method_33133()) {
            if (context.method_8036() != null) {
                RalriLioMod.sendStudioMessage(context.method_8036(), "Stamp is empty. Right-click an NPC to copy.", 0xFFD36A, false);
            }
            return class_1269.field_5814;
        }
        RalriLioData data = RalriLioData.fromNbt(stampData, serverWorld.method_30349());
        boolean pasted = pasteSingleWithHistory(data, serverWorld, context.method_8036(), base);
        // A failed single paste returns field_5814 without sending a message, unlike the group
        // branches.
        if (!pasted) {
            return class_1269.field_5814;
        }
        if (context.method_8036() != null) {
            RalriLioMod.sendStudioAction(context.method_8036(), "Pasted", 0x63D68B, "NPC", false);
        }

        return class_1269.field_5812;
    }

    /**
     * The one-element array lets the lambda hand its result back. It is read after record or run
     * returns and keeps false when the mutation has not run. Null data, world or base fails before
     * anything is recorded.
     */
    private static boolean pasteSingleWithHistory(RalriLioData data, class_3218 world, class_1657 player, class_243 base) {
        if (data == null || world == null || base == null) {
            return false;
        }
        boolean[] pasted = new boolean[] {false};
        Runnable mutation = () -> pasted[0] = pasteSingle(data, world, player, base);
        if (player instanceof class_3222 serverPlayer) {
            EditorHistoryServer.record(serverPlayer, "Stamp NPC", EditorHistoryServer.ScopePreference.GLOBAL, mutation);
        } else {
            mutation.run();
        }
        return pasted[0];
    }

    private static boolean pasteSingle(RalriLioData data, class_3218 world, class_1657 player, class_243 base) {
        // The stored transform position is cleared, and unlike the group paste the entity stays
        // exactly at base, ignoring that offset.
        RalriLioData spawnData = withoutViewportPosition(data);
        RalriLioEntity entity = RalriLioMod.entityTypeFor(spawnData)
                .method_5883(world, class_3730.field_16462);
        if (entity == null) {
            return false;
        }

        float yaw = 0f;
        if (player != null) {
            // Face the pasted NPC toward the player.
            yaw = class_3532.method_15393(player.method_36454() + 180f);
        }
        entity.method_5808(base.field_1352, base.field_1351, base.field_1350, yaw, 0f);
        RalriLioData resolved = NametagDefaults.applyAutoName(spawnData, world, entity.method_5667(), true);
        // setData comes before updateHitboxFromTransform so the hitbox is built from the resolved
        // data, not the entity's defaults.
        entity.setData(resolved);
        entity.updateHitboxFromTransform();

        // Success is whatever method_8649 reports for adding the entity to the world.
        return world.method_8649(entity);
    }

    /**
     * Climbs vehicles while they are RalriLioEntity instances, stopping at a non-NPC vehicle or at
     * a UUID already seen, so a riding loop cannot spin forever. A null click gives an empty list.
     */
    public static List<RalriLioEntity> collectNpcMountGroup(RalriLioEntity clicked) {
        List<RalriLioEntity> group = new ArrayList<>();
        if (clicked == null) {
            return group;
        }

        RalriLioEntity root = clicked;
        Set<UUID> vehicleSeen = new HashSet<>();
        vehicleSeen.add(root.method_5667());
        while (root.method_5854() instanceof RalriLioEntity vehicle && vehicleSeen.add(vehicle.method_5667())) {
            root = vehicle;
        }

        // List order sets the scene ids e0, e1 and so on later: the root comes first, then each
        // passenger's subtree depth-first in passenger order.
        collectNpcPassengers(root, group, new HashSet<>());
        return group;
    }

    private static void collectNpcPassengers(RalriLioEntity npc, List<RalriLioEntity> group, Set<UUID> seen) {
        // The seen set stops repeats. Non-NPC passengers, and anything riding them, are left out
        // of the group.
        if (npc == null || !seen.add(npc.method_5667())) {
            return;
        }
        group.add(npc);
        for (class_1297 passenger : npc.method_5685()) {
            if (passenger instanceof RalriLioEntity passengerNpc) {
                collectNpcPassengers(passengerNpc, group, seen);
            }
        }
    }

    /**
     * Only vehicles are checked, so a non-NPC passenger is dropped without being reported.
     */
    private static boolean hasNonNpcVehicle(List<RalriLioEntity> group) {
        if (group == null || group.isEmpty()) {
            return false;
        }
        for (RalriLioEntity npc : group) {
            class_1297 vehicle = npc.method_5854();
            if (vehicle != null && !(vehicle instanceof RalriLioEntity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes four parallel lists indexed like group: serialized data, absolute position, offset
     * from the primary NPC, and the id "e"+i. The primary is clicked's index, or 0 when clicked is
     * missing, since indexOf returns -1.
     */
    public static class_2487 buildMountedStampScene(RalriLioEntity clicked, List<RalriLioEntity> group, class_7225.class_7874 registries) {
        class_2487 scene = new class_2487();
        scene.method_10569("scene_version", 1);
        int primaryIndex = Math.max(0, group.indexOf(clicked));
        scene.method_10569("primary_index", primaryIndex);

        Map<UUID, String> sceneIdByNpc = new HashMap<>();
        class_2499 npcs = new class_2499();
        class_2499 positions = new class_2499();
        class_2499 offsets = new class_2499();
        class_2499 sceneIds = new class_2499();
        // With an empty group, index 0 is out of range and clicked's own position is used.
        class_243 primaryPos = primaryIndex >= 0 && primaryIndex < group.size()
                ? entityPos(group.get(primaryIndex))
                : entityPos(clicked);

        for (int i = 0; i < group.size(); i++) {
            RalriLioEntity npc = group.get(i);
            String sceneId = "e" + i;
            sceneIdByNpc.put(npc.method_5667(), sceneId);
            sceneIds.add(class_2519.method_23256(sceneId));
            npcs.add(npc.getPersistentData().toNbt(registries));
            class_243 pos = entityPos(npc);
            class_2487 posTag = new class_2487();
            posTag.method_10549("x", pos.field_1352);
            posTag.method_10549("y", pos.field_1351);
            posTag.method_10549("z", pos.field_1350);
            positions.add(posTag);

            // For example, a primary at (10, 64, 10) and a rider at (10, 65.2, 10) give dy 1.2.
            class_243 offset = pos.method_1020(primaryPos);
            class_2487 offsetTag = new class_2487();
            offsetTag.method_10549("dx", offset.field_1352);
            offsetTag.method_10549("dy", offset.field_1351);
            offsetTag.method_10549("dz", offset.field_1350);
            offsets.add(offsetTag);
        }

        class_2499 attachments = new class_2499();
        // This is a second pass because every id must be assigned before any link refers to it.
        // Links to vehicles outside the group map to null and are skipped.
        for (int i = 0; i < group.size(); i++) {
            RalriLioEntity passenger = group.get(i);
            class_1297 vehicle = passenger.method_5854();
            if (!(vehicle instanceof RalriLioEntity vehicleNpc)) {
                continue;
            }
            String passengerId = sceneIdByNpc.get(passenger.method_5667());
            String vehicleId = sceneIdByNpc.get(vehicleNpc.method_5667());
            if (passengerId == null || vehicleId == null || passengerId.equals(vehicleId)) {
                continue;
            }
            class_2487 attachment = new class_2487();
            attachment.method_10582("passenger_id", passengerId);
            attachment.method_10582("vehicle_id", vehicleId);
            // seat_index is the passenger's place in its vehicle's passenger list, and order is
            // its group index.
            attachment.method_10569("seat_index", vehicle.method_5685().indexOf(passenger));
            attachment.method_10569("order", i);
            attachment.method_10556("enabled", true);
            attachments.add(attachment);
        }

        scene.method_10566("npcs", npcs);
        scene.method_10566("scene_positions", positions);
        scene.method_10566("scene_offsets", offsets);
        scene.method_10566("scene_entity_ids", sceneIds);
        // The attachments key is written only when at least one link exists.
        if (!attachments.isEmpty()) {
            scene.method_10566("scene_attachments", attachments);
        }
        return scene;
    }

    private static class_243 entityPos(class_1297 entity) {
        return new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321());
    }

    private static class_243 viewportPositionOffset(RalriLioData data) {
        return data != null ? viewportPositionOffset(data.transform()) : class_243.field_1353;
    }

    /**
     * The overload taking RalriLioData treats null data the same as a null transform or position,
     * falling back to class_243.field_1353.
     */
    private static class_243 viewportPositionOffset(com.ralrilio.data.TransformD transform) {
        if (transform == null || transform.pos() == null) {
            return class_243.field_1353;
        }
        Double3 pos = transform.pos();
        // Model units are 1/16 of a block.
        return new class_243(pos.x() / MODEL_UNITS_PER_BLOCK, pos.y() / MODEL_UNITS_PER_BLOCK, pos.z() / MODEL_UNITS_PER_BLOCK);
    }

    /**
     * Returns the same instance when the position is null or all zero. Otherwise it rebuilds the
     * data with a zero position, keeping every other field. Null data gives RalriLioData.DEFAULT.
     */
    private static RalriLioData withoutViewportPosition(RalriLioData data) {
        if (data == null) {
            return RalriLioData.DEFAULT;
        }
        com.ralrilio.data.TransformD transform = data.transform() != null ? data.transform() : com.ralrilio.data.TransformD.DEFAULT;
        Double3 pos = transform.pos();
        if (pos == null || (pos.x() == 0.0 && pos.y() == 0.0 && pos.z() == 0.0)) {
            return data;
        }
        com.ralrilio.data.TransformD zeroed = new com.ralrilio.data.TransformD(
                Double3.ZERO,
                transform.rot(),
                transform.scale(),
                transform.linkedScale(),
                transform.rotQuat()
        );
        return new RalriLioData(
                data.dataVersion(),
                zeroed,
                data.model(),
                data.appearance(),
                data.pose(),
                data.equipment(),
                data.animationStates(),
                data.visualModifiers()
        );
    }

    /**
     * Same history wrapper as the single paste, recorded as "Stamp mounted group", with the spawn
     * count returned through the array.
     */
    private static int pasteMountedGroupWithHistory(class_2487 sceneData, class_3218 world, class_1657 player, class_243 anchor) {
        int[] pasted = new int[] {0};
        Runnable mutation = () -> pasted[0] = pasteMountedGroup(sceneData, world, anchor);
        if (player instanceof class_3222 serverPlayer) {
            EditorHistoryServer.record(serverPlayer, "Stamp mounted group", EditorHistoryServer.ScopePreference.GLOBAL, mutation);
        } else {
            mutation.run();
        }
        return pasted[0];
    }

    /**
     * Returns the number of entities actually added; 0 means nothing was spawned or the input was
     * unusable.
     */
    private static int pasteMountedGroup(class_2487 sceneData, class_3218 world, class_243 anchor) {
        if (sceneData == null || world == null || anchor == null) {
            return 0;
        }
        class_2499 npcList = sceneData.method_68569("npcs");
        if (npcList == null || npcList.isEmpty()) {
            return 0;
        }

        // The stored primary index is clamped into the list, so 5 with three NPCs becomes 2 and a
        // negative value becomes 0.
        int primaryIndex = class_3532.method_15340(sceneData.method_68083("primary_index", 0), 0, npcList.size() - 1);
        class_2499 positions = sceneData.method_10545("scene_positions")
                ? sceneData.method_68569("scene_positions")
                : null;
        class_243 primaryPos = extractScenePosition(positions, primaryIndex);
        if (primaryPos == null) {
            primaryPos = class_243.field_1353;
        }
        RalriLioData primaryData = readNpcData(npcList.get(primaryIndex), world.method_30349());
        // The primary's visual position is its saved position plus its model offset, and each NPC
        // is placed so that point lands on anchor. For example, a primary saved at (100, 64, 100)
        // with no offset and a rider saved at (100, 65, 100) with a model y of 8 spawn the rider
        // at anchor + (0, 1.5, 0).
        class_243 primaryVisualPos = primaryPos.method_1019(viewportPositionOffset(primaryData));

        List<String> sceneIds = readSceneIds(sceneData, npcList.size());
        Map<String, RalriLioEntity> sceneIdToEntity = new HashMap<>();
        int spawned = 0;
        // The same set is passed to applyAutoName for every NPC in this paste.
        Set<String> reservedNames = new HashSet<>();
        for (int i = 0; i < npcList.size(); i++) {
            class_2520 element = npcList.get(i);
            // Skipped entries still advance i, so positions and scene ids stay aligned by index.
            if (!(element instanceof class_2487 npcNbt)) {
                continue;
            }
            RalriLioData data = RalriLioData.fromNbt(npcNbt, world.method_30349());
            class_243 viewportOffset = viewportPositionOffset(data);
            RalriLioData spawnData = withoutViewportPosition(data);
            RalriLioEntity entity = RalriLioMod.entityTypeFor(spawnData)
                    .method_5883(world, class_3730.field_16462);
            if (entity == null) {
                continue;
            }

            class_243 savedPos = extractScenePosition(positions, i);
            class_243 spawnPos = savedPos != null
                    ? anchor.method_1019(savedPos.method_1019(viewportOffset).method_1020(primaryVisualPos))
                    : anchor;
            RalriLioData resolved = NametagDefaults.applyAutoName(spawnData, world, entity.method_5667(), true, reservedNames);
            entity.setData(resolved);

            Float3 rot = resolved.transform().rot();
            // Yaw comes from the stored rotation rather than the player, so a rot.y of 30 gives
            // 150; rot.x becomes the pitch.
            float worldYaw = class_3532.method_15393(180f - rot.y());
            entity.method_5808(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350, worldYaw, rot.x());
            entity.updateHitboxFromTransform();
            // Only entities that were added get an id mapping, so links naming failed spawns are
            // skipped later.
            if (world.method_8649(entity)) {
                spawned++;
                sceneIdToEntity.put(sceneIds.get(i), entity);
            }
        }
        // Links are applied only after every entity exists, because either end of a link may
        // appear later in the list.
        applySceneAttachments(sceneData, sceneIdToEntity);
        return spawned;
    }

    /**
     * Any RuntimeException while parsing yields null, which makes the primary's model offset zero.
     * The loop's own fromNbt call has no such guard.
     */
    private static RalriLioData readNpcData(class_2520 element, class_7225.class_7874 registries) {
        if (!(element instanceof class_2487 npcNbt)) {
            return null;
        }
        try {
            return RalriLioData.fromNbt(npcNbt, registries);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static class_243 extractScenePosition(class_2499 positions, int index) {
        if (positions == null || index < 0 || index >= positions.size()) {
            return null;
        }
        class_2520 element = positions.get(index);
        if (!(element instanceof class_2487 pos)) {
            return null;
        }
        // Missing coordinates read as 0.0.
        return new class_243(
                pos.method_68563("x", 0.0),
                pos.method_68563("y", 0.0),
                pos.method_68563("z", 0.0)
        );
    }

    /**
     * Blank or missing ids become "e"+i, and ids are trimmed. Duplicates get "_"+i appended until
     * they are unique, so a second "e1" at index 2 becomes "e1_2".
     */
    private static List<String> readSceneIds(class_2487 sceneData, int count) {
        class_2499 idList = sceneData.method_10545("scene_entity_ids")
                ? sceneData.method_68569("scene_entity_ids")
                : null;
        List<String> ids = new ArrayList<>(count);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < count; i++) {
            String id = null;
            if (idList != null && i < idList.size()) {
                class_2520 element = idList.get(i);
                if (element instanceof class_2519 text) {
                    id = text.comp_3831();
                }
            }
            if (id == null || id.isBlank()) {
                id = "e" + i;
            }
            id = id.trim();
            // Suffix duplicates until the id is unique.
            while (!seen.add(id)) {
                id = id + "_" + i;
            }
            ids.add(id);
        }
        return ids;
    }

    /**
     * Links are applied in list order. A link is skipped when disabled (a missing flag counts as
     * enabled), when either id is blank, when it links an entity to itself, when an id is unknown,
     * or when it would close a riding loop.
     */
    private static void applySceneAttachments(class_2487 sceneData, Map<String, RalriLioEntity> sceneIdToEntity) {
        if (sceneData == null || sceneIdToEntity == null || sceneIdToEntity.isEmpty() || !sceneData.method_10545("scene_attachments")) {
            return;
        }
        class_2499 attachments = sceneData.method_68569("scene_attachments");
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        for (int i = 0; i < attachments.size(); i++) {
            class_2520 element = attachments.get(i);
            if (!(element instanceof class_2487 attachment) || !attachment.method_68566("enabled", true)) {
                continue;
            }
            String passengerId = attachment.method_68564("passenger_id", "").trim();
            String vehicleId = attachment.method_68564("vehicle_id", "").trim();
            if (passengerId.isBlank() || vehicleId.isBlank() || passengerId.equals(vehicleId)) {
                continue;
            }
            RalriLioEntity passenger = sceneIdToEntity.get(passengerId);
            RalriLioEntity vehicle = sceneIdToEntity.get(vehicleId);
            if (passenger == null || vehicle == null || createsRidingCycle(passenger, vehicle)) {
                continue;
            }
            passenger.method_5873(vehicle, true, false);
        }
    }

    /**
     * Walks upward from vehicle through its own vehicles; meeting passenger on the way means the
     * mount would form a loop.
     */
    private static boolean createsRidingCycle(class_1297 passenger, class_1297 vehicle) {
        if (passenger == null || vehicle == null) {
            return false;
        }
        class_1297 current = vehicle;
        while (current != null) {
            if (current == passenger) {
                return true;
            }
            current = current.method_5854();
        }
        return false;
    }

    public record CopyResult(int npcCount, boolean omittedNonNpcMount) {
    }
}
