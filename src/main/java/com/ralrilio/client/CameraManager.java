/*
 * Keeps this client's registry of camera states keyed by UUID, together with a single anchor
 * selection, a multi-selection, the camera being viewed, and bookkeeping for cameras deleted here,
 * lock changes not yet confirmed, and a newly created camera waiting to be selected. Server data
 * comes in through replaceCameras (full list) and upsertCamera (one state). Both pass through
 * normalizeWithPendingLock, so a lock the user just toggled is not undone by an older server
 * state. Lookups lazily add any CameraEntity found in the loaded world that the map lacks. tick()
 * refreshes from the world, prunes the selection and tombstones, and syncs the active flag on
 * loaded entities. All state is static and shared, and reset() clears every piece of it.
 */
package com.ralrilio.client;

import com.ralrilio.data.CameraState;
import com.ralrilio.entity.CameraEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class CameraManager {

    /**
     * Insertion-ordered store of known cameras. The display order comes from CameraState.order in
     * getAllCameras, not from this insertion order.
     */
    private static final Map<UUID, CameraState> cameras = new LinkedHashMap<>();
    /**
     * Anchor of the selection. setSelectedCameraId, toggleMultiSelected and setMultiSelection keep
     * it inside multiSelectedCameraIds whenever that set is non-empty.
     */
    private static UUID selectedCameraId;
    /**
     * A LinkedHashSet, so iterator().next() gives the earliest-added id, which the code uses as
     * the fallback anchor.
     */
    private static final Set<UUID> multiSelectedCameraIds = new LinkedHashSet<>();
    /**
     * Takes precedence over selectedCameraId in getActiveCameraId.
     */
    private static UUID viewedCameraId;
    private static boolean pendingEditorReturn    = false;
    private static UUID   editorReturnNpcId       = null;
    /**
     * Tombstones for ids deleted on this client. upsertCamera ignores them and
     * refreshLoadedEntities does not re-add their lingering entities. A full replaceCameras that
     * still lists the id lifts the tombstone, and tick drops it once neither the map nor the world
     * holds the id.
     */
    private static final Set<UUID> locallyDeletedCameraIds = new LinkedHashSet<>();
    /**
     * Lock values the user just set, written over incoming states until they expire or a server
     * sync confirms them.
     */
    private static final Map<UUID, PendingLockOverride> pendingLockOverrides = new HashMap<>();
    private static PendingCreatedCameraSelection pendingCreatedCameraSelection;
    /**
     * Once an override is this old, the next normalization drops it and the incoming lock value
     * wins.
     */
    private static final long PENDING_LOCK_OVERRIDE_TIMEOUT_MS = 3000L;
    /**
     * A server state whose lock matches the override clears it only after this delay, unless a
     * conflicting server state was seen first.
     */
    private static final long PENDING_LOCK_MATCH_CLEAR_DELAY_MS = 500L;
    private static final long PENDING_CREATED_CAMERA_SELECTION_TIMEOUT_MS = 5000L;

    private CameraManager() {
    }

    public static void reset() {
        cameras.clear();
        selectedCameraId = null;
        multiSelectedCameraIds.clear();
        viewedCameraId = null;
        pendingEditorReturn = false;
        editorReturnNpcId   = null;
        locallyDeletedCameraIds.clear();
        pendingLockOverrides.clear();
        pendingCreatedCameraSelection = null;
    }

    /**
     * Rebuilds the map from an authoritative full list, and a null collection leaves it empty.
     * Each state is normalized against pending locks and pushed onto its loaded entity.
     */
    public static void replaceCameras(Collection<CameraState> states) {
        cameras.clear();

        if (states != null) {
            for (CameraState state : states) {
                CameraState normalized = normalizeWithPendingLock(state, true);
                if (normalized == null) {
                    continue;
                }
                // A server list that still contains an id overrides a local deletion of it.
                locallyDeletedCameraIds.remove(normalized.uuid());
                cameras.put(normalized.uuid(), normalized);
                applyStateToLoadedEntity(normalized);
            }
        }

        // Stale ids are pruned before the pending created-camera match runs, and the match only
        // looks at cameras now in the map.
        pruneSelection();
        applyPendingCreatedCameraSelection();
        CameraGuideConfig.pruneToKnownCameras(cameras.keySet());
        updateActiveGlow();
    }

    /**
     * Tombstoned ids are ignored, so a late echo cannot bring back a camera deleted here. It
     * normalizes as non-authoritative, which only applies a pending lock and never clears or marks
     * one.
     */
    public static void upsertCamera(CameraState state) {
        if (state == null || state.uuid() == null) {
            return;
        }

        if (locallyDeletedCameraIds.contains(state.uuid())) {
            return;
        }

        CameraState normalized = normalizeWithPendingLock(state, false);
        if (normalized == null) {
            return;
        }

        cameras.put(normalized.uuid(), normalized);
        applyStateToLoadedEntity(normalized);
    }

    /**
     * Tombstones are left alone here. A cleared anchor is not reassigned now; the next
     * pruneSelection (from tick or replaceCameras) promotes the earliest remaining multi-selected
     * id.
     */
    public static void removeCamera(UUID uuid) {
        if (uuid == null) {
            return;
        }

        cameras.remove(uuid);

        if (uuid.equals(selectedCameraId)) {
            selectedCameraId = null;
        }

        multiSelectedCameraIds.remove(uuid);

        if (uuid.equals(viewedCameraId)) {
            viewedCameraId = null;
        }

        pendingLockOverrides.remove(uuid);
        CameraGuideConfig.remove(uuid);
        updateActiveGlow();
    }

    public static void deleteCameraLocally(UUID uuid) {
        if (uuid == null) {
            return;
        }

        // The tombstone is added first, so that later lookups, which re-scan loaded entities, skip
        // the camera's still-present entity instead of re-adding it.
        locallyDeletedCameraIds.add(uuid);
        removeCamera(uuid);
    }

    /**
     * Returns null for an unknown id. The returned value is the raw withPose result, while the map
     * stores whatever normalizeWithPendingLock makes of it.
     */
    public static CameraState updateCameraPose(
            UUID uuid,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            float roll,
            float fov
    ) {
        CameraState current = findCameraByUuid(uuid);
        if (current == null) {
            return null;
        }

        CameraState updated = current.withPose(x, y, z, yaw, pitch, roll, fov);
        upsertCamera(updated);
        return updated;
    }

    public static CameraState updateCameraLocked(UUID uuid, boolean locked) {
        CameraState current = findCameraByUuid(uuid);
        if (current == null) {
            return null;
        }

        // Recorded before the upsert, so normalization already sees the override. Older server
        // states carrying the previous lock value are then rewritten for up to 3000 ms.
        markPendingLockOverride(uuid, locked);

        CameraState updated = current.withLocked(locked);
        upsertCamera(updated);
        return updated;
    }

    /**
     * Snapshots the currently known ids, after refreshing from the world so that already-loaded
     * entities count as known, plus the intended pose. A replaceCameras within 5000 ms then
     * selects the best-matching new camera.
     */
    public static void markPendingCreatedCameraSelection(
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            float fov
    ) {
        refreshLoadedEntities();
        pendingCreatedCameraSelection = new PendingCreatedCameraSelection(
                new LinkedHashSet<>(cameras.keySet()),
                x,
                y,
                z,
                yaw,
                pitch,
                fov,
                System.currentTimeMillis()
        );
    }

    public static UUID getSelectedCameraId() {
        return selectedCameraId;
    }

    /**
     * Collapses any multi-selection to just this id, or to nothing for null.
     */
    public static void setSelectedCameraId(UUID id) {
        selectedCameraId = id;
        multiSelectedCameraIds.clear();
        if (id != null) {
            multiSelectedCameraIds.add(id);
        }
        updateActiveGlow();
    }

    public static CameraState getSelectedCamera() {
        return selectedCameraId != null
                ? findCameraByUuid(selectedCameraId)
                : null;
    }

    /**
     * Read-only live view; later selection changes show through it.
     */
    public static Set<UUID> getMultiSelectedCameraIds() {
        return Collections.unmodifiableSet(multiSelectedCameraIds);
    }

    public static boolean isMultiSelected(UUID id) {
        return id != null && multiSelectedCameraIds.contains(id);
    }

    public static int getMultiSelectedCount() {
        return multiSelectedCameraIds.size();
    }

    /**
     * Removing the anchor moves it to the earliest remaining id, and adding an id makes it the
     * anchor. Example: set {A, B} with anchor B; toggling B leaves {A} with anchor A.
     */
    public static void toggleMultiSelected(UUID id) {
        if (id == null) {
            return;
        }

        if (multiSelectedCameraIds.remove(id)) {
            if (id.equals(selectedCameraId)) {
                selectedCameraId = multiSelectedCameraIds.isEmpty()
                        ? null
                        : multiSelectedCameraIds.iterator().next();
            }
        } else {
            multiSelectedCameraIds.add(id);
            selectedCameraId = id;
        }

        updateActiveGlow();
    }

    /**
     * Null ids are skipped. The anchor is kept only if it ended up in the set; otherwise the first
     * id in iteration order of ids is used, or null when the set is empty.
     */
    public static void setMultiSelection(Collection<UUID> ids, UUID anchorId) {
        multiSelectedCameraIds.clear();

        if (ids != null) {
            for (UUID id : ids) {
                if (id != null) {
                    multiSelectedCameraIds.add(id);
                }
            }
        }

        if (anchorId != null && multiSelectedCameraIds.contains(anchorId)) {
            selectedCameraId = anchorId;
        } else if (!multiSelectedCameraIds.isEmpty()) {
            selectedCameraId = multiSelectedCameraIds.iterator().next();
        } else {
            selectedCameraId = null;
        }

        updateActiveGlow();
    }

    public static UUID getViewedCameraId() {
        return viewedCameraId;
    }

    public static void setViewedCameraId(UUID id) {
        // Computed before the assignment. Setting null over null, or the same id again, counts as
        // no change and skips the rebuild, but the glow is still refreshed.
        boolean changed = viewedCameraId == null ? id != null : !viewedCameraId.equals(id);
        viewedCameraId = id;
        updateActiveGlow();
        if (changed) {
            scheduleCloudCacheRebuild();
        }
    }

    /**
     * Both null checks let this run harmlessly when there is no client or no field_1769 yet.
     */
    private static void scheduleCloudCacheRebuild() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client != null && client.field_1769 != null) {
            client.field_1769.method_62196().method_62166();
        }
    }

    public static CameraState getViewedCamera() {
        return viewedCameraId != null
                ? findCameraByUuid(viewedCameraId)
                : null;
    }

    public static boolean isViewingCamera() {
        return viewedCameraId != null;
    }

    public static boolean isPendingEditorReturn() {
        return pendingEditorReturn;
    }

    public static UUID getEditorReturnNpcId() {
        return editorReturnNpcId;
    }

    public static void setPendingEditorReturn(boolean pending, UUID npcId) {
        pendingEditorReturn = pending;
        editorReturnNpcId   = npcId;
    }

    public static void clearPendingEditorReturn() {
        pendingEditorReturn = false;
        editorReturnNpcId   = null;
    }

    /**
     * The viewed camera wins over the selection; updateActiveGlow marks exactly this id as active.
     */
    public static UUID getActiveCameraId() {
        return viewedCameraId != null
                ? viewedCameraId
                : selectedCameraId;
    }

    public static CameraState getActiveCamera() {
        UUID id = getActiveCameraId();

        return id != null
                ? findCameraByUuid(id)
                : null;
    }

    /**
     * Refreshes from the world first, then sorts a copy by order. List.sort is stable, so equal
     * orders keep the map's insertion order.
     */
    public static List<CameraState> getAllCameras() {
        refreshLoadedEntities();

        List<CameraState> out = new ArrayList<>(cameras.values());
        out.sort(Comparator.comparingInt(CameraState::order));
        return out;
    }

    /**
     * 1-based position in getAllCameras, or -1 for null or unknown ids. Each call refreshes and
     * re-sorts.
     */
    public static int getCameraDisplayIndex(UUID uuid) {
        if (uuid == null) {
            return -1;
        }

        List<CameraState> sorted = getAllCameras();
        for (int i = 0; i < sorted.size(); i++) {
            if (uuid.equals(sorted.get(i).uuid())) {
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * Example: the third camera by order gives "Camera 3"; an unknown id gives "Camera " plus the
     * first 8 characters of its UUID string.
     */
    public static String getCameraDisplayLabel(UUID uuid) {
        int displayIndex = getCameraDisplayIndex(uuid);
        if (displayIndex > 0) {
            return "Camera " + displayIndex;
        }

        return uuid != null ? "Camera " + shortUuid(uuid) : "Camera";
    }

    /**
     * This lookup can add entries to the map as a side effect of refreshLoadedEntities.
     */
    public static CameraState findCameraByUuid(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        refreshLoadedEntities();
        return cameras.get(uuid);
    }

    /**
     * Linear scan of the world's method_18112 entities, matching on method_5667. Returns null when
     * there is no world.
     */
    public static CameraEntity findLoadedCameraEntity(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        class_638 world = currentWorld();
        if (world == null) {
            return null;
        }

        for (class_1297 entity : world.method_18112()) {
            if (entity instanceof CameraEntity camera
                    && uuid.equals(camera.method_5667())) {
                return camera;
            }
        }

        return null;
    }

    public static void applyStateToLoadedEntity(CameraState state) {
        if (state == null) {
            return;
        }

        CameraEntity entity = findLoadedCameraEntity(state.uuid());
        if (entity != null) {
            state.applyTo(entity);
        }
    }

    /**
     * Only adds missing entries, built with CameraState.fromEntity and method_5628. It never
     * overwrites or removes existing states, which stay owned by the sync methods. Entities with
     * tombstoned ids are skipped.
     */
    private static void refreshLoadedEntities() {
        class_638 world = currentWorld();
        if (world == null) {
            return;
        }

        for (class_1297 entity : world.method_18112()) {
            if (entity instanceof CameraEntity camera
                    && camera.method_5667() != null
                    && !locallyDeletedCameraIds.contains(camera.method_5667())) {
                CameraState current = cameras.get(camera.method_5667());
                if (current == null) {
                    cameras.put(
                            camera.method_5667(),
                            CameraState.fromEntity(camera, camera.method_5628())
                    );
                }
            }
        }
    }

    private static class_638 currentWorld() {
        class_310 client = class_310.method_1551();
        return client != null ? client.field_1687 : null;
    }

    /**
     * UUID.toString is 36 characters, so this yields the first 8; the length check only guards the
     * substring.
     */
    private static String shortUuid(UUID uuid) {
        String text = uuid.toString();
        return text.length() <= 8 ? text : text.substring(0, 8);
    }

    /**
     * With no active id, equals(null) is false for every entity, so all cameras are made inactive.
     * setActive is called only when the flag differs.
     */
    private static void updateActiveGlow() {
        UUID activeId = getActiveCameraId();

        class_638 world = currentWorld();
        if (world == null) {
            return;
        }

        for (class_1297 entity : world.method_18112()) {
            if (entity instanceof CameraEntity cam) {
                boolean shouldBeActive = cam.method_5667().equals(activeId);
                if (cam.isActive() != shouldBeActive) {
                    cam.setActive(shouldBeActive);
                }
            }
        }
    }

    /**
     * Order: pick up world entities, prune selection against the updated map, drop spent
     * tombstones, then sync the active flags.
     */
    public static void tick() {
        refreshLoadedEntities();
        pruneSelection();
        pruneLocalDeleteTombstones();
        updateActiveGlow();
    }

    private static void pruneLocalDeleteTombstones() {
        // A tombstone is kept while the map or the world still has the id. Once both lose it, the
        // id may appear again later.
        locallyDeletedCameraIds.removeIf(id -> !cameras.containsKey(id) && findLoadedCameraEntity(id) == null);
    }

    /**
     * Drops an unknown anchor, prunes the multi-selection, and then refills the anchor from the
     * earliest survivor. It also clears an unknown viewed id and drops overrides for cameras that
     * are gone.
     */
    private static void pruneSelection() {
        if (selectedCameraId != null && !cameras.containsKey(selectedCameraId)) {
            selectedCameraId = null;
        }

        multiSelectedCameraIds.removeIf(id -> !cameras.containsKey(id));

        if (selectedCameraId == null && !multiSelectedCameraIds.isEmpty()) {
            selectedCameraId = multiSelectedCameraIds.iterator().next();
        }

        if (viewedCameraId != null && !cameras.containsKey(viewedCameraId)) {
            viewedCameraId = null;
        }

        pendingLockOverrides.keySet().removeIf(id -> !cameras.containsKey(id));
    }

    /**
     * Expiry is checked only when replaceCameras runs. Candidates are cameras absent from the
     * snapshot; the lowest score wins, and ties go to the higher order. If no new camera exists
     * yet, the pending entry waits for the next sync.
     */
    private static void applyPendingCreatedCameraSelection() {
        PendingCreatedCameraSelection pending = pendingCreatedCameraSelection;
        if (pending == null) {
            return;
        }

        long ageMs = System.currentTimeMillis() - pending.createdMillis;
        if (ageMs >= PENDING_CREATED_CAMERA_SELECTION_TIMEOUT_MS) {
            pendingCreatedCameraSelection = null;
            return;
        }

        CameraState best = null;
        double bestScore = Double.MAX_VALUE;

        for (CameraState camera : cameras.values()) {
            if (camera == null || camera.uuid() == null || pending.knownCameraIds.contains(camera.uuid())) {
                continue;
            }

            double score = pending.matchScore(camera);
            if (best == null || score < bestScore || (Double.compare(score, bestScore) == 0 && camera.order() > best.order())) {
                best = camera;
                bestScore = score;
            }
        }

        if (best != null) {
            setSelectedCameraId(best.uuid());
            pendingCreatedCameraSelection = null;
        }
    }

    private static void markPendingLockOverride(UUID uuid, boolean locked) {
        if (uuid == null) {
            return;
        }

        pendingLockOverrides.put(uuid, new PendingLockOverride(locked, System.currentTimeMillis()));
    }

    /**
     * Example: lock set at t=0. An authoritative unlocked state at 100 ms marks a conflict and is
     * returned locked. A locked state at 300 ms then clears the override. Without a prior
     * conflict, a matching state at 200 ms keeps the override (under 500 ms), and one at 600 ms
     * clears it. Any state at 3000 ms or later drops the override and keeps its own lock.
     */
    private static CameraState normalizeWithPendingLock(CameraState state, boolean authoritativeServerSync) {
        if (state == null || state.uuid() == null) {
            return null;
        }

        CameraState normalized = state.normalized();
        PendingLockOverride pending = pendingLockOverrides.get(normalized.uuid());
        if (pending == null) {
            return normalized;
        }

        long ageMs = System.currentTimeMillis() - pending.createdMillis;
        if (ageMs >= PENDING_LOCK_OVERRIDE_TIMEOUT_MS) {
            pendingLockOverrides.remove(normalized.uuid());
            return normalized;
        }

        if (authoritativeServerSync) {
            if (normalized.locked() == pending.locked) {
                if (pending.sawConflictingServerState || ageMs >= PENDING_LOCK_MATCH_CLEAR_DELAY_MS) {
                    pendingLockOverrides.remove(normalized.uuid());
                    return normalized;
                }
            } else {
                pending.sawConflictingServerState = true;
            }
        }

        return normalized.locked() == pending.locked ? normalized : normalized.withLocked(pending.locked);
    }

    /**
     * Maps into [-180, 180). Java % keeps the dividend's sign: 350 gives -10, -190 gives 170, and
     * 180 gives -180.
     */
    private static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    private static final class PendingLockOverride {

        private final boolean locked;
        private final long createdMillis;
        /**
         * Set by normalizeWithPendingLock when an authoritative state disagrees with the override;
         * after that, the next matching state clears it without waiting 500 ms.
         */
        private boolean sawConflictingServerState;

        private PendingLockOverride(boolean locked, long createdMillis) {
            this.locked = locked;
            this.createdMillis = createdMillis;
        }
    }

    private static final class PendingCreatedCameraSelection {
        private final Set<UUID> knownCameraIds;
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final float pitch;
        private final float fov;
        private final long createdMillis;

        private PendingCreatedCameraSelection(
                Set<UUID> knownCameraIds,
                double x,
                double y,
                double z,
                float yaw,
                float pitch,
                float fov,
                long createdMillis
        ) {
            this.knownCameraIds = knownCameraIds;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.fov = fov;
            this.createdMillis = createdMillis;
        }

        /**
         * Squared distance plus squared yaw, pitch and fov differences weighted by 0.0001, so 1
         * block weighs like 100 degrees. Example: 2 blocks away with 10° of yaw gives 4 + 0.01 =
         * 4.01. Yaw is wrapped, so 359 against 1 counts as 2°; pitch and fov are not wrapped.
         */
        private double matchScore(CameraState camera) {
            double dx = camera.x() - this.x;
            double dy = camera.y() - this.y;
            double dz = camera.z() - this.z;
            double yawDelta = wrapDegrees(camera.yaw() - this.yaw);
            double pitchDelta = camera.pitch() - this.pitch;
            double fovDelta = camera.fov() - this.fov;
            return dx * dx
                    + dy * dy
                    + dz * dz
                    + yawDelta * yawDelta * 0.0001D
                    + pitchDelta * pitchDelta * 0.0001D
                    + fovDelta * fovDelta * 0.0001D;
        }
    }
}
