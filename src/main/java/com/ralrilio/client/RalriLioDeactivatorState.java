/*
 * Client-side registry of NPC ids and block positions that have been switched off, held in two
 * static sets. The sets belong to one world: updateWorld empties them whenever it sees a different
 * world instance, and resetOnDisconnect empties them and forgets the world. Each change to the
 * block set, except the clearing in updateWorld, requests a re-render of that position's section
 * through the world renderer accessor. NPC changes request no re-render here.
 */
package com.ralrilio.client;

import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.WorldRendererAccessor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class RalriLioDeactivatorState {
    private static final Set<UUID> DEACTIVATED = new HashSet<>();
    private static final Set<class_2338> DEACTIVATED_BLOCKS = new HashSet<>();
    /**
     * Compared by reference in updateWorld; it is null after a disconnect, so the next non-null
     * world counts as new.
     */
    private static class_638 lastWorld;

    private RalriLioDeactivatorState() {
    }

    public static void resetOnDisconnect() {
        // clearAll runs first, so the cleared blocks' sections are re-rendered before the world is
        // forgotten.
        clearAll();
        lastWorld = null;
    }

    public static void updateWorld(class_638 world) {
        // Clears both sets without scheduling re-renders, unlike clearAll.
        if (world != lastWorld) {
            DEACTIVATED.clear();
            DEACTIVATED_BLOCKS.clear();
            lastWorld = world;
        }
    }

    public static boolean isDeactivated(RalriLioEntity entity) {
        return entity != null && isDeactivated(entity.method_5667());
    }

    public static boolean isDeactivated(UUID npcId) {
        return npcId != null && DEACTIVATED.contains(npcId);
    }

    public static boolean deactivate(RalriLioEntity entity) {
        return entity != null && deactivate(entity.method_5667());
    }

    /**
     * Returns true only when the id was not already present; null gives false.
     */
    public static boolean deactivate(UUID npcId) {
        if (npcId == null) {
            return false;
        }
        return DEACTIVATED.add(npcId);
    }

    public static boolean activate(RalriLioEntity entity) {
        return entity != null && activate(entity.method_5667());
    }

    /**
     * Returns true only when the id was present and has been removed.
     */
    public static boolean activate(UUID npcId) {
        if (npcId == null) {
            return false;
        }
        return DEACTIVATED.remove(npcId);
    }

    /**
     * Returns the new state, where true means the NPC is now deactivated; a null id gives false,
     * the same as an active result.
     */
    public static boolean toggle(UUID npcId) {
        if (npcId == null) {
            return false;
        }
        if (DEACTIVATED.contains(npcId)) {
            DEACTIVATED.remove(npcId);
            return false;
        }
        DEACTIVATED.add(npcId);
        return true;
    }

    public static boolean isBlockDeactivated(class_2338 pos) {
        return pos != null && DEACTIVATED_BLOCKS.contains(pos);
    }

    /**
     * A read-only view: it follows later changes to the set but cannot be used to change it.
     */
    public static java.util.Set<class_2338> getDeactivatedBlocks() {
        return java.util.Collections.unmodifiableSet(DEACTIVATED_BLOCKS);
    }

    public static boolean deactivateBlock(class_2338 pos) {
        if (pos == null) {
            return false;
        }
        // A re-render is requested only when the set actually changed, so repeating a call with
        // the same position schedules nothing.
        boolean changed = DEACTIVATED_BLOCKS.add(pos.method_10062());
        if (changed) {
            scheduleSectionRender(pos);
        }
        return changed;
    }

    public static boolean activateBlock(class_2338 pos) {
        if (pos == null) {
            return false;
        }
        boolean changed = DEACTIVATED_BLOCKS.remove(pos);
        if (changed) {
            scheduleSectionRender(pos);
        }
        return changed;
    }

    public static boolean toggleBlock(class_2338 pos) {
        if (pos == null) {
            return false;
        }
        // Unlike deactivateBlock and activateBlock, the state always flips here, so the section is
        // always re-rendered.
        boolean nowDeactivated;
        if (DEACTIVATED_BLOCKS.contains(pos)) {
            DEACTIVATED_BLOCKS.remove(pos);
            nowDeactivated = false;
        } else {
            DEACTIVATED_BLOCKS.add(pos.method_10062());
            nowDeactivated = true;
        }
        scheduleSectionRender(pos);
        return nowDeactivated;
    }

    public static void clearAll() {
        // Positions are copied before clearing, so every section that held a deactivated block can
        // be re-rendered afterward; an empty set skips the copy.
        Set<class_2338> blocksToRefresh = DEACTIVATED_BLOCKS.isEmpty()
                ? java.util.Set.of()
                : new HashSet<>(DEACTIVATED_BLOCKS);
        DEACTIVATED.clear();
        DEACTIVATED_BLOCKS.clear();
        for (class_2338 pos : blocksToRefresh) {
            scheduleSectionRender(pos);
        }
    }

    private static void scheduleSectionRender(class_2338 pos) {
        // Does nothing when the client or its world renderer is not available or lacks the
        // accessor; the set change still stands.
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1769 == null) {
            return;
        }
        if (client.field_1769 instanceof WorldRendererAccessor accessor) {
            accessor.ralrilio$invokeScheduleSectionRender(pos, true);
        }
    }
}
