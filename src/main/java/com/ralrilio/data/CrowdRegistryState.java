/*
 * Keeps a per-world record of crowds keyed by crowd id, in a state object that get looks up
 * through TYPE, which pairs the ralrilio_crowds name with a codec built from toNbt and fromNbt.
 * Callers register live members by entity id and exact coordinates, and frozen members by block
 * position. Each registration widens the crowd's bounding box, adds to its set of touched chunks
 * and adjusts its member count. Changes to a crowd are logged as numbered pending operations.
 * operationsAfter compares the revision stored in a member's CrowdMetadata against those numbers
 * and hands back only the operations that are newer. Each method that changes a crowd ends by
 * calling method_80.
 */
package com.ralrilio.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

public final class CrowdRegistryState extends class_18 {
    /**
     * These operation type names are stored in PendingOperation.type. appendOperation itself only
     * reacts to OP_DELETE, by flagging the crowd as deleted.
     */
    public static final String OP_ROTATE_Y_DELTA = "rotate_y_delta";
    public static final String OP_SYNC_FROM_PRIMARY = "sync_from_primary";
    public static final String OP_DELETE = "delete";

    public static final class_10741<CrowdRegistryState> TYPE = new class_10741<>(
        "ralrilio_crowds",
        CrowdRegistryState::new,
        class_2487.field_25128.xmap(CrowdRegistryState::fromNbt, CrowdRegistryState::toNbt),
        class_4284.field_19212
    );

    /**
     * Insertion order is kept, so toNbt writes crowds in the order they were first created or
     * loaded.
     */
    private final Map<UUID, CrowdRecord> crowds = new LinkedHashMap<>();

    public static CrowdRegistryState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    /**
     * Returns a snapshot sorted by name ignoring case, so "alpha" comes before "Beta", and equal
     * names keep map order. The backing map itself is not reordered.
     */
    public List<CrowdRecord> crowds() {
        return crowds.values().stream()
            .sorted(Comparator.comparing(CrowdRecord::name, String.CASE_INSENSITIVE_ORDER))
            .toList();
    }

    public CrowdRecord getCrowd(UUID crowdId) {
        return crowdId != null ? crowds.get(crowdId) : null;
    }

    /**
     * A null id produces a fresh random id, so every such call creates a new crowd. An existing
     * crowd is returned unchanged, because nameOverride and kind only apply when a crowd is
     * created.
     */
    public CrowdRecord getOrCreateCrowd(UUID crowdId, String nameOverride, String kind) {
        UUID actualId = crowdId != null ? crowdId : UUID.randomUUID();
        CrowdRecord existing = crowds.get(actualId);
        if (existing == null) {
            existing = new CrowdRecord(actualId, sanitizeName(nameOverride, actualId), sanitize(kind, "custom"));
            crowds.put(actualId, existing);
            method_80();
        }
        return existing;
    }

    /**
     * Creates the crowd if needed, with kind custom. It stamps a new member with a random member
     * id and the crowd's current revision, so operationsAfter returns only operations appended
     * after this call.
     */
    public CrowdMetadata metadataFor(UUID crowdId, long spawnIndex, String templateId) {
        CrowdRecord crowd = getOrCreateCrowd(crowdId, null, "custom");
        return new CrowdMetadata(crowd.id(), UUID.randomUUID(), crowd.revision(), "", "", spawnIndex, templateId);
    }

    /**
     * Registering the same entity id again replaces its stored position without raising
     * memberCount. A null entity id still widens the bounds and marks the chunk, but adds no
     * member. The bounds only ever grow, so an earlier position stays inside them.
     */
    public void registerLiveMember(UUID crowdId, UUID entityId, double x, double y, double z) {
        CrowdRecord crowd = getOrCreateCrowd(crowdId, null, "live");
        if (entityId != null) {
            LiveMember previous = crowd.liveMembers.put(entityId, new LiveMember(entityId, x, y, z));
            if (previous == null) {
                crowd.memberCount++;
            }
        }
        crowd.include(x, y, z);
        // The chunk key comes from floored coordinates shifted right by 4, i.e. divided by 16
        // rounding down. For example, x = -0.5 floors to -1 and lands in chunk -1, not 0.
        crowd.chunks.put(class_1923.method_8331((int)Math.floor(x) >> 4, (int)Math.floor(z) >> 4), Boolean.TRUE);
        method_80();
    }

    public void registerFrozenMember(UUID crowdId, UUID entityId, class_2338 pos) {
        if (pos == null) {
            return;
        }
        CrowdRecord crowd = getOrCreateCrowd(crowdId, null, "frozen");
        // The count rises only for a position not yet in the map. Registering a known position
        // with a different entity id just replaces the stored id.
        boolean known = crowd.frozenMembers.containsKey(pos.method_10062());
        UUID previous = crowd.frozenMembers.put(pos.method_10062(), entityId);
        if (previous == null && !known) {
            crowd.memberCount++;
        }
        crowd.include(pos.method_10263(), pos.method_10264(), pos.method_10260());
        crowd.chunks.put(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4), Boolean.TRUE);
        method_80();
    }

    /**
     * memberCount is floored at 0, so a stored count lower than the map size cannot go negative.
     * The bounds and chunk set are left as they were.
     */
    public void removeFrozenMember(UUID crowdId, class_2338 pos) {
        CrowdRecord crowd = getCrowd(crowdId);
        if (crowd == null || pos == null) {
            return;
        }
        if (crowd.frozenMembers.containsKey(pos)) {
            crowd.frozenMembers.remove(pos);
            if (crowd.memberCount > 0) {
                crowd.memberCount--;
            }
            method_80();
        }
    }

    /**
     * Takes no crowd id: it scans every crowd and removes the position from each crowd that holds
     * it. It returns true if at least one crowd changed.
     */
    public boolean removeFrozenMember(class_2338 pos) {
        if (pos == null) {
            return false;
        }
        boolean removedAny = false;
        for (CrowdRecord crowd : crowds.values()) {
            if (crowd.frozenMembers.containsKey(pos)) {
                crowd.frozenMembers.remove(pos);
                if (crowd.memberCount > 0) {
                    crowd.memberCount--;
                }
                removedAny = true;
            }
        }
        if (removedAny) {
            method_80();
        }
        return removedAny;
    }

    /**
     * Works only on an existing crowd. An unknown crowd or a blank type returns null and changes
     * nothing. Each operation takes the next revision, so a crowd at revision 3 logs the new
     * operation as 4 and moves itself to 4.
     */
    public PendingOperation appendOperation(UUID crowdId, String type, double a, double b, double c, String payload) {
        CrowdRecord crowd = getCrowd(crowdId);
        if (crowd == null || type == null || type.isBlank()) {
            return null;
        }
        crowd.revision++;
        PendingOperation operation = new PendingOperation(crowd.revision, type, a, b, c, payload != null ? payload : "");
        crowd.pendingOperations.add(operation);
        if (OP_DELETE.equals(type)) {
            crowd.deleted = true;
        }
        method_80();
        return operation;
    }

    /**
     * Returns the operations whose revision is strictly above the member's stored revision, in the
     * order they were appended. For example, metadata at revision 2 with operations 1 to 4 gets 3
     * and 4. Missing metadata, a missing crowd id or an unknown crowd gives an empty immutable
     * list.
     */
    public List<PendingOperation> operationsAfter(CrowdMetadata metadata) {
        if (metadata == null || metadata.crowdId() == null) {
            return List.of();
        }
        CrowdRecord crowd = getCrowd(metadata.crowdId());
        if (crowd == null || crowd.pendingOperations.isEmpty()) {
            return List.of();
        }
        List<PendingOperation> out = new ArrayList<>();
        for (PendingOperation operation : crowd.pendingOperations) {
            if (operation.revision() > metadata.crowdRevision()) {
                out.add(operation);
            }
        }
        return out;
    }

    /**
     * Returns 0 for an unknown crowd, the same value as a crowd that has no operations yet.
     */
    public long revision(UUID crowdId) {
        CrowdRecord crowd = getCrowd(crowdId);
        return crowd != null ? crowd.revision() : 0L;
    }

    /**
     * Writes every crowd, including ones flagged deleted, as a list under the crowds key.
     */
    private class_2487 toNbt() {
        class_2487 root = new class_2487();
        class_2499 list = new class_2499();
        for (CrowdRecord crowd : this.crowds.values()) {
            list.add(crowd.toNbt());
        }
        root.method_10566("crowds", list);
        return root;
    }

    /**
     * Skips entries that are not compounds or that lack a valid id. A later entry with the same id
     * replaces an earlier one.
     */
    private static CrowdRegistryState fromNbt(class_2487 root) {
        CrowdRegistryState state = new CrowdRegistryState();
        if (root == null) {
            return state;
        }

        class_2499 list = root.method_68569("crowds");
        for (class_2520 element : list) {
            if (!(element instanceof class_2487 compound)) {
                continue;
            }
            CrowdRecord crowd = CrowdRecord.fromNbt(compound);
            if (crowd != null) {
                state.crowds.put(crowd.id(), crowd);
            }
        }
        return state;
    }

    private static String sanitizeName(String nameOverride, UUID crowdId) {
        String name = nameOverride != null ? nameOverride.trim() : "";
        if (!name.isEmpty()) {
            return name;
        }
        // The fallback name uses the first group of the id, e.g. "Crowd 1a2b3c4d" for an id
        // starting "1a2b3c4d-".
        return "Crowd " + (crowdId != null ? crowdId.toString().substring(0, 8) : "custom");
    }

    private static String sanitize(String value, String fallback) {
        String actual = value != null ? value.trim() : "";
        return actual.isEmpty() ? fallback : actual;
    }

    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * One logged change: its revision, an OP_ type name, three numbers and optional text, whose
     * meaning depends on the type.
     */
    public record PendingOperation(long revision, String type, double a, double b, double c, String payload) {
        private class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10544("revision", revision);
            compound.method_10582("type", type != null ? type : "");
            compound.method_10549("a", a);
            compound.method_10549("b", b);
            compound.method_10549("c", c);
            // A blank payload is not written, and fromNbt reads the missing key back as empty
            // text.
            if (payload != null && !payload.isBlank()) {
                compound.method_10582("payload", payload);
            }
            return compound;
        }

        private static PendingOperation fromNbt(class_2487 compound) {
            if (compound == null) {
                return null;
            }
            String type = compound.method_68564("type", "");
            // An entry without a type is dropped, matching appendOperation, which refuses to log a
            // blank type.
            if (type.isBlank()) {
                return null;
            }
            return new PendingOperation(
                Math.max(0L, compound.method_68080("revision", 0L)),
                type,
                compound.method_68563("a", 0.0),
                compound.method_68563("b", 0.0),
                compound.method_68563("c", 0.0),
                compound.method_68564("payload", "")
            );
        }
    }

    /**
     * The last registered exact position of a live entity. toNbt needs a non-null id.
     */
    public record LiveMember(UUID id, double x, double y, double z) {
        private class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10582("id", this.id.toString());
            compound.method_10549("x", this.x);
            compound.method_10549("y", this.y);
            compound.method_10549("z", this.z);
            return compound;
        }

        private static LiveMember fromNbt(class_2487 compound) {
            if (compound == null) {
                return null;
            }
            UUID id = parseUuid(compound.method_68564("id", ""));
            if (id == null) {
                return null;
            }
            return new LiveMember(
                id,
                compound.method_68563("x", 0.0),
                compound.method_68563("y", 0.0),
                compound.method_68563("z", 0.0)
            );
        }
    }

    /**
     * Mutable per-crowd state. The mins start at positive infinity and the maxes at negative
     * infinity, which means the box is empty until include is first called.
     */
    public static final class CrowdRecord {
        private final UUID id;
        private String name;
        private String kind;
        private long revision;
        private boolean deleted;
        private int memberCount;

        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;

        /**
         * Maps each frozen block position to its entity id. The id may be null, because
         * registerFrozenMember and fromNbt both accept a null id.
         */
        private final Map<class_2338, UUID> frozenMembers = new LinkedHashMap<>();
        private final Map<UUID, LiveMember> liveMembers = new LinkedHashMap<>();
        /**
         * Used as a set of packed chunk keys; every value stored is TRUE.
         */
        private final Map<Long, Boolean> chunks = new LinkedHashMap<>();
        private final List<PendingOperation> pendingOperations = new ArrayList<>();

        private CrowdRecord(UUID id, String name, String kind) {
            this.id = id;
            this.name = sanitizeName(name, id);
            this.kind = sanitize(kind, "custom");
        }

        public UUID id() { return this.id; }
        public String name() { return this.name; }
        public String kind() { return this.kind; }
        public long revision() { return this.revision; }
        public boolean deleted() { return this.deleted; }
        public int memberCount() { return this.memberCount; }
        public int frozenMemberCount() { return this.frozenMembers.size(); }
        public int liveMemberCount() { return this.liveMembers.size(); }
        public int chunkCount() { return this.chunks.size(); }

        public List<class_2338> frozenPositions() {
            return List.copyOf(this.frozenMembers.keySet());
        }

        /**
         * The cast truncates toward zero, so -3.7 is shown as -3, not -4.
         */
        public String boundsSummary() {
            if (!Double.isFinite(this.minX) || !Double.isFinite(this.maxX)) {
                return "empty";
            }
            return "[" + (int)this.minX + "," + (int)this.minY + "," + (int)this.minZ + "] -> ["
                + (int)this.maxX + "," + (int)this.maxY + "," + (int)this.maxZ + "]";
        }

        private void include(double x, double y, double z) {
            this.minX = Math.min(this.minX, x);
            this.minY = Math.min(this.minY, y);
            this.minZ = Math.min(this.minZ, z);
            this.maxX = Math.max(this.maxX, x);
            this.maxY = Math.max(this.maxY, y);
            this.maxZ = Math.max(this.maxZ, z);
        }

        private class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10582("id", this.id.toString());
            compound.method_10582("name", this.name);
            compound.method_10582("kind", this.kind);
            compound.method_10544("revision", this.revision);
            compound.method_10556("deleted", this.deleted);
            compound.method_10569("member_count", this.memberCount);
            // An empty box is not written, and fromNbt then restores the infinite defaults.
            if (Double.isFinite(this.minX) && Double.isFinite(this.maxX)) {
                compound.method_10549("min_x", this.minX);
                compound.method_10549("min_y", this.minY);
                compound.method_10549("min_z", this.minZ);
                compound.method_10549("max_x", this.maxX);
                compound.method_10549("max_y", this.maxY);
                compound.method_10549("max_z", this.maxZ);
            }

            class_2499 frozen = new class_2499();
            for (Map.Entry<class_2338, UUID> entry : this.frozenMembers.entrySet()) {
                class_2338 pos = entry.getKey();
                class_2487 item = new class_2487();
                item.method_10569("x", pos.method_10263());
                item.method_10569("y", pos.method_10264());
                item.method_10569("z", pos.method_10260());
                if (entry.getValue() != null) {
                    item.method_10582("member_id", entry.getValue().toString());
                }
                frozen.add(item);
            }
            compound.method_10566("frozen", frozen);

            class_2499 live = new class_2499();
            for (LiveMember member : this.liveMembers.values()) {
                live.add(member.toNbt());
            }
            compound.method_10566("live", live);

            class_2499 ops = new class_2499();
            for (PendingOperation operation : this.pendingOperations) {
                ops.add(operation.toNbt());
            }
            compound.method_10566("pending_operations", ops);

            return compound;
        }

        private static CrowdRecord fromNbt(class_2487 compound) {
            if (compound == null) {
                return null;
            }
            UUID id = parseUuid(compound.method_68564("id", ""));
            if (id == null) {
                return null;
            }

            // Name and kind pass through the constructor's sanitizing again, so a blank stored
            // name gets the id-based fallback.
            CrowdRecord crowd = new CrowdRecord(id, compound.method_68564("name", ""), compound.method_68564("kind", "custom"));
            crowd.revision = Math.max(0L, compound.method_68080("revision", 0L));
            crowd.deleted = compound.method_68566("deleted", false);
            crowd.memberCount = Math.max(0, compound.method_68083("member_count", 0));
            crowd.minX = compound.method_68563("min_x", Double.POSITIVE_INFINITY);
            crowd.minY = compound.method_68563("min_y", Double.POSITIVE_INFINITY);
            crowd.minZ = compound.method_68563("min_z", Double.POSITIVE_INFINITY);
            crowd.maxX = compound.method_68563("max_x", Double.NEGATIVE_INFINITY);
            crowd.maxY = compound.method_68563("max_y", Double.NEGATIVE_INFINITY);
            crowd.maxZ = compound.method_68563("max_z", Double.NEGATIVE_INFINITY);

            // Chunk keys are not saved. They are rebuilt here from the frozen positions and live
            // members as those are read.
            class_2499 frozen = compound.method_68569("frozen");
            for (class_2520 element : frozen) {
                if (element instanceof class_2487 item) {
                    class_2338 pos = new class_2338(item.method_68083("x", 0), item.method_68083("y", 0), item.method_68083("z", 0));
                    crowd.frozenMembers.put(pos, parseUuid(item.method_68564("member_id", "")));
                    crowd.chunks.put(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4), Boolean.TRUE);
                }
            }

            class_2499 live = compound.method_68569("live");
            for (class_2520 element : live) {
                if (element instanceof class_2487 item) {
                    LiveMember member = LiveMember.fromNbt(item);
                    if (member != null) {
                        crowd.liveMembers.put(member.id(), member);
                        crowd.chunks.put(class_1923.method_8331((int)Math.floor(member.x()) >> 4, (int)Math.floor(member.z()) >> 4), Boolean.TRUE);
                    }
                }
            }

            class_2499 ops = compound.method_68569("pending_operations");
            for (class_2520 element : ops) {
                if (element instanceof class_2487 item) {
                    PendingOperation operation = PendingOperation.fromNbt(item);
                    if (operation != null) {
                        crowd.pendingOperations.add(operation);
                    }
                }
            }

            // A stored count of 0, or a missing one, is replaced by the map sizes. For example, 2
            // frozen and 3 live members give 5.
            if (crowd.memberCount == 0) {
                crowd.memberCount = crowd.frozenMembers.size() + crowd.liveMembers.size();
            }
            return crowd;
        }
    }
}
