/*
 * Builds, caches and draws preview entities for NPC preset files inside a screen rectangle. render
 * asks getPreviewEntry for a PreviewEntry keyed by the preset's absolute, normalized path. The
 * entry is rebuilt when the file's modification time or the client's class_638 instance changes.
 * buildPreviewEntry turns the preset NBT into either a multi-entity scene or one RalriLioEntity.
 * prune drops entries for presets no longer shown, and close empties the cache. Each PreviewEntry
 * owns a SceneTexture, and every path that removes or replaces an entry closes it first.
 */
package com.ralrilio.client.preset;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.render.IsometricPreviewRenderer;
import com.ralrilio.client.render.IsometricPreviewRenderer.SceneAttachment;
import com.ralrilio.client.render.IsometricPreviewRenderer.SceneEntity;
import com.ralrilio.client.render.IsometricPreviewRenderer.SceneTexture;
import com.ralrilio.data.Double3;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.entity.RalriLioEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_638;

final class PresetPreviewRenderer implements AutoCloseable {
    /**
     * These three values go unchanged to both IsometricPreviewRenderer calls, so the scene path
     * and the single-entity path share the same framing.
     */
    private static final float PREVIEW_Y_OFFSET = 1.0f / 16.0f;
    private static final float PREVIEW_HEIGHT_FRACTION = 0.76f;
    private static final float PREVIEW_PIVOT_Y = 0.50f;

    /**
     * Keys are absolute normalized paths, so two spellings of the same file share one entry. The
     * entities inside were created against previewCacheWorld.
     */
    private final Map<Path, PreviewEntry> previewEntityCache = new HashMap<>();
    /**
     * The world instance the cached entities were built with. It is compared by identity, and a
     * different instance empties the cache.
     */
    private class_638 previewCacheWorld;

    /**
     * Returns without drawing on null inputs or a non-positive size. A non-empty scene list wins
     * over the single entity, and the text fallback only appears when neither exists and the entry
     * is invalid.
     */
    void render(class_332 context, class_310 client, class_327 textRenderer, NpcPresetFile preset, int x, int y, int width, int height) {
        if (context == null || client == null || preset == null || width <= 0 || height <= 0) {
            return;
        }
        PreviewEntry entry = getPreviewEntry(client, preset);
        if (entry == null) {
            return;
        }

        // This call is paired with the one in the finally block, so the region opened here is
        // closed even if a renderer call throws.
        context.method_44379(x, y, x + width, y + height);
        try {
            if (!entry.sceneEntities.isEmpty()) {
                IsometricPreviewRenderer.renderPresetScene(
                        context,
                        entry.sceneEntities,
                        entry.sceneAttachments,
                        x,
                        y,
                        width,
                        height,
                        PREVIEW_HEIGHT_FRACTION,
                        PREVIEW_Y_OFFSET,
                        PREVIEW_PIVOT_Y,
                        entry.sceneTexture
                );
            } else if (entry.entity != null) {
                IsometricPreviewRenderer.renderPresetEntity(
                        context,
                        entry.entity,
                        x,
                        y,
                        width,
                        height,
                        PREVIEW_HEIGHT_FRACTION,
                        PREVIEW_Y_OFFSET,
                        PREVIEW_PIVOT_Y,
                        entry.sceneTexture
                );
            } else if (entry.invalid && textRenderer != null) {
                context.method_27534(textRenderer, class_2561.method_43470("scene err"), x + width / 2, y + height / 2 - 4, 0xFFFF7777);
            }
        } finally {
            context.method_44380();
        }

        // The warning mark is drawn after the region is closed, 8 pixels in from the right edge.
        // Any invalid entry gets it, including one that still rendered, for example a scene with
        // resolution errors.
        if (entry.invalid && textRenderer != null) {
            context.method_27535(textRenderer, class_2561.method_43470("!"), x + width - 8, y + 3, 0xFFFF5555);
        }
    }

    /**
     * Keeps only entries whose key matches a normalized path of a visible preset. A null
     * collection therefore removes every cached entry, while an empty cache returns at once.
     */
    void prune(Collection<NpcPresetFile> visiblePresets) {
        if (previewEntityCache.isEmpty()) {
            return;
        }

        Set<Path> keep = new HashSet<>();
        if (visiblePresets != null) {
            for (NpcPresetFile preset : visiblePresets) {
                if (preset == null || preset.path() == null) {
                    continue;
                }
                keep.add(normalizePath(preset.path()));
            }
        }

        // removeIf works on the map's own entry set, so each removed entry's texture is closed
        // before it leaves the map.
        previewEntityCache.entrySet().removeIf(entry -> {
            boolean remove = !keep.contains(entry.getKey());
            if (remove) {
                entry.getValue().close();
            }
            return remove;
        });
    }

    /**
     * Clearing previewCacheWorld makes the next getPreviewEntry adopt whatever world the client
     * has then.
     */
    @Override
    public void close() {
        previewEntityCache.values().forEach(PreviewEntry::close);
        previewEntityCache.clear();
        previewCacheWorld = null;
    }

    /**
     * With no world present, the whole cache is released and null returned, so no entity outlives
     * its world. A cache hit needs an equal modification time. A file saved at 1000 ms and then at
     * 2000 ms is rebuilt, while an unreadable time gives -1 both times and keeps the old entry.
     */
    private PreviewEntry getPreviewEntry(class_310 client, NpcPresetFile preset) {
        if (client == null || preset == null || preset.path() == null) {
            return null;
        }
        class_638 world = client.field_1687;
        if (world == null) {
            close();
            return null;
        }

        if (previewCacheWorld != world) {
            close();
            previewCacheWorld = world;
        }

        Path key = normalizePath(preset.path());
        if (key == null) {
            return null;
        }
        long lastModified = readLastModified(preset.path());

        PreviewEntry cached = previewEntityCache.get(key);
        if (cached != null && cached.lastModified == lastModified) {
            return cached;
        }

        // buildPreviewEntry always returns an entry in the code shown here. Closing the replaced
        // entry releases the texture of the stale preview.
        PreviewEntry created = buildPreviewEntry(preset, lastModified, world);
        if (created != null) {
            PreviewEntry old = previewEntityCache.put(key, created);
            if (old != null) {
                old.close();
            }
        }
        return created;
    }

    /**
     * Scene mode is chosen when the resolver gives entries and either more than one source or more
     * than one entry. One entry from one source takes the single-entity branch. Any exception
     * marks the entry invalid and logs it, and the partly built values still go into the returned
     * entry.
     */
    private PreviewEntry buildPreviewEntry(NpcPresetFile preset, long lastModified, class_638 world) {
        boolean invalid = false;
        class_1297 entity = null;
        List<SceneEntity> sceneEntities = null;
        List<SceneAttachment> sceneAttachments = List.of();

        try {
            class_2487 dataNbt = NpcPresetStorage.readPresetData(preset.path());
            if (dataNbt != null) {
                PresetSceneDataResolver.ScenePreset scenePreset = PresetSceneDataResolver.readScenePreset(
                        dataNbt,
                        world.method_30349(),
                        preset.path()
                );
                // Resolution errors only flag the entry; the preview is still built from whatever
                // entries resolved.
                if (scenePreset != null && scenePreset.hadResolutionErrors()) {
                    invalid = true;
                }

                if (scenePreset != null && scenePreset.entries() != null && !scenePreset.entries().isEmpty()
                        && (scenePreset.sourceCount() > 1 || scenePreset.entries().size() > 1)) {
                    sceneEntities = new ArrayList<>(scenePreset.entries().size());
                    class_1297 primary = null;
                    for (PresetSceneDataResolver.SceneNpcEntry entry : scenePreset.entries()) {
                        // Null entries are skipped, and the primary index is matched against the
                        // position in sceneEntities rather than in entries. For example, with
                        // entries [null, A, B] and primaryEntryIndex 1, B becomes primary.
                        if (entry == null || entry.data() == null) {
                            invalid = true;
                            continue;
                        }
                        RalriLioData previewData = normalizeScenePreviewData(entry.data());
                        RalriLioEntity npc = new RalriLioEntity(RalriLioMod.entityTypeFor(previewData), world);
                        npc.setData(previewData);
                        npc.updateHitboxFromTransform();
                        // A missing scene position falls back to class_243.field_1353, so every
                        // SceneEntity carries a position.
                        class_243 scenePos = entry.scenePos() != null ? entry.scenePos() : class_243.field_1353;
                        sceneEntities.add(new SceneEntity(npc, scenePos, entry.stableIndex(), entry.sceneId()));
                        if (sceneEntities.size() - 1 == scenePreset.primaryEntryIndex()) {
                            primary = npc;
                        }
                    }
                    sceneAttachments = toIsometricAttachments(scenePreset.attachments());
                    // Falling back to the first scene entity means entity is set whenever the
                    // scene is non-empty.
                    entity = primary != null ? primary : (!sceneEntities.isEmpty() ? sceneEntities.get(0).entity() : null);
                } else {
                    RalriLioData sourceData;
                    // When the resolver gave exactly one entry, primaryEntryIndex is passed
                    // through class_3532.method_15340 with bounds 0 and size minus one before the
                    // lookup. Without any entries, the raw NBT is decoded directly.
                    if (scenePreset != null && scenePreset.entries() != null && !scenePreset.entries().isEmpty()) {
                        int index = class_3532.method_15340(
                                scenePreset.primaryEntryIndex(),
                                0,
                                scenePreset.entries().size() - 1
                        );
                        sourceData = scenePreset.entries().get(index).data();
                    } else {
                        sourceData = RalriLioData.fromNbt(dataNbt, world.method_30349());
                    }
                    RalriLioData previewData = normalizePreviewData(sourceData);
                    RalriLioEntity npc = new RalriLioEntity(RalriLioMod.entityTypeFor(previewData), world);
                    npc.setData(previewData);
                    npc.updateHitboxFromTransform();
                    entity = npc;
                }
            } else {
                // No NBT means no entity or scene, so render shows the error text and the mark.
                invalid = true;
            }
        } catch (Exception ex) {
            invalid = true;
            RalriLioMod.LOGGER.warn("Failed to build preview entity for preset {}", preset.path(), ex);
        }
        // The entry stores an unmodifiable copy, not the list that was filled here.
        List<SceneEntity> stableScene = sceneEntities != null ? List.copyOf(sceneEntities) : List.of();
        return new PreviewEntry(entity, stableScene, sceneAttachments, invalid, lastModified);
    }

    /**
     * Converts resolver attachments to the renderer's type field by field and drops null items.
     */
    private List<SceneAttachment> toIsometricAttachments(List<PresetSceneDataResolver.SceneAttachment> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return List.of();
        }
        List<SceneAttachment> resolved = new ArrayList<>(attachments.size());
        for (PresetSceneDataResolver.SceneAttachment attachment : attachments) {
            if (attachment == null) {
                continue;
            }
            resolved.add(new SceneAttachment(
                    attachment.passengerId(),
                    attachment.vehicleId(),
                    attachment.seatIndex(),
                    attachment.order()
            ));
        }
        return List.copyOf(resolved);
    }

    /**
     * Replaces the whole transform with zero position and rotation, unit scale and the default
     * linked scale, so a single preview ignores the NPC's stored placement, facing and size. Null
     * data becomes RalriLioData.DEFAULT.
     */
    private RalriLioData normalizePreviewData(RalriLioData data) {
        if (data == null) {
            return RalriLioData.DEFAULT;
        }
        TransformD previewTransform = new TransformD(
                Double3.ZERO,
                Float3.ZERO,
                Float3.ONE,
                TransformD.DEFAULT.linkedScale()
        );
        return new RalriLioData(
                data.dataVersion(),
                previewTransform,
                data.model(),
                data.appearance(),
                data.pose(),
                data.equipment(),
                data.animationStates(),
                data.visualModifiers()
        );
    }

    /**
     * Unlike normalizePreviewData, this keeps rotation, scale and linked scale, so members keep
     * their relative facing and size. Position is zeroed because each SceneEntity carries its
     * scene position separately.
     */
    private RalriLioData normalizeScenePreviewData(RalriLioData data) {
        if (data == null) {
            return RalriLioData.DEFAULT;
        }
        TransformD transform = data.transform();
        Float3 rot = transform != null ? transform.rot() : Float3.ZERO;
        Float3 scale = transform != null ? transform.scale() : Float3.ONE;
        float linkedScale = transform != null ? transform.linkedScale() : TransformD.DEFAULT.linkedScale();
        TransformD previewTransform = new TransformD(Double3.ZERO, rot, scale, linkedScale);
        return new RalriLioData(
                data.dataVersion(),
                previewTransform,
                data.model(),
                data.appearance(),
                data.pose(),
                data.equipment(),
                data.animationStates(),
                data.visualModifiers()
        );
    }

    private Path normalizePath(Path path) {
        return path == null ? null : path.toAbsolutePath().normalize();
    }

    /**
     * Returns -1 for a null path or an IOException. That value also stands in as the cache's
     * modification stamp.
     */
    private long readLastModified(Path path) {
        if (path == null) {
            return -1L;
        }
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ex) {
            return -1L;
        }
    }

    /**
     * An immutable cache value that owns at most one SceneTexture.
     */
    private static final class PreviewEntry {
        private final class_1297 entity;
        private final List<SceneEntity> sceneEntities;
        private final List<SceneAttachment> sceneAttachments;
        private final boolean invalid;
        private final long lastModified;
        private final SceneTexture sceneTexture;

        private PreviewEntry(
                class_1297 entity,
                List<SceneEntity> sceneEntities,
                List<SceneAttachment> sceneAttachments,
                boolean invalid,
                long lastModified
        ) {
            this.entity = entity;
            this.sceneEntities = sceneEntities != null ? sceneEntities : List.of();
            this.sceneAttachments = sceneAttachments != null ? sceneAttachments : List.of();
            this.invalid = invalid;
            this.lastModified = lastModified;
            // A texture is only allocated when there is something to draw, so closing an empty
            // entry does nothing.
            this.sceneTexture = (this.entity == null && this.sceneEntities.isEmpty()) ? null : new SceneTexture();
        }

        private void close() {
            if (sceneTexture != null) {
                sceneTexture.close();
            }
        }
    }
}
