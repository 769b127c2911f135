package com.ralrilio.client.preset;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.SearchMatcher;
import com.ralrilio.client.editor.EnvironmentOverrideState;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.ApplyPresetPayload;
import com.ralrilio.network.SpawnScenePayload;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;

/**
 * Client-side singleton holding preview state for <b>multi-NPC scene presets</b>
 * during placement ghost mode.
 * <p>
 * When a scene preset is activated, this singleton stores all NPC entries and
 * their <b>relative positions</b> (read from {@code scene_positions}, falling
 * back to {@code transform.pos}), and computes their world positions around
 * the anchor.
 * <p>
 * Position recomputation:
 * <ul>
 *   <li><b>Primary change:</b> each NPC's offset is recomputed relative to
 *       the new primary.</li>
 *   <li><b>Anchor change:</b> all NPCs shift together with the anchor.</li>
 *   <li><b>Rotation:</b> offsets and yaws are rotated around the anchor by
 *       the delta of the current {@link RotationMode}.</li>
 *   <li><b>Filter changes:</b> only narrow the entries reachable when
 *       cycling the primary — all entries are spawned on confirm
 *       regardless of filter state.</li>
 * </ul>
 * <p>
 * <b>Filter:</b> SearchMatcher match on ghost display name and scene ID.
 * <p>
 * <b>Edit flow integration:</b>
 * {@link #isEditorFlow()} is true when an NPC to replace was given on
 * activation; confirmation then sends ApplyPresetPayload for the primary
 * before SpawnScenePayload.
 */
public final class ScenePresetGhostState {

	/**
	 * Rotation mode for multi-NPC ghost placement.
	 */
	public enum RotationMode {
		/** Keep all NPCs at original offset — no automatic rotation. */
		ORIGINAL("Original"),
		/** Rotate offsets manually by manualYawOffset degrees around ghost position. */
		MANUAL("Manual"),
		/**
		 * Auto-rotate: the scene is turned so that the primary's yaw
		 * follows the target yaw.
		 */
		AUTO_ROTATE("Auto");

		private final String label;

		RotationMode(String label) {
			this.label = label;
		}

		/** Returns the human-readable label for UI display. */
		public String label() {
			return label;
		}
	}
	/**
	 * Pre-parsed NPC data with original scene index, scene-space position,
	 * and display metadata.
	 *
	 * @param index          index into the scene_npcs list (0-based)
	 * @param data           parsed RalriLioData
	 * @param relativePos    scene-space position of this NPC relative
	 *                        to the primary
	 * @param sceneId        scene entity ID (e.g., "e0", "e3") from scene_entity_ids
	 * @param displayName    resolved display name — scene ID, nametag, auto_name, or "NPC #…"
	 * @param frozenBlock    the original {@code frozen_block} flag from the NBT
	 */
	public record GhostEntry(
		int index,
		RalriLioData data,
		class_243 relativePos,
		String sceneId,
		String displayName,
		boolean frozenBlock
	) {}

	/**
	 * Computed world-space ghost for a single NPC.
	 * Recomputed whenever primary index, anchor, yaw, or mode changes.
	 *
	 * @param index      index into the ghostEntries list
	 * @param data       parsed RalriLioData for rendering
	 * @param worldPos   computed world-space X/Y/Z position
	 * @param rotatedYaw stored yaw of this NPC rotated by the scene delta
	 * @param displayName display name from GhostEntry
	 * @param isPrimary  whether this is the current primary
	 * @param frozenBlock the original frozen_block flag
	 */
	public record ComputedGhost(
		int index,
		RalriLioData data,
		class_243 worldPos,
		float rotatedYaw,
		String displayName,
		boolean isPrimary,
		boolean frozenBlock
	) {}

	// ── Active state ──────────────────────────────────────────────────────

	private static boolean active;

	/** All ghost entries parsed from scene_npcs. Empty when inactive. */
	private static List<GhostEntry> ghostEntries = List.of();

	/** Current primary index into ghostEntries. Changes via next/prev. */
	private static int currentPrimaryIndex;

	/** Current filter text for SearchMatcher. */
	private static String filterText = "";

	/** Filtered ghost indices — indices into ghostEntries that match the filter. */
	private static List<Integer> filteredIndices = List.of();

	/** Anchor position = ghost position (player look) — NOT necessarily primary's position. */
	private static class_243 anchorPos = class_243.field_1353;

	/**
	 * Target yaw used by AUTO_ROTATE mode. Set on activation and updated
	 * from the camera outside the editor flow.
	 */
	private static float targetYaw;

	/** Current rotation mode. */
	private static RotationMode rotationMode = RotationMode.ORIGINAL;

	/**
	 * Manual yaw offset in degrees.
	 * Applied as rotation around anchorPos when rotationMode == MANUAL.
	 */
	private static float manualYawOffset;

	/** Raw NBT data — retained for primary changes and building the confirmed scene. */
	private static class_2487 rawPresetData;

	/** Raw scene_npcs list — retained for position lookups. */
	private static class_2499 sceneList;

	/** Primary index passed on activation. */
	private static int savedPrimaryIndex;

	/** Preset file path — retained for the confirmation chat message. */
	private static Path presetPath;

	// ── Editor flow state ─────────────────────────────────────────────────
	//
	// On placement confirmation:
	//   editorFlow == true  → ApplyPresetPayload (replace modified NPC)
	//                          + SpawnScenePayload (spawn all with offset)
	//   editorFlow == false → SpawnScenePayload only (all NPCs spawned
	//                          with scene_positions offset)

	/** UUID of the NPC that should be replaced (editor flow), or null. */
	private static UUID replacedNpcId;

	/** Entity ID of the NPC that should be replaced (editor flow), or -1. */
	private static int replacedEntityId = -1;

	/** Whether this scene preset came from the editor (NPC was modified). */
	private static boolean editorFlow;

	// ── Rendered entity cache ──────────────────────────────────────────────

	/**
	 * Cached entity objects for ghost rendering — one per GhostEntry.
	 * Built when ghost mode activates (or the primary changes), reused
	 * every frame to avoid the new-RalriLioEntity() + setData + hitbox
	 * pipeline per frame.
	 */
	private static List<RalriLioEntity> cachedGhostEntities = new ArrayList<>();

	private ScenePresetGhostState() {}

	// ── Lifecycle ─────────────────────────────────────────────────────────

	/**
	 * Activates ghost mode for a multi-NPC scene preset.
	 * Captures all NPC entries and their relative positions from the NBT.
	 * Builds the initial primary assignment based on the preset NBT.
	 *
	 * @param data               raw preset compound
	 * @param npcs               scene_npcs list, unfiltered
	 * @param primaryIndex       primary NPC index from preset (0-based)
	 * @param path               preset file path
	 * @param replacedId         UUID of NPC to replace in editor flow, or null
	 * @param replacedEntId      entity ID of NPC to replace, or -1
	 * @param anchor             anchor position (ghost position = player look)
	 * @param targetYawValue     target yaw used by AUTO_ROTATE mode
	 */
	public static void activate(class_2487 data, class_2499 npcs,
			int primaryIndex, Path path,
			UUID replacedId, int replacedEntId,
			class_243 anchor, float targetYawValue) {
		// Re-activating over a live scene runs the full teardown first, so the old cache, filter
		// and entries never mix with the new preset.
		if (active) deactivate();

		rawPresetData = data;
		sceneList = npcs;
		savedPrimaryIndex = primaryIndex;
		presetPath = path;
		replacedNpcId = replacedId;
		replacedEntityId = replacedEntId;
		// editorFlow is true only when an NPC to replace was given.
		editorFlow = replacedId != null;

		// Initialize anchor = ghost position (player look) — NOT primary's saved position
		anchorPos = anchor != null ? anchor : class_243.field_1353;
		// Store target yaw for AUTO_ROTATE mode
		targetYaw = targetYawValue;
		// These are reset here and not in deactivate(), so every activation starts unrotated with
		// an empty filter whatever the previous scene used.
		rotationMode = RotationMode.ORIGINAL;
		manualYawOffset = 0f;
		filterText = "";

		// Apply environment overrides from preset for ghost preview
		if (data.method_10545("environment")) {
			// Applied before parsing, so the overrides take effect even if activation stops at the
			// empty check below.
			EnvironmentOverrideState.fromNbt(data.method_68568("environment"));
		}

		// Parse all NPC entries with their positions relative to the primary.
		ghostEntries = buildGhostEntries(data, npcs, primaryIndex);
		// Active stays false here, so every public mutator and confirm() returns early; the fields
		// set above stay until the next activate or deactivate.
		if (ghostEntries.isEmpty()) {
			// Parsing failed — don't activate
			return;
		}

		// Clamp primary index to the ghost entries range
		int scenePrimary = class_3532.method_15340(primaryIndex, 0, npcs.size() - 1);
		currentPrimaryIndex = -1;
		for (int i = 0; i < ghostEntries.size(); i++) {
			if (ghostEntries.get(i).index() == scenePrimary) {
				currentPrimaryIndex = i;
				break;
			}
		}
		if (currentPrimaryIndex < 0) {
			currentPrimaryIndex = 0;
			recomputeRelativePositions();
		}

		// Build filtered indices (empty filter = all entries match)
		rebuildFilteredIndices();

		// Build cached entity objects for ghost rendering
		rebuildCachedEntities();

		// Set last, so any early return above leaves ghost mode off.
		active = true;
	}

	/** Deactivates ghost mode, resets all state including filter. */
	public static void deactivate() {
		active = false;
		ghostEntries = List.of();
		filteredIndices = List.of();
		currentPrimaryIndex = 0;
		filterText = "";
		rawPresetData = null;
		sceneList = null;
		replacedNpcId = null;
		replacedEntityId = -1;
		manualYawOffset = 0f;
		// Cleared in place: views handed out by getCachedGhostEntities() see the empty list.
		cachedGhostEntities.clear();
	}

	/** Whether ghost mode is active for a scene preset. */
	public static boolean isActive() {
		return active;
	}

	/** Whether this scene preset came from the editor (NPC was modified). */
	public static boolean isEditorFlow() {
		return editorFlow;
	}

	// ── Accessors ─────────────────────────────────────────────────────────

	/** Total number of NPCs in the scene (including non-matching filtered). */
	public static int getGhostCount() {
		return ghostEntries.size();
	}

	/** Current primary NPC index into ghostEntries. */
	public static int getCurrentPrimaryIndex() {
		return currentPrimaryIndex;
	}

	/** Current primary NPC display name for HUD show. */
	public static String getCurrentPrimaryDisplayName() {
		// Guards the inactive case, where ghostEntries is empty and the name is "".
		if (currentPrimaryIndex >= 0 && currentPrimaryIndex < ghostEntries.size()) {
			return ghostEntries.get(currentPrimaryIndex).displayName();
		}
		return "";
	}

	/** Number of ghost entries matching the current filter. */
	public static int getFilteredCount() {
		return filteredIndices.size();
	}

	/** Position of the current primary in the filtered indices list, or -1 if hidden. */
	public static int getCurrentFilteredPosition() {
		// filteredIndices is built in ascending order, so the position found is also the primary's
		// rank among matches.
		for (int i = 0; i < filteredIndices.size(); i++) {
			if (filteredIndices.get(i) == currentPrimaryIndex) {
				return i;
			}
		}
		return -1;
	}

	/** Current rotation mode. */
	public static RotationMode getRotationMode() {
		return rotationMode;
	}

	/** Current manual yaw offset in degrees. @return manual yaw offset in range [-180, 180) */
	public static float getManualYawOffset() {
		return manualYawOffset;
	}

	/**
	 * Current filter text.
	 * @return the active filter string (empty = all entries match)
	 */
	public static String getFilterText() {
		return filterText;
	}

	/** The anchor position used as the ghost center. @return anchor position */
	public static class_243 getAnchorPos() {
		return anchorPos;
	}

	// ── Primary navigation ────────────────────────────────────────────────

	/**
	 * Changes the primary NPC index by the given direction.
	 * Navigates through the <b>filtered</b> indices list.
	 * The new filtered index becomes primary, and ALL NPC positions
	 * are recomputed relative to that new anchor.
	 *
	 * @param direction +1 for next, -1 for prev
	 */
	public static void cyclePrimary(int direction) {
		// With a filter that matches nothing, the primary stays where it is.
		if (!active || filteredIndices.isEmpty()) return;

		// Find current position in filtered list
		int currentFiltered = getCurrentFilteredPosition();
		// A hidden primary jumps to the first match whatever the direction.
		if (currentFiltered < 0) {
			// Current primary is filtered out — go to first match
			currentPrimaryIndex = filteredIndices.get(0);
		} else {
			// Java's % keeps the sign of the left operand. Example: position 0, direction -1, 4
			// matches gives -1, corrected to 3 below.
			int next = (currentFiltered + direction) % filteredIndices.size();
			if (next < 0) next += filteredIndices.size();
			currentPrimaryIndex = filteredIndices.get(next);
		}
		// Offsets must follow the new primary before rendering; the anchor itself does not move.
		recomputeRelativePositions();
		rebuildCachedEntities();
	}

	// ── Filter ────────────────────────────────────────────────────────────

	/**
	 * Sets the filter text and rebuilds the filtered indices list.
	 * Does NOT change primary, does NOT affect position recomputation.
	 * Filter is reset on deactivate.
	 *
	 * @param text the filter text (empty = show all)
	 */
	public static void setFilter(String text) {
		if (!active) return;
		// Null is treated as the empty filter, which matches every entry.
		filterText = text != null ? text : "";
		rebuildFilteredIndices();
	}

	// ── Rotation ──────────────────────────────────────────────────────────

	/**
	 * Sets the rotation mode.
	 *
	 * @param mode new rotation mode
	 */
	public static void setRotationMode(RotationMode mode) {
		if (!active || mode == null) return;
		// Ghost positions are derived on each getComputedGhosts() call, so the new mode shows on
		// the next frame.
		rotationMode = mode;
		// Position is computed at getComputedGhosts() time — no cache to invalidate
	}

	/**
	 * Cycles to the next rotation mode: ORIGINAL → MANUAL → AUTO_ROTATE.
	 */
	public static void cycleRotationMode() {
		if (!active) return;
		RotationMode[] modes = RotationMode.values();
		// Wraps around: AUTO_ROTATE goes back to ORIGINAL.
		int next = (rotationMode.ordinal() + 1) % modes.length;
		rotationMode = modes[next];
	}

	/**
	 * Sets the manual yaw offset in degrees.
	 * Only has effect when rotationMode == MANUAL.
	 *
	 * @param offset yaw offset in degrees (wrapped to [-180, 180))
	 */
	public static void setManualYawOffset(float offset) {
		// Works even when inactive; the value is reset to 0 on activate and deactivate. Example:
		// 190 becomes -170.
		manualYawOffset = class_3532.method_15393(offset);
	}

	// ── Position recomputation ────────────────────────────────────────────

	/**
	 * Updates the anchor position from live player look.
	 * In editor flow: <b>no-op</b> — the anchor stays at the position
	 * given on activation.
	 * Only has effect when ghost mode is active.
	 *
	 * @param pos new anchor position
	 */
	public static void updateAnchor(class_243 pos) {
		// In editor flow the anchor stays where activation put it.
		if (!active || editorFlow || pos == null) return;
		anchorPos = pos;
		// Position is computed at getComputedGhosts() time — no cache to invalidate
	}

	/**
	 * Updates the target yaw from camera movement.
	 * In editor flow: <b>no-op</b> — targetYaw stays at the value
	 * given on activation.
	 *
	 * @param yaw new camera yaw in Minecraft degrees
	 */
	public static void updateTargetYaw(float yaw) {
		if (!active || editorFlow) return;
		targetYaw = yaw;
		// AUTO_ROTATE recomputed on next getComputedGhosts() call
	}

	// ── Computed ghost accessor ───────────────────────────────────────────

	/**
	 * Returns the computed world-space ghosts for all entries.
	 * Delta rotation is computed ONCE per call, then applied to each NPC:
	 * each relative position is rotated around the anchor, and each
	 * stored yaw is offset by the same delta.
	 *
	 * @return list of ComputedGhost for rendering, or empty list
	 */
	public static List<ComputedGhost> getComputedGhosts() {
	if (!active || ghostEntries.isEmpty()) return List.of();

	// One delta for the whole scene keeps the layout rigid; each NPC is rotated by the same angle.
	float deltaYaw = computeDeltaYaw();
	double rad = Math.toRadians(deltaYaw);
	double cosA = Math.cos(rad);
	double sinA = Math.sin(rad);

	List<ComputedGhost> result = new ArrayList<>(ghostEntries.size());

	for (int i = 0; i < ghostEntries.size(); i++) {
		GhostEntry entry = ghostEntries.get(i);
		// Apply rotation to scene-space relative position →
		// preserves X,Y,Z and scene structure, only rotates around Y axis
		class_243 offset = entry.relativePos();
		// Rotation around Y only. Example with delta 90: offset (1, 0, 0) becomes (0, 0, 1).
		double rx = offset.field_1352 * cosA - offset.field_1350 * sinA;
		double rz = offset.field_1352 * sinA + offset.field_1350 * cosA;
		// Y is added unrotated. The result is then snapped: Y rounded to a whole block (62.5
		// becomes 63), X/Z moved to the block centre (10.8 becomes 10.5, -0.2 becomes -0.5).
		class_243 worldPos = anchorPos.method_1031(rx, offset.field_1351, rz);
		// Snap Y to the nearest whole block.
		worldPos = new class_243(worldPos.field_1352,
				Math.round(worldPos.field_1351), worldPos.field_1350);

			// X/Z → block center: floor + 0.5
			worldPos = new class_243(Math.floor(worldPos.field_1352) + 0.5,
						  worldPos.field_1351,
						  Math.floor(worldPos.field_1350) + 0.5);

			// Stored transform.rot[1] rotated by the same delta as the layout.
			float storedYaw = entry.data().transform().rot().y();
			// Example: stored yaw 170 plus delta 30 gives 200, wrapped to -160.
			float rotatedYaw = class_3532.method_15393(storedYaw + deltaYaw);

			// The index stored here is the ghostEntries index, not the scene_npcs index;
			// GhostEntry.index() maps between them.
			result.add(new ComputedGhost(i, entry.data(), worldPos,
						rotatedYaw, entry.displayName(),
						i == currentPrimaryIndex, entry.frozenBlock()));
		}

		return result;
	}

	/**
	 * Returns the cached entity list for ghost rendering.
	 * Built on activate / primary change — reused every frame.
	 */
	public static List<RalriLioEntity> getCachedGhostEntities() {
		// A read-only view over the live list, so it reflects later rebuilds and clears.
		return Collections.unmodifiableList(cachedGhostEntities);
	}

	// ── Confirmation ──────────────────────────────────────────────────────

	/**
	 * Confirms placement of all scene NPCs at their current computed
	 * positions, then deactivates ghost mode.
	 * <p>
	 * Route depends on editor flow:
	 * <ul>
	 *   <li><b>Editor flow</b> ({@link #editorFlow} == true):
	 *       {@link ApplyPresetPayload} (replace modified NPC) +
	 *       {@link SpawnScenePayload} (spawn all with offset).</li>
	 *   <li><b>Normal flow</b> ({@link #editorFlow} == false):
	 *       {@link SpawnScenePayload} only (all NPCs spawned
	 *       with scene_positions offset).</li>
	 * </ul>
	 */
	public static void confirm() {
		if (!active || ghostEntries.isEmpty()) return;

		class_310 client = class_310.method_1551();
		// Without a player nothing is sent; the ghost is simply dropped.
		if (client == null || client.field_1724 == null) {
			deactivate();
			return;
		}

		// Get all computed ghosts
		List<ComputedGhost> ghosts = getComputedGhosts();
		if (ghosts.isEmpty()) {
			deactivate();
			return;
		}

		// Build updated scene_positions and per-NPC positions/rotations
		class_2487 updatedScene = buildUpdatedSceneData(ghosts);

		// ghosts is never empty here, so allMatch is true only when every NPC is frozen. That case
		// bypasses the editor route even when editorFlow is set.
		boolean allFrozenBlocks = ghosts.stream().allMatch(ComputedGhost::frozenBlock);

		// Decide flow route:
		//   allFrozenBlocks → only SpawnScene.
		//   editorFlow      → ApplyPreset (replace modified NPC) + SpawnScene.
		//   else            → SpawnScene only.
		if (!allFrozenBlocks && editorFlow && replacedEntityId >= 0 && replacedNpcId != null) {
			// Editor flow: replace modified NPC in place, then spawn rest of scene
			ComputedGhost primaryGhost = null;
			// Stays -1 if no ghost is flagged primary, which skips the ApplyPresetPayload below.
			int primaryOriginalIndex = -1;
			for (ComputedGhost g : ghosts) {
				if (g.isPrimary()) {
					primaryGhost = g;
					// Converts the ghostEntries index into the scene_npcs index used by the NBT
					// lists.
					primaryOriginalIndex = ghostEntries.get(g.index()).index();
					break;
				}
			}
			// The scene index must be valid for sceneList, the fallback source below.
			if (primaryGhost != null && primaryOriginalIndex >= 0
					&& primaryOriginalIndex < sceneList.size()) {
				// 1. ApplyPresetPayload — replaces edited NPC in-place
				class_2499 updatedNpcList = getUpdatedNpcList(updatedScene);
				// Prefers the NPC from the updated copy, which carries the rotated yaw; falls back
				// to the raw entry when the preset has none of the recognised list keys.
				class_2520 npcCompound = (updatedNpcList != null
						&& primaryOriginalIndex < updatedNpcList.size())
					? updatedNpcList.get(primaryOriginalIndex)
					: sceneList.get(primaryOriginalIndex);
				// A non-compound entry sends no ApplyPresetPayload; SpawnScenePayload is still
				// sent.
				if (npcCompound instanceof class_2487 nc) {
					ClientPlayNetworking.send(new ApplyPresetPayload(
						replacedEntityId,
						nc.toString()
					));
				}
			}

			// 2. SpawnScenePayload — spawns ALL NPCs at computed ghost positions,
			// keyed by the UUID of the replaced NPC.
			String primarySceneIdEdit = primaryGhost != null
				? ghostEntries.get(primaryGhost.index()).sceneId() : "e0";
			// The spawn origin is the primary's snapped position, keyed by the replaced NPC's
			// UUID; without a primary it is the anchor with scene ID "e0".
			ClientPlayNetworking.send(new SpawnScenePayload(
				replacedNpcId,
				primarySceneIdEdit,
				primaryGhost != null ? primaryGhost.worldPos().field_1352
					: anchorPos.field_1352,
				primaryGhost != null ? primaryGhost.worldPos().field_1351
					: anchorPos.field_1351,
				primaryGhost != null ? primaryGhost.worldPos().field_1350
					: anchorPos.field_1350,
				targetYaw,
				updatedScene.toString()
			));
		} else {
			// allFrozenBlocks, or normal flow — SpawnScene only,
			// with the first ghost as spawn origin.
			ComputedGhost firstGhost = ghosts.get(0);
			// The normal route uses the first ghost, not the primary, as origin and scene ID.
			String firstSceneId = ghostEntries.get(firstGhost.index()).sceneId();
			// A fresh UUID per confirmation, so repeated placements never share a key.
			ClientPlayNetworking.send(new SpawnScenePayload(
				UUID.randomUUID(),
				firstSceneId,
				firstGhost.worldPos().field_1352,
				firstGhost.worldPos().field_1351,
				firstGhost.worldPos().field_1350,
				targetYaw,
				updatedScene.toString()
			));
		}

		// Feedback
		String file = presetPath != null && presetPath.getFileName() != null
			? presetPath.getFileName().toString() : "preset";
		// The player is checked again before the chat feedback.
		if (client.field_1724 != null) {
			RalriLioMod.sendStudioMessage(client.field_1724, "Placed scene preset: " + file, true);
		}

		// Runs after both payloads are built, since building them reads the state this clears.
		deactivate();
	}

	// ── Private helpers ───────────────────────────────────────────────────

	/**
	 * Builds an updated copy of the preset data with the current primary
	 * index, the computed scene positions, rotated scene cameras and,
	 * when rotated, per-NPC yaws offset by the computed delta.
	 *
	 * @param ghosts computed world-space ghosts with rotated yaws
	 * @return copy of the raw preset compound with updated positions
	 */
	private static class_2487 buildUpdatedSceneData(List<ComputedGhost> ghosts) {
	// Deep copy to avoid mutating the cached raw data
	class_2487 updated = rawPresetData != null
		? rawPresetData.method_10553()
		: new class_2487();

	// ── Update primary_index ──────────────────────────────────────────
	int originalPrimaryIndex = 0;
	// Falls back to scene index 0 when the primary is out of range.
	if (currentPrimaryIndex >= 0 && currentPrimaryIndex < ghostEntries.size()) {
		originalPrimaryIndex = ghostEntries.get(currentPrimaryIndex).index();
	}
	// Written as a scene_npcs index. Example: scene NPC 1 failed to parse and ghost 1 is primary,
	// so primary_index is 2.
	updated.method_10569("primary_index", originalPrimaryIndex);

	// Extract primary's ORIGINAL scene-space position
	class_243 originalPrimaryPos = extractOriginalScenePosition(originalPrimaryIndex);

	// Build scene_positions from computed ghosts
	class_2499 newPositions = new class_2499();

	// Build a lookup by original index
	Map<Integer, ComputedGhost> ghostByOrigIndex = new HashMap<>();
	// Keyed by scene index so skipped NPCs can be told apart below.
	for (ComputedGhost g : ghosts) {
		int origIdx = ghostEntries.get(g.index()).index();
		ghostByOrigIndex.put(origIdx, g);
	}

	// Get the total NPC count from the original scene list
	int npcCount = sceneList != null ? sceneList.size() : 0;

	// Iterates the full scene list so scene_positions stays parallel to scene_npcs. NPCs that
	// failed to parse get the anchor position, and every stored position is now a world
	// coordinate.
	for (int i = 0; i < npcCount; i++) {
		ComputedGhost g = ghostByOrigIndex.get(i);
		class_2487 pos = new class_2487();
		if (g != null) {
			pos.method_10549("x", g.worldPos().field_1352);
			pos.method_10549("y", g.worldPos().field_1351);
			pos.method_10549("z", g.worldPos().field_1350);
		} else {
			pos.method_10549("x", anchorPos.field_1352);
			pos.method_10549("y", anchorPos.field_1351);
			pos.method_10549("z", anchorPos.field_1350);
		}
		newPositions.add(pos);
	}

	updated.method_10566("scene_positions", newPositions);

	// Compute the delta (used for scene_cameras + per-NPC rot offset)
	float deltaYaw = computeDeltaYaw();

	// Move scene_cameras along with the primary
	ComputedGhost primaryGhost = ghostByOrigIndex.get(originalPrimaryIndex);
	// Without a primary ghost the cameras are left as stored.
	if (primaryGhost != null) {
		updateSceneCameras(updated, originalPrimaryPos, primaryGhost.worldPos(), deltaYaw);
	}
	// Also rotate each NPC's stored yaw by deltaYaw.
	if (deltaYaw != 0f && sceneList != null) {
		class_2499 updatedNpcs = sceneList.method_10612();
		for (int i = 0; i < updatedNpcs.size(); i++) {
			class_2520 npcElement = updatedNpcs.get(i);
			if (npcElement instanceof class_2487 npcNbt) {
				class_2487 transform = npcNbt.method_68568("transform");
				class_2499 rot = transform.method_68569("rot");
				// Rot lists with fewer than three elements keep their stored yaw.
				if (rot.size() >= 3) {
					float originalY;
					// 6 = double tag
					if (rot.get(0).method_10711() == 6) {
						// Only element 1, the yaw, changes; elements 0 and 2 are carried over.
						originalY = (float) rot.method_68574(1, 0.0);
					} else {
						originalY = rot.method_68575(1, 0.0F);
					}
					float newY = class_3532.method_15393(originalY + deltaYaw);
					class_2499 newRot = new class_2499();
					newRot.add(rot.get(0).method_10707());
					newRot.add(class_2494.method_23244(newY));
					newRot.add(rot.get(2).method_10707());
					transform.method_10566("rot", newRot);
					npcNbt.method_10566("transform", transform);
				}
			}
		}
		// Same key order as getUpdatedNpcList(); when none exists the list is written under
		// "npcs".
		String sceneListKey = "npcs";
		for (String key : new String[]{"npcs", "entities", "members", "actors"}) {
			if (updated.method_10545(key)) {
				sceneListKey = key;
				break;
			}
		}
		updated.method_10566(sceneListKey, updatedNpcs);
	}

	return updated;
	}

	/**
	 * Extracts the ORIGINAL scene-space position of an NPC from the
	 * raw preset NBT. Tries {@code scene_positions[index]} first,
	 * falls back to {@code npcs[index].transform.pos}, finally zero.
	 *
	 * @param originalIndex index into the original scene_npcs list
	 * @return the raw scene-space position, or zero
	 */
	private static class_243 extractOriginalScenePosition(int originalIndex) {
	// Zero is returned when state is cleared or the index falls outside the scene list.
	if (rawPresetData == null || sceneList == null) return class_243.field_1353;
	if (originalIndex < 0 || originalIndex >= sceneList.size()) return class_243.field_1353;

	class_243 pos = extractSceneEntryPos(rawPresetData, originalIndex, sceneList.get(originalIndex));
	return pos != null ? pos : class_243.field_1353;
	}

	/**
	 * Moves scene_cameras with the primary: each camera's offset from the
	 * original primary position is rotated by deltaYaw around Y and
	 * re-applied at the new primary position; camera yaw is rotated by
	 * the same delta.
	 */
	private static void updateSceneCameras(class_2487 sceneData,
			class_243 originalPrimaryPos, class_243 newPrimaryPos, float deltaYaw) {
		// Presets without scene_cameras are left unchanged.
		if (sceneData == null || !sceneData.method_10545("scene_cameras")) return;

		class_2499 cameras = sceneData.method_68569("scene_cameras");
		if (cameras == null || cameras.isEmpty()) return;

		// Missing positions default to zero and to the anchor.
		class_243 originalPrimary = originalPrimaryPos != null ? originalPrimaryPos : class_243.field_1353;
		class_243 newPrimary = newPrimaryPos != null ? newPrimaryPos : anchorPos;
		double rad = Math.toRadians(deltaYaw);
		double cosA = Math.cos(rad);
		double sinA = Math.sin(rad);

		class_2499 updatedCameras = new class_2499();
		for (int i = 0; i < cameras.size(); i++) {
			class_2520 element = cameras.get(i);
			if (element instanceof class_2487 camera) {
				class_2487 copy = camera.method_10553();
				class_243 storedPos = readCameraPosition(camera);
				if (storedPos != null) {
					// Example: camera at (3, 2, 0), original primary at (1, 0, 0), delta 90, new
					// primary at (100, 64, 100): offset (2, 2, 0) rotates to (0, 2, 2), giving
					// (100, 66, 102).
					class_243 offset = storedPos.method_1020(originalPrimary);
					double rx = offset.field_1352 * cosA - offset.field_1350 * sinA;
					double rz = offset.field_1352 * sinA + offset.field_1350 * cosA;
					class_243 worldPos = newPrimary.method_1031(rx, offset.field_1351, rz);
					copy.method_10549("x", worldPos.field_1352);
					copy.method_10549("y", worldPos.field_1351);
					copy.method_10549("z", worldPos.field_1350);
				}
				// Rotate camera yaw by same delta
				float yaw = camera.method_66563("yaw", 0.0F);
				copy.method_10548("yaw", class_3532.method_15393(yaw + deltaYaw));
				// Only compound entries are copied; other elements are dropped from the rewritten
				// list.
				updatedCameras.add(copy);
			}
		}
		sceneData.method_10566("scene_cameras", updatedCameras);
	}

	/**
	 * Extracts a position from a scene camera NBT compound.
	 */
	private static class_243 readCameraPosition(class_2487 camera) {
		// Missing coordinates are read as 0.
		if (camera == null) return null;
		return new class_243(
			camera.method_68563("x", 0.0),
			camera.method_68563("y", 0.0),
			camera.method_68563("z", 0.0)
		);
	}

	/**
	 * Extracts the updated NPC list from the scene data (supports
	 * multiple key names).
	 */
	private static class_2499 getUpdatedNpcList(class_2487 updatedScene) {
		// The first key present wins, in this fixed order.
		for (String key : new String[]{"npcs", "entities", "members", "actors"}) {
			if (updatedScene.method_10545(key)) {
				return updatedScene.method_68569(key);
			}
		}
		return null;
	}

	/**
	 * Computes the delta yaw for the current rotation mode.
	 * - ORIGINAL: 0 (no rotation)
	 * - MANUAL: manualYawOffset (user-defined)
	 * - AUTO_ROTATE: (180 - targetYaw) - primary's stored yaw, so the
	 *   primary ends up facing 180 - targetYaw
	 */
	private static float computeDeltaYaw() {
		return switch (rotationMode) {
			case ORIGINAL -> 0f;
			case MANUAL -> manualYawOffset;
			case AUTO_ROTATE -> {
				// Without a valid primary the scene is not turned.
				if (currentPrimaryIndex >= 0 && currentPrimaryIndex < ghostEntries.size()) {
					float primaryStoredYaw = ghostEntries.get(currentPrimaryIndex)
							.data().transform().rot().y();
					// Example: targetYaw 30 gives 150; with primary stored yaw 90 the delta is 60.
					// targetYaw -170 gives 350, wrapped to -10.
					float mcTargetYaw = class_3532.method_15393(180f - targetYaw);
					float delta = class_3532.method_15393(mcTargetYaw - primaryStoredYaw);
					yield delta;
				}
				yield 0f;
			}
		};
	}

	// ── NPC entry builder ─────────────────────────────────────────────────

	/**
	 * Builds the list of {@link GhostEntry} from the scene_npcs list.
	 * Each entry captures the NPC's parsed data, scene-relative position,
	 * scene ID (e.g., "e0"), and resolved display name.
	 * Scene IDs are read from {@code scene_entity_ids} if present, falling
	 * back to "e{index}".
	 *
	 * @param data         raw preset compound (needed for scene_entity_ids extraction)
	 * @param npcs         scene_npcs list
	 * @param primaryIndex primary NPC index (used for extracting primary's
	 *                     scene_position)
	 * @return list of parsed GhostEntry; NPCs that fail to parse are skipped
	 */
	private static List<GhostEntry> buildGhostEntries(
			class_2487 data, class_2499 npcs, int primaryIndex) {
		if (npcs == null || npcs.isEmpty()) return List.of();

		class_310 client = class_310.method_1551();
		// Parsing needs the world's registries; without a world activation aborts.
		if (client == null || client.field_1687 == null) return List.of();

		// Clamped as a scene_npcs index, so positions.get() below cannot go out of range.
		int safePrimary = class_3532.method_15340(primaryIndex, 0, npcs.size() - 1);

		// Read scene_entity_ids for display names — parallel list to scene_npcs
		List<String> sceneIds = readSceneEntityIds(data, npcs.size());

		// First pass: parse NPCs and extract scene positions
		List<class_243> positions = new ArrayList<>(npcs.size());
		List<RalriLioData> npcDataList = new ArrayList<>(npcs.size());

		for (int i = 0; i < npcs.size(); i++) {
			class_2520 element = npcs.get(i);
			// Placeholders keep both lists parallel to npcs, so index i means the same NPC
			// everywhere.
			if (!(element instanceof class_2487 npcCompound)) {
				npcDataList.add(null);
				positions.add(class_243.field_1353);
				continue;
			}
			try {
				RalriLioData npcData = RalriLioData.fromNbt(npcCompound, client.field_1687.method_30349());
				npcDataList.add(npcData);
			} catch (Exception ex) {
				RalriLioMod.LOGGER.warn("[NPC studio] Scene ghost: failed to parse NPC at index {}/{}: {}",
					i, npcs.size(), ex.getMessage());
				npcDataList.add(null);
			}
			// A position is recorded even when parsing failed, keeping index alignment.
			positions.add(extractSceneEntryPos(data, i, npcs.get(i)));
		}

		// Step 2: compute positions relative to the primary.
		class_243 primaryPos = positions.get(safePrimary);
		if (primaryPos == null) primaryPos = class_243.field_1353;

		List<GhostEntry> entries = new ArrayList<>(npcs.size());
		for (int i = 0; i < npcs.size(); i++) {
			RalriLioData npcData = npcDataList.get(i);
			// Unparsable NPCs get no entry, so ghostEntries may be shorter than npcs.
			if (npcData == null) continue;

			class_243 pos = positions.get(i);
			if (pos == null) pos = class_243.field_1353;

			class_243 relative = pos.method_1020(primaryPos);

			// Falls back to "e" plus the scene index when the ID list is short.
			String sceneId = i < sceneIds.size() ? sceneIds.get(i) : "e" + i;
			String displayName = resolveDisplayName(sceneId, npcData, i);
			// Read from the raw compound; a missing flag counts as false.
			boolean frozen = npcs.get(i) instanceof class_2487 nc && nc.method_68566("frozen_block", false);

			entries.add(new GhostEntry(i, npcData, relative, sceneId, displayName, frozen));
		}

		// Logs only when at least one NPC was skipped.
		if (entries.size() != npcs.size()) {
			RalriLioMod.LOGGER.warn("[NPC studio] Scene ghost: built {} entries from {} NPCs ({} skipped)",
				entries.size(), npcs.size(), npcs.size() - entries.size());
		}
		return entries;
	}

	/**
	 * Recomputes all entries' relativePos relative to the current primary.
	 * Uses the stored original NBT (rawPresetData + sceneList).
	 *
	 * <p>Called in cyclePrimary(). The anchor does NOT shift — the new
	 * primary is placed at the anchor and the rest of the scene follows.
	 */
	private static void recomputeRelativePositions() {
		// Keeps the previous offsets when the primary index or the raw data is unusable.
		if (ghostEntries.isEmpty() || currentPrimaryIndex < 0
				|| currentPrimaryIndex >= ghostEntries.size()) {
			return;
		}
		if (rawPresetData == null || sceneList == null) return;

		// Offsets are rebuilt from the raw NBT each time, not by shifting the previous offsets.
		int primaryOriginalIndex = ghostEntries.get(currentPrimaryIndex).index();
		class_243 primaryPos = extractSceneEntryPos(rawPresetData, primaryOriginalIndex,
				sceneList.get(primaryOriginalIndex));
		if (primaryPos == null) {
			primaryPos = class_243.field_1353;
		}

		List<GhostEntry> updated = new ArrayList<>(ghostEntries.size());
		for (GhostEntry entry : ghostEntries) {
			class_243 entryPos = extractSceneEntryPos(rawPresetData, entry.index(),
					sceneList.get(entry.index()));
			if (entryPos == null) entryPos = class_243.field_1353;
			class_243 relative = entryPos.method_1020(primaryPos);
		// Only relativePos changes; data, IDs, names and flags are carried over.
		updated.add(new GhostEntry(entry.index(), entry.data(), relative,
			entry.sceneId(), entry.displayName(), entry.frozenBlock()));
		}
		ghostEntries = updated;
	}

	/**
	 * Rebuilds the filtered indices list based on current filter text.
	 * Empty filter → all indices match (full list).
	 */
	private static void rebuildFilteredIndices() {
	// Clears matches when no entries exist.
	if (ghostEntries.isEmpty()) {
		filteredIndices = List.of();
		return;
	}

	// Compiled once per rebuild, not per entry.
	SearchMatcher.Query query = SearchMatcher.compile(filterText);
	List<Integer> indices = new ArrayList<>();

	for (int i = 0; i < ghostEntries.size(); i++) {
		if (query.isEmpty()) {
			// Empty filter → show all
			indices.add(i);
		} else {
			GhostEntry entry = ghostEntries.get(i);
			if (query.matches(entry.displayName(), entry.sceneId())) {
				indices.add(i);
			}
		}
	}

	filteredIndices = indices;
	}

	// ── Cached entity builder ──────────────────────────────────────────────

	/**
	 * Builds cached entity objects from the current ghost entries.
	 * Called on activate and on primary change — NOT every frame.
	 */
	private static void rebuildCachedEntities() {
		// Cleared first, so without a world the cache stays empty.
		cachedGhostEntities.clear();

		class_310 client = class_310.method_1551();
		class_638 world = client != null ? client.field_1687 : null;
		if (world == null) return;

		// One entity per entry, in ghostEntries order, so index i matches ComputedGhost index i.
		for (GhostEntry entry : ghostEntries) {
			RalriLioEntity npc = new RalriLioEntity(
				RalriLioMod.entityTypeFor(entry.data()),
				world
			);
			npc.setData(entry.data());
			npc.updateHitboxFromTransform();
			cachedGhostEntities.add(npc);
		}
	}

	// ── Display name resolution ──────────────────────────────────────────

	/**
	 * Resolves a human-readable display name for a scene NPC.
	 * Priority: custom scene ID (from preset) > visual nametag > auto_name > "NPC #n"
	 */
	private static String resolveDisplayName(String sceneId, RalriLioData data, int index) {
		// 1st choice: custom scene ID from preset
		if (sceneId != null && !sceneId.isBlank() && !sceneId.startsWith("e")
				|| sceneId != null && sceneId.length() > 2) {
			// e0, e1, e2 ... are auto-generated defaults — skip them.
			boolean isDefault = sceneId.matches("e\\d+");
			// A non-blank ID not starting with "e", or any ID longer than two characters, reaches
			// here; IDs of the form "e" plus digits, such as "e12", still fall through to the
			// nametag.
			if (!isDefault) {
				return sceneId;
			}
		}
		// 2nd choice: visual nametag
		if (data.visualModifiers() != null) {
			// A blank nametag falls through to auto_name.
			String nametag = data.visualModifiers().nametag();
			if (nametag != null && !nametag.isBlank()) return nametag;
			// 3rd choice: auto-generated name
			String autoName = data.visualModifiers().autoName();
			if (autoName != null && !autoName.isBlank()) return autoName;
		}
		// 4th choice: generic index label
		return "NPC #" + (index + 1);
	}

	// ── scene_position extraction ────────────────────────────────────────

	/**
	 * Extracts a single NPC's scene-space position.
	 *
	 * <p>Reads {@code scene_positions[index]} first, falls back to the
	 * NPC's {@code transform.pos}, finally zero.
	 *
	 * @param sceneData   the scene NBT (needed for scene_positions access)
	 * @param index       index into scene_npcs / scene_positions
	 * @param npcElement  the scene_npcs[i] element
	 * @return the scene-space position, or zero
	 */
	private static class_243 extractSceneEntryPos(class_2487 sceneData, int index, class_2520 npcElement) {
	// A scene_positions entry wins over transform.pos even when its coordinates are missing and
	// read as 0.
	if (sceneData != null && sceneData.method_10545("scene_positions")) {
	class_2499 scenePositions = sceneData.method_68569("scene_positions");
	if (scenePositions != null && index >= 0 && index < scenePositions.size()) {
	class_2520 posElement = scenePositions.get(index);
	// A non-compound entry falls through to the transform.
	if (posElement instanceof class_2487 posCompound) {
	return new class_243(
	posCompound.method_68563("x", 0.0),
	posCompound.method_68563("y", 0.0),
	posCompound.method_68563("z", 0.0)
	);
	}
	}
	}
	// Fallback: the NPC's own transform.pos
	if (npcElement instanceof class_2487 npcCompound && npcCompound.method_10545("transform")) {
	class_2487 transform = npcCompound.method_68568("transform");
	if (transform != null && transform.method_10545("pos")) {
	class_2499 pos = transform.method_68569("pos");
	// A pos list with fewer than three values yields zero.
	if (pos != null && pos.size() >= 3) {
	return new class_243(pos.method_68574(0, 0.0), pos.method_68574(1, 0.0), pos.method_68574(2, 0.0));
	}
	}
	}
	return class_243.field_1353;
	}

	/**
	 * Reads the {@code scene_entity_ids} string list from the preset NBT.
	 * Returns a list parallel to scene_npcs with scene IDs.
	 * Missing/empty entries default to "e{index}".
	 */
	private static List<String> readSceneEntityIds(class_2487 data, int count) {
		// Always returns exactly count IDs, so callers can index by scene position.
		List<String> ids = new ArrayList<>(count);
		if (data == null || !data.method_10545("scene_entity_ids")) {
			for (int i = 0; i < count; i++) ids.add("e" + i);
			return ids;
		}
		class_2499 idList = data.method_68569("scene_entity_ids");
		for (int i = 0; i < count; i++) {
			if (idList != null && i < idList.size()) {
				class_2520 el = idList.get(i);
				if (el instanceof class_2519 ns) {
					String val = ns.comp_3831();
					// Blank values fall back to the default; others are trimmed.
					ids.add(val != null && !val.isBlank() ? val.trim() : "e" + i);
				} else {
					ids.add("e" + i);
				}
			} else {
				ids.add("e" + i);
			}
		}
		return ids;
	}

}
