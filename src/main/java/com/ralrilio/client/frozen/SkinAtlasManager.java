package com.ralrilio.client.frozen;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.NpcSkinStorage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_10725;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/**
 * Manages the 256-slot virtual "skin atlas" used by the atlas-UV path.
 *
 * <p>Architecture:</p>
 * <ul>
 *   <li>256 slots of 64x64 each, arranged as 4 virtual pages of 64 slots
 *       (8x8 grid). Each page corresponds to one block-atlas sprite
 *       ({@code ralrilio:atlas/skin_0..skin_3}).</li>
 *   <li>Each logical page owns a 512x512 reserved region in the real
 *       Minecraft block atlas.</li>
 *   <li>Slots are assigned on first request and kept for the lifetime of
 *       the manager.</li>
 *   <li>{@link #getOrAssignSlot} returns {@code null} when the atlas is full;
 *       callers must check for that.</li>
 * </ul>
 */
public final class SkinAtlasManager {

    /** Dimension of the virtual atlas (in pixels). */
    public static final int ATLAS_SIZE = 512;
    /** Size of one skin slot (in pixels). */
    public static final int SLOT_SIZE = 64;
    /** Number of slot cells per row in an atlas page. */
    public static final int SLOTS_PER_ROW = ATLAS_SIZE / SLOT_SIZE;       // 8
    /** Max skins in one virtual atlas page. */
    public static final int SLOTS_PER_PAGE = SLOTS_PER_ROW * SLOTS_PER_ROW; // 64
    /** Number of virtual atlas pages. */
    public static final int PAGE_COUNT = 4;
    /** Max skins the atlas can hold at once. */
    public static final int MAX_SLOTS = PAGE_COUNT * SLOTS_PER_PAGE;   // 256

    /** Default/base page sprite id. Other pages are available via {@link #spriteId(int)}. */
    public static final class_2960 ATLAS_SPRITE_ID = spriteId(0);

    /** Sprite id for one virtual atlas page; out-of-range pages map to page 0. */
    public static class_2960 spriteId(int pageIndex) {
        // Slot indices below 256 always give pages 0 to 3, so the fallback to page 0 only applies
        // to direct calls.
        int page = pageIndex >= 0 && pageIndex < PAGE_COUNT ? pageIndex : 0;
        return class_2960.method_60655("ralrilio", "atlas/skin_" + page);
    }

    /** Record describing a slot assignment. */
    public record AtlasSlot(int slotIndex) {
        /**
         * Worked example: slot 75 is on page 1 with local index 11, which is grid (3, 1) and
         * sprite-local pixel (192, 64).
         */
        public int pageIndex() { return slotIndex / SLOTS_PER_PAGE; }
        public int pageLocalIndex() { return slotIndex % SLOTS_PER_PAGE; }
        public int slotX() {
            return pageLocalIndex() % SLOTS_PER_ROW;
        }
        public int slotY() {
            return pageLocalIndex() / SLOTS_PER_ROW;
        }
        /** Local x within the page sprite of this slot's top-left, in pixels. */
        public int spriteLocalX() { return slotX() * SLOT_SIZE; }
        /** Local y within the page sprite of this slot's top-left, in pixels. */
        public int spriteLocalY() { return slotY() * SLOT_SIZE; }
        public class_2960 spriteId() { return SkinAtlasManager.spriteId(pageIndex()); }
    }

    /** Skin identifier -> assigned slot. */
    private static final Map<class_2960, AtlasSlot> ASSIGNED = new ConcurrentHashMap<>();

    /** Bitset of used slots. Guarded by {@link #SLOT_LOCK}. */
    private static final Object SLOT_LOCK = new Object();
    private static final BitSet USED_SLOTS = new BitSet(MAX_SLOTS);

    /** Guarded by {@link #SLOT_LOCK}; avoids rescanning earlier used slots on every assignment. */
    private static volatile int nextSearchStart = 0;

    /** Requested uploads by skin id. Populated on request, cleared if the queued task cannot complete. */
    private static final Set<class_2960> REQUESTED_UPLOADS = ConcurrentHashMap.newKeySet();
    /** Successfully uploaded skins. */
    private static final Set<class_2960> UPLOADED_SKINS = ConcurrentHashMap.newKeySet();
    /** Skins we have already warned about being unable to assign, to rate-limit full-atlas spam. */
    private static final Set<class_2960> LOGGED_FULL_SKINS = ConcurrentHashMap.newKeySet();

    /** Bumped on resource reload; invalidates every in-flight upload. */
    private static final AtomicInteger ATLAS_GENERATION = new AtomicInteger();

    /**
     * Static-only holder; it is never instantiated.
     */
    private SkinAtlasManager() {}

    /**
     * Returns the slot reserved for {@code skinId}, allocating one on first
     * use. Returns {@code null} if all atlas page slots are in use.
     */
    public static AtlasSlot getOrAssignSlot(class_2960 skinId) {
        if (skinId == null) return null;
        AtlasSlot existing = ASSIGNED.get(skinId);
        // The lock-free fast path serves skins that already have a slot. ASSIGNED is a concurrent
        // map, so reads need no lock.
        if (existing != null) return existing;
        synchronized (SLOT_LOCK) {
            // Double-check within lock.
            existing = ASSIGNED.get(skinId);
            if (existing != null) return existing;
            // The scan starts after the last assigned slot. nextSearchStart may equal MAX_SLOTS
            // (256), in which case nextClearBit returns 256 and the wrap-around below rescans from
            // 0. This class only ever sets bits, so assigned slots are never reused.
            int free = USED_SLOTS.nextClearBit(nextSearchStart);
            if (free >= MAX_SLOTS) {
                // Wrap-around scan in case search start was past free slots.
                free = USED_SLOTS.nextClearBit(0);
                if (free >= MAX_SLOTS) {
                    // The warning is logged once per skin id; the set is emptied on resource
                    // reload.
                    if (LOGGED_FULL_SKINS.add(skinId)) {
                        AtlasDebug.warn("Skin", "slot assignment failed",
                                "skin=" + skinId + " used=" + USED_SLOTS.cardinality() + "/" + MAX_SLOTS);
                        RalriLioMod.LOGGER.warn(
                                "[SkinAtlasManager] Skin atlas full ({} slots used) - cannot assign slot for {} (further warnings for this skin suppressed)",
                                USED_SLOTS.cardinality(), skinId);
                    }
                    return null; // Atlas full.
                }
            }
            USED_SLOTS.set(free);
            nextSearchStart = free + 1;
            AtlasSlot slot = new AtlasSlot(free);
            ASSIGNED.put(skinId, slot);
            AtlasDebug.info("Skin", "slot assigned",
                    "skin=" + skinId + " slot=" + free
                            + " page=" + slot.pageIndex()
                            + " grid=" + slot.slotX() + "," + slot.slotY()
                            + " used=" + USED_SLOTS.cardinality() + "/" + MAX_SLOTS);
            RalriLioMod.LOGGER.info(
                    "[SkinAtlasManager] Assigned slot {} (page={}, x={}, y={}) to skin {}",
                    free, slot.pageIndex(), slot.slotX(), slot.slotY(), skinId);
            return slot;
        }
    }

    /** Returns the slot for {@code skinId} if one already exists, without allocating. */
    public static AtlasSlot peekSlot(class_2960 skinId) {
        return skinId == null ? null : ASSIGNED.get(skinId);
    }

    public static boolean isUploaded(class_2960 skinId) {
        return skinId != null && UPLOADED_SKINS.contains(skinId);
    }

    /** Called on resource reload; clears upload state and bumps the generation. Slot assignments are kept. */
    public static void onResourceReload() {
        // The generation bump makes every upload already queued a no-op, and their failure paths
        // then leave the new request set untouched. Slots stay reserved, so a skin keeps the same
        // UVs across reloads.
        int pending = REQUESTED_UPLOADS.size();
        REQUESTED_UPLOADS.clear();
        UPLOADED_SKINS.clear();
        LOGGED_FULL_SKINS.clear();
        int generation = ATLAS_GENERATION.incrementAndGet();
        AtlasDebug.info("Skin", "resource reload",
                "generation=" + generation + " assigned=" + ASSIGNED.size() + " clearedPending=" + pending);
    }

    /**
     * Queues an atlas upload for {@code skinId}. On the render thread the
     * skin image is read from the resource manager or, failing that, from
     * the skin file on disk, and written into the reserved slot. Duplicate
     * requests are ignored until the request is cleared.
     */
    public static void requestUpload(class_2960 skinId) {
        if (skinId == null) {
            AtlasDebug.warn("Skin", "upload request skipped", "skin=null");
            return;
        }
        if (!REQUESTED_UPLOADS.add(skinId)) {
            return;
        }
        // The slot may be null here when the atlas is full. The queued task tries to assign again,
        // and on failure it clears the request so a later call can retry.
        AtlasSlot slot = getOrAssignSlot(skinId);
        // The generation is captured on the calling thread, so a reload between queueing and
        // running turns the task into a no-op.
        int generation = ATLAS_GENERATION.get();
        AtlasDebug.info("Skin", "upload requested",
                "skin=" + skinId + " slot=" + slotIndex(slot) + " generation=" + generation);
        runOnRenderThread(() -> {
            if (!uploadResolvedSkin(skinId, generation)) {
                forgetUploadRequest(skinId, generation);
            }
        });
    }

    /**
     * Direct helper: upload a caller-provided image into the slot for
     * {@code skinId}, on the render thread. Does not close the image - the
     * caller retains ownership.
     */
    public static void uploadSkin(class_2960 skinId, class_1011 image) {
        if (skinId == null || image == null) {
            AtlasDebug.warn("Skin", "direct upload skipped",
                    "skin=" + skinId + " image=" + imageSize(image));
            return;
        }
        // No duplicate check here, so every call queues a fresh upload. The add also makes a later
        // requestUpload for the same skin return early.
        REQUESTED_UPLOADS.add(skinId);
        final AtlasSlot slot = getOrAssignSlot(skinId);
        if (slot == null) {
            AtlasDebug.warn("Skin", "direct upload rejected", "skin=" + skinId + " no slot");
            return;
        }
        int generation = ATLAS_GENERATION.get();
        AtlasDebug.info("Skin", "direct upload queued",
                "skin=" + skinId + " slot=" + slot.slotIndex() + " image=" + imageSize(image) + " generation=" + generation);
        // Caller owns `image` - we must not close it.
        Runnable upload = () -> {
            if (!performUpload(skinId, slot, image, generation)) {
                forgetUploadRequest(skinId, generation);
            }
        };
        runOnRenderThread(upload);
    }

    /**
     * File-backed variant of {@link #uploadSkin}.
     *
     * <p>Reads the image fresh from {@code skinFile} on the render thread
     * right before the block-atlas upload. If the read or upload fails, the
     * pending request is cleared.</p>
     *
     * @param skinId    the logical skin identifier
     * @param skinFile  path to the .png on disk
     */
    public static void uploadSkinFromFile(class_2960 skinId, Path skinFile) {
        if (skinId == null || skinFile == null) {
            AtlasDebug.warn("Skin", "file upload skipped",
                    "skin=" + skinId + " file=" + skinFile);
            return;
        }
        // Like uploadSkin, this queues a new read on every call, even when a request for the skin
        // is already pending.
        REQUESTED_UPLOADS.add(skinId);
        final AtlasSlot slot = getOrAssignSlot(skinId);
        if (slot == null) {
            AtlasDebug.warn("Skin", "file upload rejected", "skin=" + skinId + " file=" + skinFile + " no slot");
            return;
        }
        int generation = ATLAS_GENERATION.get();
        AtlasDebug.info("Skin", "file upload queued",
                "skin=" + skinId + " slot=" + slot.slotIndex() + " file=" + skinFile + " generation=" + generation);
        runOnRenderThread(() -> {
            if (generation != ATLAS_GENERATION.get()) {
                AtlasDebug.warn("Skin", "file upload skipped",
                        "skin=" + skinId + " staleGeneration=" + generation + " current=" + ATLAS_GENERATION.get());
                forgetUploadRequest(skinId, generation);
                return;
            }
            boolean uploaded = false;
            try (InputStream stream = Files.newInputStream(skinFile)) {
                class_1011 img = class_1011.method_4309(stream);
                try {
                    uploaded = performUpload(skinId, slot, img, generation);
                } finally {
                    img.close();
                }
            } catch (Exception ex) {
                AtlasDebug.warn("Skin", "file upload read failed", "skin=" + skinId + " file=" + skinFile, ex);
                RalriLioMod.LOGGER.warn(
                        "[SkinAtlasManager] Failed to re-read skin from file {} for atlas upload", skinFile, ex);
            } finally {
                // This clears the request on read errors and on a false result from performUpload
                // alike, so the skin can be requested again.
                if (!uploaded) {
                    forgetUploadRequest(skinId, generation);
                }
            }
        });
    }

    /**
     * Resource-backed variant of {@link #uploadSkinFromFile}: reads the image
     * for {@code skinId} from the resource {@code resourceId} on the render
     * thread. Duplicate requests are ignored until the request is cleared.
     */
    public static void uploadSkinFromResource(class_2960 skinId, class_2960 resourceId) {
        if (skinId == null || resourceId == null) {
            AtlasDebug.warn("Skin", "resource upload skipped",
                    "skin=" + skinId + " resource=" + resourceId);
            return;
        }
        // The add returns false when a request is already pending, so only the first caller queues
        // work.
        if (!REQUESTED_UPLOADS.add(skinId)) {
            return;
        }
        final AtlasSlot slot = getOrAssignSlot(skinId);
        if (slot == null) {
            AtlasDebug.warn("Skin", "resource upload rejected",
                    "skin=" + skinId + " resource=" + resourceId + " no slot");
            return;
        }
        int generation = ATLAS_GENERATION.get();
        AtlasDebug.info("Skin", "resource upload queued",
                "skin=" + skinId + " slot=" + slot.slotIndex() + " resource=" + resourceId + " generation=" + generation);
        runOnRenderThread(() -> {
            boolean uploaded = false;
            try {
                if (generation != ATLAS_GENERATION.get()) {
                    AtlasDebug.warn("Skin", "resource upload skipped",
                            "skin=" + skinId + " staleGeneration=" + generation + " current=" + ATLAS_GENERATION.get());
                    // A return inside the try still runs the finally below, so every early exit
                    // clears the request.
                    return;
                }
                class_310 client = class_310.method_1551();
                if (client == null) {
                    return;
                }
                class_3298 resource = client.method_1478().method_14486(resourceId).orElse(null);
                if (resource == null) {
                    AtlasDebug.warn("Skin", "resource upload missing", "skin=" + skinId + " resource=" + resourceId);
                    RalriLioMod.LOGGER.warn(
                            "[SkinAtlasManager] Resource {} not found for atlas upload", resourceId);
                    return;
                }
                try (InputStream stream = resource.method_14482()) {
                    class_1011 img = class_1011.method_4309(stream);
                    try {
                        uploaded = performUpload(skinId, slot, img, generation);
                    } finally {
                        img.close();
                    }
                }
            } catch (Exception ex) {
                AtlasDebug.warn("Skin", "resource upload read failed",
                        "skin=" + skinId + " resource=" + resourceId, ex);
                RalriLioMod.LOGGER.warn(
                        "[SkinAtlasManager] Failed to read resource {} for atlas upload", resourceId, ex);
            } finally {
                if (!uploaded) {
                    forgetUploadRequest(skinId, generation);
                }
            }
        });
    }

    /** Reads a fresh source image from the resource manager, falling back to the skin file on disk. */
    private static boolean uploadResolvedSkin(class_2960 skinId, int generation) {
        if (generation != ATLAS_GENERATION.get()) {
            AtlasDebug.warn("Skin", "resolved upload skipped",
                    "skin=" + skinId + " staleGeneration=" + generation + " current=" + ATLAS_GENERATION.get());
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            AtlasDebug.warn("Skin", "resolved upload skipped", "skin=" + skinId + " client=null");
            return false;
        }
        // The slot is assigned again here because requestUpload queues its task even when it got
        // no slot.
        AtlasSlot slot = getOrAssignSlot(skinId);
        if (slot == null) {
            AtlasDebug.warn("Skin", "resolved upload rejected", "skin=" + skinId + " no slot");
            return false;
        }

        // The skin id itself is used as the resource id. The disk file is tried only when no
        // resource exists; if a resource is found but fails to read, there is no fallback to the
        // file.
        class_3298 resource = client.method_1478().method_14486(skinId).orElse(null);
        if (resource != null) {
            boolean uploaded = false;
            try (InputStream stream = resource.method_14482()) {
                class_1011 img = class_1011.method_4309(stream);
                try {
                    uploaded = performUpload(skinId, slot, img, generation);
                } finally {
                    img.close();
                }
            } catch (Exception ex) {
                AtlasDebug.warn("Skin", "resolved resource read failed", "skin=" + skinId, ex);
                RalriLioMod.LOGGER.warn(
                        "[SkinAtlasManager] Failed to read resource skin {} for atlas upload", skinId, ex);
            }
            return uploaded;
        }

        Path skinFile = NpcSkinStorage.resolveSkinPath(client, skinId);
        if (skinFile != null) {
            boolean uploaded = false;
            try (InputStream stream = Files.newInputStream(skinFile)) {
                class_1011 img = class_1011.method_4309(stream);
                try {
                    uploaded = performUpload(skinId, slot, img, generation);
                } finally {
                    img.close();
                }
            } catch (Exception ex) {
                AtlasDebug.warn("Skin", "resolved file read failed", "skin=" + skinId + " file=" + skinFile, ex);
                RalriLioMod.LOGGER.warn(
                        "[SkinAtlasManager] Failed to read file skin {} for atlas upload", skinId, ex);
            }
            return uploaded;
        }

        AtlasDebug.warn("Skin", "resolved upload missing source", "skin=" + skinId);
        return false;
    }

    /**
     * When on the render thread the task runs inline, before the caller returns. When off it with
     * no client instance, the task is dropped and its request stays pending until the next
     * resource reload.
     */
    private static void runOnRenderThread(Runnable r) {
        if (RenderSystem.isOnRenderThread()) {
            r.run();
        } else {
            class_310 client = class_310.method_1551();
            if (client != null) {
                client.execute(r);
            }
        }
    }

    private static void forgetUploadRequest(class_2960 skinId, int generation) {
        // Only a task from the current generation may clear its request. Otherwise a task queued
        // before a reload could remove a request made again after the reload, and the skin would
        // be requested twice.
        if (generation == ATLAS_GENERATION.get()) {
            REQUESTED_UPLOADS.remove(skinId);
            AtlasDebug.warn("Skin", "upload request cleared",
                    "skin=" + skinId + " generation=" + generation + " pending=" + REQUESTED_UPLOADS.size());
        }
    }

    /**
     * Internal render-thread upload. Resolves the GpuTexture from Minecraft's
     * block atlas, copies at most 64x64 pixels of the skin image into the
     * slot's pixel rect and writes downsampled copies into every mip level.
     */
    private static boolean performUpload(class_2960 skinId, AtlasSlot slot, class_1011 image, int generation) {
        try {
            if (generation != ATLAS_GENERATION.get()) {
                AtlasDebug.warn("Skin", "upload skipped",
                        "skin=" + skinId + " staleGeneration=" + generation + " current=" + ATLAS_GENERATION.get());
                return false;
            }
            class_310 client = class_310.method_1551();
            if (client == null || client.method_72703() == null) {
                AtlasDebug.warn("Skin", "upload deferred", "skin=" + skinId + " atlasManager=null");
                RalriLioMod.LOGGER.warn(
                        "[SkinAtlasManager] No atlas manager available for upload of {}", skinId);
                return false;
            }
            class_1059 atlas = client.method_72703().method_73025(class_10725.field_56382);
            if (atlas == null) {
                AtlasDebug.warn("Skin", "upload deferred", "skin=" + skinId + " blockAtlas=null");
                // The atlas may not be available yet.
                RalriLioMod.LOGGER.warn(
                        "[SkinAtlasManager] Block atlas not loaded yet, deferring upload of {}", skinId);
                return false;
            }
            class_2960 atlasSpriteId = slot.spriteId();
            class_1058 sprite = atlas.method_4608(atlasSpriteId);
            // The lookup can return a sprite whose id differs from the requested one. Comparing
            // ids ensures pixels go only into the reserved page sprite.
            if (!isExpectedSprite(sprite, atlasSpriteId)) {
                AtlasDebug.warn("Skin", "upload failed",
                        "skin=" + skinId + " reservedSpriteMissing=" + atlasSpriteId);
                RalriLioMod.LOGGER.warn(
                        "[SkinAtlasManager] Reserved sprite {} not found in block atlas", atlasSpriteId);
                return false;
            }
            GpuTexture gpu = atlas.method_68004();
            if (gpu == null) {
                AtlasDebug.warn("Skin", "upload failed", "skin=" + skinId + " gpuTexture=null");
                RalriLioMod.LOGGER.warn(
                        "[SkinAtlasManager] Block atlas GpuTexture is null");
                return false;
            }

            // Normalisation may return the caller's image or a new copy. closeUploadImage records
            // which, so only the copy is closed.
            class_1011 uploadImage = normalizeSkinImageForAtlas(image);
            boolean closeUploadImage = uploadImage != image;

            // Copy at most one slot's worth of pixels; anything larger than
            // the slot is cropped.
            int copyW = Math.min(SLOT_SIZE, uploadImage.method_4307());
            int copyH = Math.min(SLOT_SIZE, uploadImage.method_4323());
            // A zero-sized image has nothing to copy, so it is rejected before any region is
            // resolved.
            if (copyW <= 0 || copyH <= 0) {
                AtlasDebug.warn("Skin", "upload failed",
                        "skin=" + skinId + " zeroSize image=" + imageSize(uploadImage));
                RalriLioMod.LOGGER.warn(
                        "[SkinAtlasManager] Refusing zero-size upload for {} ({}x{})",
                        skinId, uploadImage.method_4307(), uploadImage.method_4323());
                if (closeUploadImage) uploadImage.close();
                return false;
            }

            // The region is in level-0 atlas pixels, and it has already been checked against both
            // the sprite and the texture bounds.
            UploadRegion region = resolveUploadRegion(skinId, atlasSpriteId, sprite, gpu,
                    slot.spriteLocalX(), slot.spriteLocalY(), copyW, copyH);
            if (region == null) {
                if (closeUploadImage) uploadImage.close();
                return false;
            }
            int slotPixelX = region.x();
            int slotPixelY = region.y(); // already in atlas pixel coords

            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();

            // If gpu has multiple mip levels, also update them so minification
            // samples the new skin.
            int mips = Math.max(1, gpu.getMipLevels());
            boolean wroteAny = false;
            class_1011 current = uploadImage;
            boolean ownsCurrent = false;
            try {
                for (int level = 0; level < mips; level++) {
                    int dstX = slotPixelX >> level;
                    int dstY = slotPixelY >> level;
                    int w = Math.max(1, copyW >> level);
                    int h = Math.max(1, copyH >> level);
                    // Refuse to write outside the atlas texture at this mip level.
                    int atlasLevelW = gpu.getWidth(level);
                    int atlasLevelH = gpu.getHeight(level);
                    // Returning here still runs the finally block, which closes any downsampled
                    // image and the normalised copy.
                    if (dstX < 0 || dstY < 0 || dstX + w > atlasLevelW || dstY + h > atlasLevelH) {
                        AtlasDebug.warn("Skin", "upload failed",
                                "skin=" + skinId + " level=" + level
                                        + " outOfBounds dst=" + dstX + "," + dstY
                                        + " size=" + w + "x" + h
                                        + " atlas=" + atlasLevelW + "x" + atlasLevelH);
                        RalriLioMod.LOGGER.warn(
                                "[SkinAtlasManager] Refusing out-of-bounds mip upload for {} level {}: dst=({}, {}) size={}x{} atlas={}x{}",
                                skinId, level, dstX, dstY, w, h, atlasLevelW, atlasLevelH);
                        return false;
                    }
                    encoder.writeToTexture(
                            gpu,
                            current,
                            level,
                            0,
                            dstX, dstY,
                            w, h,
                            0, 0
                    );
                    wroteAny = true;

                    // Downsample for the next mip level.
                    if (level + 1 < mips && current.method_4307() >= 2 && current.method_4323() >= 2) {
                        class_1011 next = downsample(current);
                        // Only close images this loop created; never the original upload image.
                        if (ownsCurrent) current.close();
                        current = next;
                        ownsCurrent = true;
                    }
                }
            } finally {
                if (ownsCurrent) current.close();
                if (closeUploadImage) uploadImage.close();
            }
            // A skin is marked uploaded only after level 0 has been written, and isUploaded reads
            // that mark.
            if (wroteAny) {
                UPLOADED_SKINS.add(skinId);
            }
            AtlasDebug.info("Skin", "uploaded",
                    "skin=" + skinId + " slot=" + slot.slotIndex()
                            + " page=" + slot.pageIndex()
                            + " dst=" + slotPixelX + "," + slotPixelY
                            + " size=" + copyW + "x" + copyH
                            + " mips=" + mips);
            RalriLioMod.LOGGER.info(
                    "[SkinAtlasManager] Uploaded skin {} into slot {} page {} at atlas pixel ({}, {}) on {} mip levels",
                    skinId, slot.slotIndex(), slot.pageIndex(), slotPixelX, slotPixelY, mips
            );
            return wroteAny;
        } catch (Throwable t) {
            AtlasDebug.error("Skin", "upload exception", "skin=" + skinId, t);
            RalriLioMod.LOGGER.error("[SkinAtlasManager] Upload failed for skin " + skinId, t);
            return false;
        }
    }

    private static boolean isExpectedSprite(class_1058 sprite, class_2960 expectedId) {
        return sprite != null
                && sprite.method_45851() != null
                && expectedId.equals(sprite.method_45851().method_45816());
    }

    private static UploadRegion resolveUploadRegion(
            class_2960 skinId,
            class_2960 atlasSpriteId,
            class_1058 sprite,
            GpuTexture gpu,
            int spriteLocalX,
            int spriteLocalY,
            int width,
            int height
    ) {
        int atlasW = gpu.getWidth(0);
        int atlasH = gpu.getHeight(0);
        int spriteW = sprite.method_45851() != null ? sprite.method_45851().method_45807() : 0;
        int spriteH = sprite.method_45851() != null ? sprite.method_45851().method_45815() : 0;
        // The page sprite must be at least 512x512 so every slot of the 8x8 grid fits inside it.
        if (spriteW < ATLAS_SIZE || spriteH < ATLAS_SIZE) {
            AtlasDebug.warn("Skin", "upload region invalid",
                    "sprite=" + atlasSpriteId + " actual=" + spriteW + "x" + spriteH
                            + " expected=" + ATLAS_SIZE + "x" + ATLAS_SIZE);
            RalriLioMod.LOGGER.warn(
                    "[SkinAtlasManager] Reserved sprite {} is {}x{}, expected at least {}x{}",
                    atlasSpriteId, spriteW, spriteH, ATLAS_SIZE, ATLAS_SIZE);
            return null;
        }

        if (spriteLocalX < 0 || spriteLocalY < 0
                || spriteLocalX + width > spriteW
                || spriteLocalY + height > spriteH) {
            AtlasDebug.warn("Skin", "upload region invalid",
                    "skin=" + skinId + " local=" + spriteLocalX + "," + spriteLocalY
                            + " size=" + width + "x" + height
                            + " sprite=" + spriteW + "x" + spriteH);
            RalriLioMod.LOGGER.warn(
                    "[SkinAtlasManager] Refusing upload outside reserved sprite for {}: local=({}, {}) size={}x{} sprite={}x{}",
                    skinId, spriteLocalX, spriteLocalY, width, height, spriteW, spriteH);
            return null;
        }

        // The sprite's minimum UVs, scaled by the texture size, give the
        // sprite's pixel origin in the atlas; the result is validated against
        // the GpuTexture dimensions before any write.
        int contentStartX = Math.round(sprite.method_4594() * atlasW);
        int contentStartY = Math.round(sprite.method_4593() * atlasH);
        int x = contentStartX + spriteLocalX;
        int y = contentStartY + spriteLocalY;
        if (x < 0 || y < 0 || x + width > atlasW || y + height > atlasH) {
            AtlasDebug.warn("Skin", "upload region invalid",
                    "skin=" + skinId + " dst=" + x + "," + y
                            + " size=" + width + "x" + height
                            + " atlas=" + atlasW + "x" + atlasH
                            + " sprite=" + atlasSpriteId);
            RalriLioMod.LOGGER.warn(
                    "[SkinAtlasManager] Refusing upload outside block atlas for {}: dst=({}, {}) size={}x{} atlas={}x{} sprite={}",
                    skinId, x, y, width, height, atlasW, atlasH, atlasSpriteId);
            return null;
        }
        return new UploadRegion(x, y);
    }

    private record UploadRegion(int x, int y) {}

    /**
     * Prepares the skin image for upload; images that are an integer multiple
     * of 64x64 are point-sampled down to 64x64.
     */
    private static class_1011 normalizeSkinImageForAtlas(class_1011 src) {
        if (src == null) return src;
        class_1011 prepared = NpcSkinStorage.copyPreparedSkinImageForUpload(src);
        // When no prepared copy is available, the caller's image is used as-is and is never closed
        // by this class.
        if (prepared == null) return src;
        int width = prepared.method_4307();
        int height = prepared.method_4323();
        if (width == SLOT_SIZE && height == SLOT_SIZE) {
            return prepared;
        }

        // Only exact multiples of 64 in both dimensions are reduced, by taking the top-left pixel
        // of each scale x scale block. For example, 128x128 gives scale=2 and reads pixels 0, 2,
        // 4, and so on. Other sizes, such as 64x32, are returned as prepared and later cropped to
        // the slot.
        int scale = width > 0 && width % SLOT_SIZE == 0 ? width / SLOT_SIZE : -1;
        if (scale > 0 && height == SLOT_SIZE * scale) {
            class_1011 dst = new class_1011(SLOT_SIZE, SLOT_SIZE, false);
            try {
                for (int y = 0; y < SLOT_SIZE; y++) {
                    for (int x = 0; x < SLOT_SIZE; x++) {
                        int sx = Math.min(width - 1, x * scale);
                        int sy = Math.min(height - 1, y * scale);
                        dst.method_61941(x, y, prepared.method_61940(sx, sy));
                    }
                }
            } finally {
                // Only the intermediate copy is closed. The 64x64 result is returned for the
                // caller to close.
                if (prepared != src) prepared.close();
            }
            return dst;
        }

        return prepared;
    }

    /** Downsample by alpha-weighted 2x2 averaging. */
    private static class_1011 downsample(class_1011 src) {
        // Odd sizes drop the last column or row. For example, width 5 gives 2 and reads columns 0
        // to 3. Callers pass only images of at least 2x2, so sx+1 and sy+1 stay in range.
        int w = Math.max(1, src.method_4307() / 2);
        int h = Math.max(1, src.method_4323() / 2);
        class_1011 dst = new class_1011(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = x * 2;
                int sy = y * 2;
                int p00 = src.method_61940(sx,     sy);
                int p10 = src.method_61940(sx + 1, sy);
                int p01 = src.method_61940(sx,     sy + 1);
                int p11 = src.method_61940(sx + 1, sy + 1);
                dst.method_61941(x, y, averageARGBPremultiplied(p00, p10, p01, p11));
            }
        }
        return dst;
    }

    private static int averageARGBPremultiplied(int argb0, int argb1, int argb2, int argb3) {
        int a0 = (argb0 >>> 24) & 0xFF;
        int a1 = (argb1 >>> 24) & 0xFF;
        int a2 = (argb2 >>> 24) & 0xFF;
        int a3 = (argb3 >>> 24) & 0xFF;

        int r0 = (argb0 >>> 16) & 0xFF;
        int r1 = (argb1 >>> 16) & 0xFF;
        int r2 = (argb2 >>> 16) & 0xFF;
        int r3 = (argb3 >>> 16) & 0xFF;

        int g0 = (argb0 >>> 8) & 0xFF;
        int g1 = (argb1 >>> 8) & 0xFF;
        int g2 = (argb2 >>> 8) & 0xFF;
        int g3 = (argb3 >>> 8) & 0xFF;

        int b0 = argb0 & 0xFF;
        int b1 = argb1 & 0xFF;
        int b2 = argb2 & 0xFF;
        int b3 = argb3 & 0xFF;

        int aSum = a0 + a1 + a2 + a3;
        // Alpha is a plain average, but colour is weighted by alpha so transparent texels do not
        // darken edges. For example, one opaque red texel (a=255, r=255) and three transparent
        // black ones give aSum=255 and aOut=63, with r = 255*255/255 = 255. The red stays full
        // instead of dropping to 63. The largest weighted sum is 4*255*255 = 260100, which fits in
        // an int.
        int aOut = aSum / 4;

        int rOut;
        int gOut;
        int bOut;
        // With all four alphas at zero there is no weight, so the colours are averaged directly to
        // avoid dividing by zero.
        if (aSum == 0) {
            // All samples fully transparent: the result stays transparent,
            // with the plain average of the underlying colour.
            rOut = (r0 + r1 + r2 + r3) / 4;
            gOut = (g0 + g1 + g2 + g3) / 4;
            bOut = (b0 + b1 + b2 + b3) / 4;
        } else {
            rOut = (r0 * a0 + r1 * a1 + r2 * a2 + r3 * a3) / aSum;
            gOut = (g0 * a0 + g1 * a1 + g2 * a2 + g3 * a3) / aSum;
            bOut = (b0 * a0 + b1 * a1 + b2 * a2 + b3 * a3) / aSum;
        }

        return (aOut << 24) | (rOut << 16) | (gOut << 8) | bOut;
    }

    /**
     * Computes the block-atlas U for a skin pixel x coordinate within a slot,
     * mapping the page sprite's 512-pixel width onto its UV range.
     *
     * @return the atlas U, or {@link Float#NaN} if the sprite or slot is missing.
     */
    public static float computeAtlasU(class_1058 atlasSprite, AtlasSlot slot, float skinPixelU) {
        if (atlasSprite == null || slot == null) return Float.NaN;
        float minU = atlasSprite.method_4594();
        float maxU = atlasSprite.method_4577();
        // The divisor is the fixed page size of 512, not the sprite's measured width. For example,
        // slot 9 has spriteLocalX=64, so skinPixelU=8 gives (64+8)/512 = 0.140625. With minU=0.5
        // and maxU=0.625, that yields U = 0.5 + 0.140625*0.125 = 0.517578125.
        float spriteLocalU = (slot.spriteLocalX() + skinPixelU) / (float)ATLAS_SIZE;
        return minU + spriteLocalU * (maxU - minU);
    }

    /** V counterpart of {@link #computeAtlasU}. */
    public static float computeAtlasV(class_1058 atlasSprite, AtlasSlot slot, float skinPixelV) {
        if (atlasSprite == null || slot == null) return Float.NaN;
        float minV = atlasSprite.method_4593();
        float maxV = atlasSprite.method_4575();
        float spriteLocalV = (slot.spriteLocalY() + skinPixelV) / (float)ATLAS_SIZE;
        return minV + spriteLocalV * (maxV - minV);
    }

    /** Returns a snapshot count for debugging. */
    public static int slotsUsed() {
        // BitSet is not thread-safe, so even the count is read under the lock.
        synchronized (SLOT_LOCK) {
            return USED_SLOTS.cardinality();
        }
    }

    public static int assignedCount() {
        return ASSIGNED.size();
    }

    public static int pendingUploadCount() {
        return REQUESTED_UPLOADS.size();
    }

    public static int generation() {
        return ATLAS_GENERATION.get();
    }

    private static String slotIndex(AtlasSlot slot) {
        return slot == null ? "none" : Integer.toString(slot.slotIndex());
    }

    private static String imageSize(class_1011 image) {
        return image == null ? "null" : image.method_4307() + "x" + image.method_4323();
    }
}
