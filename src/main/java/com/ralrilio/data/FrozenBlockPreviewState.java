/*
 * Keeps a per-world map from anchor position to Entry. Each Entry records a block state and a
 * block-entity compound, a replacement preview state, a vertical height and a list of CellSnapshot
 * cells. Entries are keyed by anchor, so put replaces any earlier entry at the same anchor, while
 * get matches an exact anchor and findCovering matches any position in an entry's column. Saving
 * writes every entry as a compound in an "entries" list. Loading rebuilds entries through
 * Entry.fromNbt, whose constructor re-applies the same defaults and height clamping.
 */
package com.ralrilio.data;

import com.mojang.serialization.DynamicOps;
import com.ralrilio.entity.FrozenNpcBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

/**
 * Saved world state holding one Entry per anchor, persisted under
 * "ralrilio_frozen_block_previews" through a codec mapped over fromNbt and toNbt.
 */
public final class FrozenBlockPreviewState extends class_18 {
    /**
     * Supplies the id, an empty-state factory and a compound codec mapped over fromNbt and toNbt;
     * the static get hands this TYPE to the world's method_17983().method_17924 lookup.
     */
    public static final class_10741<FrozenBlockPreviewState> TYPE = new class_10741<>(
            "ralrilio_frozen_block_previews",
            FrozenBlockPreviewState::new,
            class_2487.field_25128.xmap(FrozenBlockPreviewState::fromNbt, FrozenBlockPreviewState::toNbt),
            class_4284.field_19212
    );

    /**
     * The LinkedHashMap keeps insertion order, which toNbt and findCovering follow; entries()
     * sorts separately.
     */
    private final Map<class_2338, Entry> entries = new LinkedHashMap<>();

    public static FrozenBlockPreviewState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    /**
     * Returns a new list sorted by anchor x, then y, then z, so the order does not depend on
     * insertion; for example, anchors (1,5,0) and (0,9,9) come out with (0,9,9) first.
     */
    public List<Entry> entries() {
        return entries.values().stream()
                .sorted(Comparator.comparingInt((Entry entry) -> entry.anchor().method_10263())
                        .thenComparingInt(entry -> entry.anchor().method_10264())
                        .thenComparingInt(entry -> entry.anchor().method_10260()))
                .toList();
    }

    public Entry get(class_2338 anchor) {
        return anchor != null ? entries.get(anchor) : null;
    }

    public boolean contains(class_2338 anchor) {
        return get(anchor) != null;
    }

    /**
     * Scans in insertion order and returns the first entry whose column holds pos, so when columns
     * overlap, the earlier-inserted entry wins. The cost grows linearly with the number of
     * entries.
     */
    public Entry findCovering(class_2338 pos) {
        if (pos == null) {
            return null;
        }
        for (Entry entry : entries.values()) {
            if (entry.covers(pos)) {
                return entry;
            }
        }
        return null;
    }

    public void put(Entry entry) {
        // Entry's constructor never leaves anchor null, so in practice this guard only drops a
        // null entry.
        if (entry == null || entry.anchor() == null) {
            return;
        }
        entries.put(entry.anchor(), entry);
        method_80();
    }

    public Entry remove(class_2338 anchor) {
        if (anchor == null) {
            return null;
        }
        Entry removed = entries.remove(anchor);
        if (removed != null) {
            method_80();
        }
        return removed;
    }

    /**
     * Clears first, so a null or empty collection empties the state, and method_80 is called even
     * when nothing changed. A later entry with a duplicate anchor overwrites an earlier one.
     */
    public void replaceAll(Collection<Entry> newEntries) {
        entries.clear();
        if (newEntries != null) {
            for (Entry entry : newEntries) {
                if (entry != null && entry.anchor() != null) {
                    entries.put(entry.anchor(), entry);
                }
            }
        }
        method_80();
    }

    private class_2487 toNbt() {
        class_2487 root = new class_2487();
        class_2499 list = new class_2499();
        for (Entry entry : entries.values()) {
            list.add(entry.toNbt());
        }
        root.method_10566("entries", list);
        return root;
    }

    /**
     * A null root gives an empty state and non-compound list elements are skipped. Entries go
     * straight into the map without calling method_80.
     */
    private static FrozenBlockPreviewState fromNbt(class_2487 root) {
        FrozenBlockPreviewState state = new FrozenBlockPreviewState();
        if (root == null) {
            return state;
        }
        class_2499 list = root.method_68569("entries");
        for (class_2520 element : list) {
            if (element instanceof class_2487 compound) {
                Entry entry = Entry.fromNbt(compound);
                if (entry != null) {
                    state.entries.put(entry.anchor(), entry);
                }
            }
        }
        return state;
    }

    public record Entry(class_2338 anchor,
                        class_2680 frozenBlockState,
                        class_2487 frozenBlockEntityNbt,
                        class_2680 previewBlockState,
                        int height,
                        List<CellSnapshot> cells) {
        public Entry {
            // Normalizes every component: a null anchor becomes field_10980, a null frozen state
            // becomes field_10124's default, and a null compound becomes a new one, otherwise
            // passing through method_10553. A preview state that is null or flagged by
            // method_26215 becomes field_10340's default, height goes through clampPreviewHeight,
            // and null cells are dropped into an unmodifiable list.
            anchor = anchor == null ? class_2338.field_10980 : anchor.method_10062();
            frozenBlockState = frozenBlockState != null ? frozenBlockState : class_2246.field_10124.method_9564();
            frozenBlockEntityNbt = frozenBlockEntityNbt != null ? frozenBlockEntityNbt.method_10553() : new class_2487();
            previewBlockState = previewBlockState != null && !previewBlockState.method_26215() ? previewBlockState : class_2246.field_10340.method_9564();
            height = FrozenNpcBlockEntity.clampPreviewHeight(height);
            if (cells == null || cells.isEmpty()) {
                cells = List.of();
            } else {
                List<CellSnapshot> copy = new ArrayList<>(cells.size());
                for (CellSnapshot cell : cells) {
                    if (cell != null) {
                        copy.add(cell);
                    }
                }
                cells = List.copyOf(copy);
            }
        }

        public boolean covers(class_2338 pos) {
            // The column has the anchor's x and z, with y in [anchorY, anchorY + height); for
            // example, anchor (4,10,7) with height 2 covers y 10 and 11 but not 12.
            return pos != null
                    && pos.method_10263() == anchor.method_10263()
                    && pos.method_10260() == anchor.method_10260()
                    && pos.method_10264() >= anchor.method_10264()
                    && pos.method_10264() < anchor.method_10264() + height;
        }

        public class_2487 toNbt() {
            class_2487 compound = new class_2487();
            writePos(compound, anchor);
            compound.method_10566("frozen_state", encodeBlockState(frozenBlockState));
            // "frozen_be" is written only when method_33133 is false; fromNbt substitutes a new
            // compound when the key is absent.
            if (frozenBlockEntityNbt != null && !frozenBlockEntityNbt.method_33133()) {
                compound.method_10566("frozen_be", frozenBlockEntityNbt.method_10553());
            }
            compound.method_10566("preview_state", encodeBlockState(previewBlockState));
            compound.method_10569("height", height);
            class_2499 cellList = new class_2499();
            for (CellSnapshot cell : cells) {
                cellList.add(cell.toNbt());
            }
            compound.method_10566("cells", cellList);
            return compound;
        }

        /**
         * Missing keys fall back: the position to 0,0,0 through readPos, the frozen state to
         * field_10124's default, the preview state to field_10340's default, and height to 2
         * before clamping. Unreadable cells are skipped instead of failing the whole entry.
         */
        public static Entry fromNbt(class_2487 compound) {
            if (compound == null) {
                return null;
            }
            class_2338 anchor = readPos(compound);
            class_2487 frozenStateNbt = compound.method_68568("frozen_state");
            class_2680 frozenState = decodeBlockState(frozenStateNbt, class_2246.field_10124.method_9564());
            class_2487 frozenBe = compound.method_10545("frozen_be") ? compound.method_68568("frozen_be").method_10553() : new class_2487();
            class_2680 previewState = decodeBlockState(compound.method_68568("preview_state"), class_2246.field_10340.method_9564());
            int height = compound.method_68083("height", 2);
            class_2499 cellList = compound.method_68569("cells");
            List<CellSnapshot> cells = new ArrayList<>();
            for (class_2520 element : cellList) {
                if (element instanceof class_2487 cellCompound) {
                    CellSnapshot cell = CellSnapshot.fromNbt(cellCompound);
                    if (cell != null) {
                        cells.add(cell);
                    }
                }
            }
            return new Entry(anchor, frozenState, frozenBe, previewState, height, cells);
        }
    }

    public record CellSnapshot(class_2338 pos, class_2680 state, class_2487 blockEntityNbt) {
        /**
         * Unlike Entry, which keeps an empty compound, this stores a null or method_33133-flagged
         * block-entity compound as null, so the "be" key is written only when there is data.
         */
        public CellSnapshot {
            pos = pos != null ? pos.method_10062() : class_2338.field_10980;
            state = state != null ? state : class_2246.field_10124.method_9564();
            blockEntityNbt = blockEntityNbt == null || blockEntityNbt.method_33133() ? null : blockEntityNbt.method_10553();
        }

        public class_2487 toNbt() {
            class_2487 compound = new class_2487();
            writePos(compound, pos);
            compound.method_10566("state", encodeBlockState(state));
            if (blockEntityNbt != null && !blockEntityNbt.method_33133()) {
                compound.method_10566("be", blockEntityNbt.method_10553());
            }
            return compound;
        }

        public static CellSnapshot fromNbt(class_2487 compound) {
            if (compound == null) {
                return null;
            }
            class_2338 pos = readPos(compound);
            class_2680 state = decodeBlockState(compound.method_68568("state"), class_2246.field_10124.method_9564());
            // "be" stays null when the key is missing, which matches the constructor's null
            // convention.
            class_2487 be = compound.method_10545("be") ? compound.method_68568("be").method_10553() : null;
            return new CellSnapshot(pos, state, be);
        }
    }

    /**
     * Writes x, y and z as separate ints; readPos reads them back with 0 as the default, so a
     * compound without them decodes to (0,0,0).
     */
    private static void writePos(class_2487 compound, class_2338 pos) {
        compound.method_10569("x", pos.method_10263());
        compound.method_10569("y", pos.method_10264());
        compound.method_10569("z", pos.method_10260());
    }

    private static class_2338 readPos(class_2487 compound) {
        return new class_2338(
                compound.method_68083("x", 0),
                compound.method_68083("y", 0),
                compound.method_68083("z", 0)
        );
    }

    /**
     * Encodes through field_24734, and a failed or non-compound result gives an empty compound,
     * which decodeBlockState then turns into its fallback.
     */
    private static class_2487 encodeBlockState(class_2680 state) {
        DynamicOps<class_2520> ops = class_2509.field_11560;
        return class_2680.field_24734.encodeStart(ops, state != null ? state : class_2246.field_10124.method_9564())
                .result()
                .filter(class_2487.class::isInstance)
                .map(class_2487.class::cast)
                .map(class_2487::method_10553)
                .orElseGet(class_2487::new);
    }

    /**
     * Null or method_33133-flagged input and parse failures all return the fallback, or
     * field_10124's default when the fallback is itself null.
     */
    private static class_2680 decodeBlockState(class_2487 compound, class_2680 fallback) {
        if (compound == null || compound.method_33133()) {
            return fallback != null ? fallback : class_2246.field_10124.method_9564();
        }
        DynamicOps<class_2520> ops = class_2509.field_11560;
        return class_2680.field_24734.parse(ops, compound)
                .result()
                .orElse(fallback != null ? fallback : class_2246.field_10124.method_9564());
    }
}
