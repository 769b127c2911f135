/*
 * Keeps per-world overlays keyed by position, each with a negative actor id, a stage clamped to
 * 0..9 and the tick of its last refresh. create hands out ids counting down from -100000000, so
 * each new overlay gets an id one lower than the previous one. The next id is saved together with
 * the overlays and recomputed on load so that it stays below every loaded id. lastRefreshTick is
 * not saved and loads as 0. State-level mutators call method_80, but Overlay.markRefreshed does
 * not.
 */
package com.ralrilio.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

public final class HammerOverlayState extends class_18 {
    /**
     * Ids start here and only decrease from this value.
     */
    private static final int FIRST_SYNTHETIC_ACTOR_ID = -100000000;
    private static final int FIRST_STAGE = 0;
    private static final int LAST_STAGE = 9;

    public static final class_10741<HammerOverlayState> TYPE = new class_10741<>(
            "ralrilio_hammer_overlays",
            HammerOverlayState::new,
            class_2487.field_25128.xmap(HammerOverlayState::fromNbt, HammerOverlayState::toNbt),
            class_4284.field_19212
    );

    private final Map<class_2338, Overlay> overlays = new LinkedHashMap<>();
    private int nextSyntheticActorId = FIRST_SYNTHETIC_ACTOR_ID;

    public static HammerOverlayState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    public boolean isEmpty() {
        return overlays.isEmpty();
    }

    /**
     * The list is a copy, but the Overlay objects in it are shared and mutable.
     */
    public List<Overlay> overlays() {
        return new ArrayList<>(overlays.values());
    }

    public Overlay get(class_2338 pos) {
        return pos != null ? overlays.get(pos) : null;
    }

    /**
     * Any overlay already at pos is replaced and its id is not reused. The stage is clamped, so 12
     * becomes 9 and -3 becomes 0.
     */
    public Overlay create(class_2338 pos, int stage, int currentTick) {
        if (pos == null) {
            return null;
        }
        Overlay overlay = new Overlay(nextSyntheticActorId--, pos.method_10062(), sanitizeStage(stage), currentTick);
        overlays.put(overlay.pos(), overlay);
        method_80();
        return overlay;
    }

    public Overlay updateStage(class_2338 pos, int stage, int currentTick) {
        // Changes the existing Overlay in place, so anyone holding it from get or overlays() sees
        // the new stage and tick.
        Overlay overlay = get(pos);
        if (overlay == null) {
            return null;
        }
        overlay.stage = sanitizeStage(stage);
        overlay.lastRefreshTick = currentTick;
        method_80();
        return overlay;
    }

    public Overlay remove(class_2338 pos) {
        if (pos == null) {
            return null;
        }
        Overlay removed = overlays.remove(pos);
        if (removed != null) {
            method_80();
        }
        return removed;
    }

    private class_2487 toNbt() {
        class_2487 root = new class_2487();
        root.method_10569("next_actor_id", nextSyntheticActorId);

        class_2499 list = new class_2499();
        for (Overlay overlay : overlays.values()) {
            list.add(overlay.toNbt());
        }
        root.method_10566("overlays", list);
        return root;
    }

    private static HammerOverlayState fromNbt(class_2487 root) {
        HammerOverlayState state = new HammerOverlayState();
        if (root == null) {
            return state;
        }

        // A saved id above the start value is pulled down to it, so a stored 5 becomes -100000000.
        state.nextSyntheticActorId = Math.min(FIRST_SYNTHETIC_ACTOR_ID, root.method_68083("next_actor_id", FIRST_SYNTHETIC_ACTOR_ID));
        // Example: with next at -100000000, an overlay without actor_id takes -100000000 and the
        // counter drops to -100000001; a second overlay with id -100000005 sets the lowest id, so
        // next ends up at min(-100000001, -100000006) = -100000006.
        int lowestActorId = state.nextSyntheticActorId;

        class_2499 list = root.method_68569("overlays");
        for (class_2520 element : list) {
            if (!(element instanceof class_2487 compound)) {
                continue;
            }
            // An overlay that lacks actor_id takes the current next id, and the check below steps
            // the counter down so the following overlay gets a fresh one.
            Overlay overlay = Overlay.fromNbt(compound, state.nextSyntheticActorId);
            if (overlay != null) {
                state.overlays.put(overlay.pos(), overlay);
                lowestActorId = Math.min(lowestActorId, overlay.actorId());
                if (overlay.actorId() == state.nextSyntheticActorId) {
                    state.nextSyntheticActorId--;
                }
            }
        }
        // Keep new ids below every id already in use
        state.nextSyntheticActorId = Math.min(state.nextSyntheticActorId, lowestActorId - 1);
        return state;
    }

    private static int sanitizeStage(int stage) {
        // Clamps into FIRST_STAGE..LAST_STAGE.
        return Math.max(FIRST_STAGE, Math.min(LAST_STAGE, stage));
    }

    /**
     * Its key in the map is its position; actorId and pos are fixed, while stage and
     * lastRefreshTick change.
     */
    public static final class Overlay {
        private final int actorId;
        private final class_2338 pos;
        private int stage;
        private int lastRefreshTick;

        private Overlay(int actorId, class_2338 pos, int stage, int lastRefreshTick) {
            this.actorId = actorId;
            this.pos = pos;
            this.stage = stage;
            this.lastRefreshTick = lastRefreshTick;
        }

        public int actorId() {
            return actorId;
        }

        public class_2338 pos() {
            return pos;
        }

        public int stage() {
            return stage;
        }

        public int lastRefreshTick() {
            return lastRefreshTick;
        }

        /**
         * Changes the tick without calling method_80; the tick is not saved in any case.
         */
        public void markRefreshed(int tick) {
            lastRefreshTick = tick;
        }

        private class_2487 toNbt() {
            // lastRefreshTick is not written; fromNbt restores it as 0.
            class_2487 compound = new class_2487();
            compound.method_10569("actor_id", actorId);
            compound.method_10569("x", pos.method_10263());
            compound.method_10569("y", pos.method_10264());
            compound.method_10569("z", pos.method_10260());
            compound.method_10569("stage", stage);
            return compound;
        }

        private static Overlay fromNbt(class_2487 compound, int fallbackActorId) {
            if (compound == null) {
                return null;
            }
            int actorId = compound.method_68083("actor_id", fallbackActorId);
            class_2338 pos = new class_2338(
                    compound.method_68083("x", 0),
                    compound.method_68083("y", 0),
                    compound.method_68083("z", 0)
            );
            // The stage is clamped again on load, so an out-of-range stored value cannot get in.
            int stage = sanitizeStage(compound.method_68083("stage", FIRST_STAGE));
            return new Overlay(actorId, pos.method_10062(), stage, 0);
        }
    }
}
