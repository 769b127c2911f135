/*
 * Opens a stored preset into the world by sending spawn requests through ClientPlayNetworking.
 * onAction resolves a preset, first from the selection and otherwise by a case-insensitive name
 * match among the filtered presets, then reads its compound data. It takes spawn position and yaw
 * from the constructor values, or failing those from the local player. The shape of the npcs list
 * decides the request: with scene cameras the whole compound goes as one scene payload. Otherwise
 * a multi-NPC preset sends one preset payload per entry, offset from the primary entry, and a
 * preset without entries sends its compound whole. Each path that sends a request then closes the
 * screen.
 */
package com.ralrilio.client.preset;

import com.ralrilio.network.SpawnPresetPayload;
import com.ralrilio.network.SpawnScenePayload;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_3532;

public class NpcPresetOpenScreen extends NpcPresetScreen {
	/**
	 * Null means the player's position is read when the action runs.
	 */
	private final class_243 spawnPos;
	/**
	 * NaN, as set by the no-argument constructor, or any non-finite value falls back to the
	 * player's yaw.
	 */
	private final float spawnYaw;

	public NpcPresetOpenScreen() {
		this(null, Float.NaN);
	}

	public NpcPresetOpenScreen(class_243 spawnPos, float spawnYaw) {
		super(class_2561.method_43470("Preset Browser"));
		this.spawnPos = spawnPos;
		this.spawnYaw = spawnYaw;
	}

	@Override
	protected class_2561 getActionLabel() {
		return class_2561.method_43470("Open");
	}

	@Override
	protected void onAction() {
		NpcPresetFile preset = this.resolvePreset();
		if (preset == null) {
			this.sendMessage("[NPC studio] Select a preset to open.");
			return;
		}

		// A null result counts as unreadable, and the screen stays open showing a message.
		class_2487 data = NpcPresetStorage.readPresetData(preset.path());
		if (data == null) {
			this.sendMessage("[NPC studio] Failed to read preset data.");
			return;
		}

		class_243 spawn = this.resolveSpawnPos();
		if (spawn == null) {
			this.sendMessage("[NPC studio] No spawn location available.");
			return;
		}
		float yaw = this.resolveSpawnYaw();

		// sceneList stays null when npcs is absent or empty, so the whole compound is sent as a
		// single preset further down.
		class_2499 sceneList = null;
		int primaryIndex = 0;
		if (data.method_10545("npcs")) {
			class_2499 list = data.method_68569("npcs");
			if (list != null && !list.isEmpty()) {
				sceneList = list;
				// Clamped into range. With 3 entries, a primary_index of 5 becomes 2 and -1
				// becomes 0, and a missing value gives 0.
				primaryIndex = class_3532.method_15340(data.method_68083("primary_index", 0), 0, list.size() - 1);
			}
		}

		if (sceneList != null && sceneList.size() > 1) {
			// Presets with scene cameras are spawned as one scene payload.
			if (this.hasSceneCameras(data)) {
				ClientPlayNetworking.send(new SpawnScenePayload(
					UUID.randomUUID(),
					this.readPrimarySceneId(data, primaryIndex),
					spawn.field_1352,
					spawn.field_1351,
					spawn.field_1350,
					yaw,
					data.toString()
				));
				// This path returns early, so it closes the screen itself instead of reaching the
				// shared close at the end.
				if (this.field_22787 != null) {
					this.field_22787.method_1507(null);
				}
				return;
			}

			// Otherwise each NPC is spawned separately, offset from the primary one.
			class_243 primaryPos = this.extractSceneEntryPos(data, primaryIndex, sceneList.get(primaryIndex));
			for (int i = 0; i < sceneList.size(); i++) {
				class_2520 element = sceneList.get(i);
				// Skipped entries still advance i, which keeps the scene_positions lookup aligned
				// with npcs.
				if (!(element instanceof class_2487 npcData)) {
					continue;
				}
				class_243 memberPos = this.extractSceneEntryPos(data, i, element);
				class_243 offset = primaryPos != null && memberPos != null ? memberPos.method_1020(primaryPos) : class_243.field_1353;
				class_243 spawnPos = spawn.method_1019(offset);

				// Each entry is sent with only its own compound and the shared yaw.
				ClientPlayNetworking.send(new SpawnPresetPayload(
					spawnPos.field_1352,
					spawnPos.field_1351,
					spawnPos.field_1350,
					yaw,
					npcData.toString()
				));
			}
		} else if (sceneList != null && sceneList.size() == 1) {
			class_2520 element = sceneList.get(0);
			// If the single entry is not a compound, nothing is sent, yet the screen is still
			// closed below.
			if (element instanceof class_2487 npcData) {
				if (this.hasSceneCameras(data)) {
					ClientPlayNetworking.send(new SpawnScenePayload(
						UUID.randomUUID(),
						this.readPrimarySceneId(data, 0),
						spawn.field_1352,
						spawn.field_1351,
						spawn.field_1350,
						yaw,
						data.toString()
					));
				} else {
					ClientPlayNetworking.send(new SpawnPresetPayload(spawn.field_1352, spawn.field_1351, spawn.field_1350, yaw, npcData.toString()));
				}
			}
		} else {
			// A preset without an npcs list is treated as one NPC and sent whole.
			ClientPlayNetworking.send(new SpawnPresetPayload(spawn.field_1352, spawn.field_1351, spawn.field_1350, yaw, data.toString()));
		}

		if (this.field_22787 != null) {
			this.field_22787.method_1507(null);
		}
	}

	private NpcPresetFile resolvePreset() {
		if (this.selectedPreset != null) {
			return this.selectedPreset;
		}
		// The typed text is sanitised before matching. Text that is empty after sanitising yields
		// no preset.
		String text = NpcPresetStorage.sanitizeName(this.nameField.method_1882());
		if (text.isEmpty()) {
			return null;
		}
		// The first match in filtered order wins, so presets hidden by the filter cannot be
		// matched.
		for (NpcPresetFile preset : this.filteredPresets) {
			if (preset.name().equalsIgnoreCase(text)) {
				return preset;
			}
		}
		return null;
	}

	private boolean hasSceneCameras(class_2487 data) {
		// A missing or empty camera list both count as having no cameras.
		if (data == null || !data.method_10545("scene_cameras")) {
			return false;
		}
		class_2499 cameras = data.method_68569("scene_cameras");
		return cameras != null && !cameras.isEmpty();
	}

	private String readPrimarySceneId(class_2487 data, int primaryIndex) {
		// Index 2 gives "e2". Math.max turns a negative index into "e0".
		String fallback = "e" + Math.max(0, primaryIndex);
		if (data == null || !data.method_10545("scene_entity_ids")) {
			return fallback;
		}
		class_2499 ids = data.method_68569("scene_entity_ids");
		if (ids == null || primaryIndex < 0 || primaryIndex >= ids.size()) {
			return fallback;
		}
		class_2520 element = ids.get(primaryIndex);
		if (element instanceof class_2519 text) {
			String id = text.comp_3831();
			// A blank id falls back, and any other id is trimmed.
			return id == null || id.isBlank() ? fallback : id.trim();
		}
		return fallback;
	}

	/**
	 * Prefers the scene_positions entry at index, then the entry's transform.pos list of at least
	 * three numbers. Otherwise it returns the zero vector, so the result is never null.
	 */
	private class_243 extractSceneEntryPos(class_2487 sceneData, int index, class_2520 npcElement) {
		if (sceneData != null && sceneData.method_10545("scene_positions")) {
			class_2499 scenePositions = sceneData.method_68569("scene_positions");
			if (scenePositions != null && index >= 0 && index < scenePositions.size()) {
				class_2520 posElement = scenePositions.get(index);
				if (posElement instanceof class_2487 posCompound) {
					// Each missing axis reads as 0.0.
					return new class_243(
						posCompound.method_68563("x", 0.0),
						posCompound.method_68563("y", 0.0),
						posCompound.method_68563("z", 0.0)
					);
				}
			}
		}
		if (npcElement instanceof class_2487 npcCompound && npcCompound.method_10545("transform")) {
			class_2487 transform = npcCompound.method_68568("transform");
			if (transform != null && transform.method_10545("pos")) {
				class_2499 pos = transform.method_68569("pos");
				// A list shorter than three elements drops through to the zero-vector fallback.
				if (pos != null && pos.size() >= 3) {
					return new class_243(
						pos.method_68574(0, 0.0),
						pos.method_68574(1, 0.0),
						pos.method_68574(2, 0.0)
					);
				}
			}
		}
		return class_243.field_1353;
	}

	/**
	 * The fixed position wins. Otherwise the player's coordinates are used, and the result is null
	 * only when there is no player.
	 */
	private class_243 resolveSpawnPos() {
		if (this.spawnPos != null) {
			return this.spawnPos;
		}
		if (this.field_22787 != null && this.field_22787.field_1724 != null) {
			return new class_243(
				this.field_22787.field_1724.method_23317(),
				this.field_22787.field_1724.method_23318(),
				this.field_22787.field_1724.method_23321()
			);
		}
		return null;
	}

	private float resolveSpawnYaw() {
		// Float.isFinite rejects NaN and both infinities.
		if (Float.isFinite(this.spawnYaw)) {
			return this.spawnYaw;
		}
		if (this.field_22787 != null && this.field_22787.field_1724 != null) {
			return this.field_22787.field_1724.method_36454();
		}
		// With no player available, yaw defaults to zero.
		return 0.0F;
	}
}
