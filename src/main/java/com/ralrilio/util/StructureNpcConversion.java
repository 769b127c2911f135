/*
 * Turns a set of world blocks into a single prop NPC entity. It filters the given positions
 * through the block-NPC checks and measures their block bounding box. Each block's state and
 * block-entity data are recorded as a part offset from an anchor, then one entity is spawned at
 * that anchor and the source blocks are optionally cleared. Blocks are removed only after a
 * successful spawn. Null or empty input, an all-rejected selection, or a failed creation or spawn
 * returns null.
 */
package com.ralrilio.util;

import com.ralrilio.NametagDefaults;
import com.ralrilio.RalriLioMod;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.BlockNpcData;
import com.ralrilio.data.Double3;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.data.StructureNpcPart;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.RalriLioEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;

public final class StructureNpcConversion {
    public static final String STRUCTURE_NPC_SINGULAR = "PropNPC";
    public static final String STRUCTURE_NPC_PLURAL = "PropNPCs";
    /**
     * Prop NPCs are created with shadow rendering turned off.
     */
    private static final VisualModifiers STRUCTURE_VISUAL_MODIFIERS =
            VisualModifiers.DEFAULT.withRenderShadow(false);

    private StructureNpcConversion() {}

    public static RalriLioEntity convertBlocksToStructureNpc(
            class_3222 player,
            class_3218 world,
            List<class_2338> rawPositions,
            boolean removeBlocks) {
        if (player == null || world == null || rawPositions == null || rawPositions.isEmpty()) return null;

        // The linked set drops duplicate positions while keeping the caller's order, which becomes
        // the order of the parts list.
        Set<class_2338> positions = new LinkedHashSet<>();
        for (class_2338 rawPos : rawPositions) {
            if (rawPos == null) continue;
            class_2338 pos = rawPos.method_10062();
            class_2680 state = world.method_8320(pos);
            if (BlockNpcConversion.canCreateBlockNpc(state) && BlockNpcConversion.canPlayerCreateBlockNpc(player, world, pos)) {
                positions.add(pos);
            }
        }
        if (positions.isEmpty()) return null;

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (class_2338 pos : positions) {
            minX = Math.min(minX, pos.method_10263());
            minY = Math.min(minY, pos.method_10264());
            minZ = Math.min(minZ, pos.method_10260());
            maxX = Math.max(maxX, pos.method_10263());
            maxY = Math.max(maxY, pos.method_10264());
            maxZ = Math.max(maxZ, pos.method_10260());
        }

        // Anchor at the horizontal center of the bottom layer
        double anchorX = (minX + maxX + 1.0) * 0.5;
        // For blocks spanning x 10 to 12, the anchor is 11.5, the middle of the three-block span.
        // anchorY is the bottom face of the lowest layer.
        double anchorY = minY;
        double anchorZ = (minZ + maxZ + 1.0) * 0.5;
        List<StructureNpcPart> parts = new ArrayList<>(positions.size());
        for (class_2338 pos : positions) {
            class_2680 state = world.method_8320(pos);
            class_2586 blockEntity = world.method_8321(pos);
            // Block-entity data is captured with the world's registry access so each part carries
            // it alongside its state.
            class_2487 blockEntityNbt = blockEntity != null
                    ? blockEntity.method_38244(world.method_30349())
                    : null;
            // Offsets use block centres horizontally and block bottoms vertically. In the example
            // above, the block at x 10 sits at -1.0 and the lowest layer sits at y 0.
            parts.add(new StructureNpcPart(
                    pos.method_10263() + 0.5 - anchorX,
                    pos.method_10264() - anchorY,
                    pos.method_10260() + 0.5 - anchorZ,
                    new BlockNpcData(state, blockEntityNbt)));
        }

        // Sizes count blocks inclusively, e.g. x 10 to 12 gives a width of 3.
        StructureNpcData structureData = new StructureNpcData(parts, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        ModelData model = new ModelData("structure", "ralrilio:prop",
                ModelData.DEFAULT_PLAYER_MODEL, "", BlockNpcData.DEFAULT, structureData);
        // The transform stays at zero offset and unit scale; placement comes from the entity
        // position set below.
        RalriLioData data = new RalriLioData(RalriLioData.DATA_VERSION,
                new TransformD(Double3.ZERO, Float3.ZERO, Float3.ONE, 1.0f),
                model,
                AppearanceData.DEFAULT,
                PoseData.DEFAULT,
                EquipmentData.DEFAULT,
                AnimationStates.DEFAULT,
                STRUCTURE_VISUAL_MODIFIERS);

        RalriLioEntity entity = RalriLioMod.entityTypeFor(data).method_5883(world, class_3730.field_16462);
        if (entity == null) return null;
        // Data, position and hitbox are set before the entity is added, so it enters the world
        // with its final name and box.
        entity.setData(NametagDefaults.applyAutoName(data, world, entity.method_5667(), false));
        entity.method_5808(anchorX, anchorY, anchorZ, 0.0f, 0.0f);
        entity.updateHitboxFromTransform();
        // If the world refuses the entity, the method returns before touching any blocks, so the
        // selection stays in place.
        if (!world.method_8649(entity)) return null;

        if (removeBlocks) {
            // Each block is cleared only here, after its state and block-entity data were copied
            // into the parts.
            for (class_2338 pos : positions) {
                world.method_8544(pos);
                world.method_8652(pos, class_2246.field_10124.method_9564(), 3 | 16);
            }
        }
        return entity;
    }
}
