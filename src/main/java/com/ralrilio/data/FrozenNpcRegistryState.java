/*
 * Tracks a per-world set of block positions with no data attached to them. add, addAll and remove
 * report whether the set changed and call method_80 only in that case. positions() returns a copy
 * sorted by x, then y, then z. Saving writes each position as an x/y/z compound in a "positions"
 * list, and loading reads them back with 0 for any missing coordinate.
 */
package com.ralrilio.data;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

/**
 * Saved world state holding a set of positions, persisted under "ralrilio_frozen_npcs".
 */
public final class FrozenNpcRegistryState extends class_18 {
    public static final class_10741<FrozenNpcRegistryState> TYPE = new class_10741<>(
            "ralrilio_frozen_npcs",
            FrozenNpcRegistryState::new,
            class_2487.field_25128.xmap(FrozenNpcRegistryState::fromNbt, FrozenNpcRegistryState::toNbt),
            class_4284.field_19212
    );

    /**
     * The LinkedHashSet drops duplicate positions; add and addAll store method_10062() of the
     * argument rather than the argument itself.
     */
    private final Set<class_2338> positions = new LinkedHashSet<>();

    public static FrozenNpcRegistryState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    /**
     * Sorted copy; for example, (2,0,0), (1,5,5) and (1,0,9) come out as (1,0,9), (1,5,5),
     * (2,0,0).
     */
    public List<class_2338> positions() {
        return positions.stream()
                .sorted(Comparator.comparingInt(class_2382::method_10263)
                        .thenComparingInt(class_2382::method_10264)
                        .thenComparingInt(class_2382::method_10260))
                .toList();
    }

    public boolean contains(class_2338 pos) {
        return pos != null && positions.contains(pos);
    }

    public boolean add(class_2338 pos) {
        if (pos == null) {
            return false;
        }
        boolean changed = positions.add(pos.method_10062());
        if (changed) {
            method_80();
        }
        return changed;
    }

    /**
     * changed is OR-ed over every add, so a single new position among duplicates is enough to
     * return true and call method_80 once.
     */
    public boolean addAll(Collection<class_2338> newPositions) {
        if (newPositions == null || newPositions.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (class_2338 pos : newPositions) {
            if (pos != null) {
                changed |= positions.add(pos.method_10062());
            }
        }
        if (changed) {
            method_80();
        }
        return changed;
    }

    public boolean remove(class_2338 pos) {
        if (pos == null) {
            return false;
        }
        // Set.remove matches by equals, so the argument does not need to be the stored instance.
        boolean changed = positions.remove(pos);
        if (changed) {
            method_80();
        }
        return changed;
    }

    private class_2487 toNbt() {
        class_2487 root = new class_2487();
        class_2499 list = new class_2499();
        for (class_2338 pos : positions) {
            class_2487 compound = new class_2487();
            compound.method_10569("x", pos.method_10263());
            compound.method_10569("y", pos.method_10264());
            compound.method_10569("z", pos.method_10260());
            list.add(compound);
        }
        root.method_10566("positions", list);
        return root;
    }

    /**
     * Loading puts positions straight into the set, skipping non-compound elements, and does not
     * call method_80.
     */
    private static FrozenNpcRegistryState fromNbt(class_2487 root) {
        FrozenNpcRegistryState state = new FrozenNpcRegistryState();
        if (root == null) {
            return state;
        }
        class_2499 list = root.method_68569("positions");
        for (class_2520 element : list) {
            if (element instanceof class_2487 compound) {
                state.positions.add(new class_2338(
                        compound.method_68083("x", 0),
                        compound.method_68083("y", 0),
                        compound.method_68083("z", 0)
                ));
            }
        }
        return state;
    }
}
