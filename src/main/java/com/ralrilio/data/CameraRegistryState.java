/*
 * Keeps the saved camera list in step with the camera entities that are loaded. get(world) fetches
 * or creates the single instance through the world's persistent state manager using TYPE, and each
 * mutator changes the map and then calls method_80 to mark the state dirty. When a camera entity
 * is seen, reconcile or importLoadedCameras does one of three things: it discards the entity if
 * the UUID is tombstoned, pushes the stored pose onto it if the UUID is known, or else registers
 * it with the next order number. toNbt and fromNbt rebuild the map, the tombstones and nextOrder.
 */
package com.ralrilio.data;

import com.ralrilio.entity.CameraEntity;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_10741;
import net.minecraft.class_1297;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

/**
 * Per-world camera registry saved under "ralrilio_cameras". It keeps each camera's state and
 * order, plus the UUIDs of deleted cameras so a matching entity seen later is not registered
 * again.
 */
public final class CameraRegistryState extends class_18 {
    /**
     * Binds the saved id and the no-argument constructor to a codec made by mapping the compound
     * codec through fromNbt and toNbt.
     */
    public static final class_10741<CameraRegistryState> TYPE = new class_10741<>(
            "ralrilio_cameras",
            CameraRegistryState::new,
            class_2487.field_25128.xmap(CameraRegistryState::fromNbt, CameraRegistryState::toNbt),
            class_4284.field_19212
    );

    /**
     * Insertion order is kept, and cameras() uses a stable sort, so cameras that share an order
     * value stay in insertion order.
     */
    private final Map<UUID, CameraState> cameras = new LinkedHashMap<>();
    private final Set<UUID> deletedCameraIds = new LinkedHashSet<>();
    /**
     * Next order to hand out. put and fromNbt keep it above every stored order.
     */
    private int nextOrder = 1;

    public static CameraRegistryState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    public static void reconcileLoadedEntity(class_3218 world, CameraEntity entity) {
        get(world).reconcile(entity);
    }

    /**
     * Returns a new sorted list, so callers cannot change the map through it.
     */
    public List<CameraState> cameras() {
        return this.cameras.values().stream()
                .sorted(Comparator.comparingInt(CameraState::order))
                .toList();
    }

    public CameraState get(UUID uuid) {
        return this.cameras.get(uuid);
    }

    /**
     * Gives a 1-based position, not the order value: cameras with orders 2, 5 and 9 get indexes 1,
     * 2 and 3. Returns -1 for a null or unknown UUID.
     */
    public int displayIndex(UUID uuid) {
        if (uuid == null) {
            return -1;
        }
        List<CameraState> sorted = cameras();
        for (int index = 0; index < sorted.size(); index++) {
            if (uuid.equals(sorted.get(index).uuid())) {
                return index + 1;
            }
        }
        return -1;
    }

    public boolean containsDeleted(UUID uuid) {
        return uuid != null && this.deletedCameraIds.contains(uuid);
    }

    /**
     * Uses the current nextOrder and then increments it, and clears any tombstone so a re-added
     * UUID is tracked again.
     */
    public CameraState addNew(CameraEntity entity) {
        CameraState state = CameraState.fromEntity(entity, this.nextOrder++);
        this.deletedCameraIds.remove(state.uuid());
        this.cameras.put(state.uuid(), state);
        this.method_80();
        return state;
    }

    public CameraState put(CameraState state) {
        if (state == null || state.uuid() == null) {
            return null;
        }
        CameraState normalized = state.normalized();
        this.deletedCameraIds.remove(normalized.uuid());
        this.cameras.put(normalized.uuid(), normalized);
        // Stops later addNew calls from reusing an order: with nextOrder at 3, putting a camera of
        // order 7 raises nextOrder to 8.
        this.nextOrder = Math.max(this.nextOrder, normalized.order() + 1);
        this.method_80();
        return normalized;
    }

    public CameraState updatePose(UUID uuid, double x, double y, double z,
                                  float yaw, float pitch, float roll, float fov) {
        CameraState current = this.cameras.get(uuid);
        if (current == null) {
            return null;
        }
        // The UUID, order and lock flag are kept, and only the pose changes, normalized by
        // withPose.
        CameraState updated = current.withPose(x, y, z, yaw, pitch, roll, fov);
        this.cameras.put(uuid, updated);
        this.method_80();
        return updated;
    }

    public CameraState updateLocked(UUID uuid, boolean locked) {
        CameraState current = this.cameras.get(uuid);
        if (current == null) {
            return null;
        }
        CameraState updated = current.withLocked(locked);
        this.cameras.put(uuid, updated);
        this.method_80();
        return updated;
    }

    /**
     * Returns true when the camera was in the map or its tombstone is new. Deleting the same UUID
     * a second time returns false, while deleting an unknown UUID still records a tombstone and
     * returns true.
     */
    public boolean delete(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        boolean removed = this.cameras.remove(uuid) != null;
        if (this.deletedCameraIds.add(uuid)) {
            removed = true;
        }
        if (removed) {
            this.method_80();
        }
        return removed;
    }

    public void importLoadedCameras(class_3218 world) {
        if (world == null) {
            return;
        }
        boolean changed = false;
        // Marks the state dirty at most once for the whole scan, and only if some camera was newly
        // registered.
        for (class_1297 entity : world.method_27909()) {
            if (entity instanceof CameraEntity camera) {
                changed |= importLoadedCamera(camera);
            }
        }
        if (changed) {
            this.method_80();
        }
    }

    private boolean importLoadedCamera(CameraEntity camera) {
        if (camera == null) {
            return false;
        }
        UUID uuid = camera.method_5667();
        // A tombstoned UUID means the camera was deleted, so the entity is discarded rather than
        // registered again.
        if (containsDeleted(uuid)) {
            camera.method_31472();
            return false;
        }
        CameraState current = this.cameras.get(uuid);
        if (current != null) {
            // The stored state wins over the entity and is pushed onto it; the map is unchanged,
            // so no save is needed and false is returned.
            current.applyTo(camera);
            return false;
        }
        CameraState created = CameraState.fromEntity(camera, this.nextOrder++);
        this.cameras.put(uuid, created);
        return true;
    }

    /**
     * Makes the same three-way choice as importLoadedCamera for a single entity, but marks the
     * state dirty itself when it registers a new camera.
     */
    private void reconcile(CameraEntity camera) {
        if (camera == null) {
            return;
        }
        UUID uuid = camera.method_5667();
        if (containsDeleted(uuid)) {
            camera.method_31472();
            return;
        }
        CameraState current = this.cameras.get(uuid);
        if (current != null) {
            current.applyTo(camera);
        } else {
            this.cameras.put(uuid, CameraState.fromEntity(camera, this.nextOrder++));
            this.method_80();
        }
    }

    private class_2487 toNbt() {
        class_2487 root = new class_2487();
        root.method_10569("next_order", this.nextOrder);
        class_2499 cameras = new class_2499();
        // Cameras are written in display order, so the map is rebuilt in that order on load.
        for (CameraState state : cameras()) {
            cameras.add(state.toNbt());
        }
        root.method_10566("cameras", cameras);

        class_2499 deleted = new class_2499();
        for (UUID uuid : this.deletedCameraIds) {
            class_2487 entry = new class_2487();
            entry.method_10582("uuid", uuid.toString());
            deleted.add(entry);
        }
        root.method_10566("deleted", deleted);
        return root;
    }

    private static CameraRegistryState fromNbt(class_2487 root) {
        CameraRegistryState state = new CameraRegistryState();
        if (root == null) {
            return state;
        }
        // A missing or non-positive next_order becomes 1.
        state.nextOrder = Math.max(1, root.method_68083("next_order", 1));
        class_2499 cameras = root.method_68569("cameras");
        int maximumOrder = 0;
        for (class_2520 element : cameras) {
            if (element instanceof class_2487 compound) {
                CameraState camera = CameraState.fromNbt(compound);
                // Entries without a valid UUID come back null and are dropped; if a UUID repeats,
                // the later entry replaces the earlier one.
                if (camera != null) {
                    state.cameras.put(camera.uuid(), camera);
                    maximumOrder = Math.max(maximumOrder, camera.order());
                }
            }
        }
        class_2499 deleted = root.method_68569("deleted");
        for (class_2520 element : deleted) {
            if (element instanceof class_2487 compound) {
                try {
                    state.deletedCameraIds.add(UUID.fromString(compound.method_68564("uuid", "")));
                } catch (IllegalArgumentException ignored) {
                    // Skip a malformed deleted-camera entry.
                }
            }
        }
        // Makes sure new orders do not collide: a saved next_order of 2 with a camera of order 5
        // becomes 6.
        state.nextOrder = Math.max(state.nextOrder, maximumOrder + 1);
        return state;
    }
}
