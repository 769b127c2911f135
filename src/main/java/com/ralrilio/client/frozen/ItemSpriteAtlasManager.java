/*
 * Assigns fixed 64-pixel cells inside four reserved 512-pixel page sprites to item textures, and
 * copies their pixels into the atlas fetched with class_10725.field_56382 on the render thread.
 * Two entry points take either a loaded sprite or a resource id. Both share a next-fit bitmap
 * allocator guarded by SLOT_LOCK, record the cell in ASSIGNED, then request a one-time upload
 * tracked in REQUESTED_UPLOADS. Each upload task captures the generation counter, and clear()
 * bumps it, so tasks queued earlier skip their write. The writer maps the cell to atlas pixels and
 * writes every mip level, halving the image between levels.
 */
package com.ralrilio.client.frozen;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.ralrilio.RalriLioMod;
import com.ralrilio.mixin.SpriteContentsAccessor;

import java.io.InputStream;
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
import net.minecraft.class_7764;

/**
 * Client-only logical slot owner for the custom NPC item sprite atlas.
 *
 * <p>Custom NPC item textures are assigned individual 64x64 slots. The manager
 * packs 64 slots (8 per row) into each 512x512 logical sprite page, with 4 pages
 * in total.</p>
 */
public final class ItemSpriteAtlasManager {

    public static final int ATLAS_SIZE = 512;
    public static final int SLOT_SIZE = 64;
    /**
     * 512 / 64 gives 8 cells per row, so a page holds 8 * 8 = 64 cells and four pages hold 256,
     * which is also the index range of USED_SLOTS.
     */
    public static final int SLOTS_PER_ROW = ATLAS_SIZE / SLOT_SIZE;
    public static final int SLOTS_PER_PAGE = SLOTS_PER_ROW * SLOTS_PER_ROW;
    public static final int PAGE_COUNT = 4;
    public static final int MAX_SLOTS = SLOTS_PER_PAGE * PAGE_COUNT;

    /**
     * Same id as spriteId(0); PAGE_COUNT is a compile-time constant, so the range check works
     * during static initialisation.
     */
    public static final class_2960 ATLAS_SPRITE_ID = spriteId(0);

    private ItemSpriteAtlasManager() {}

    /**
     * Out-of-range page numbers such as -1 or 4 fall back to page 0 rather than failing, so every
     * result names one of the four reserved page sprites.
     */
    public static class_2960 spriteId(int pageIndex) {
        int page = pageIndex < 0 || pageIndex >= PAGE_COUNT ? 0 : pageIndex;
        return class_2960.method_60655("ralrilio", "atlas/item_" + page);
    }

    // resourceId -> assigned slot.
    private static final Map<class_2960, AtlasSlot> ASSIGNED = new ConcurrentHashMap<>();

    // Exact uploads requested in the current generation.
    private static final Set<class_2960> REQUESTED_UPLOADS = ConcurrentHashMap.newKeySet();

    // Slot allocation needs consistent reads/writes across loader threads.
    private static final Object SLOT_LOCK = new Object();
    /**
     * Bit i set means global slot i is taken; it is read and written only while holding SLOT_LOCK.
     */
    private static final BitSet USED_SLOTS = new BitSet(MAX_SLOTS);
    /**
     * Start point for the next-fit search, moved to one past the last assigned slot; it is written
     * only under SLOT_LOCK.
     */
    private static volatile int nextSearchStart;

    /**
     * Bumped by clear(); upload tasks compare their captured value against it before writing.
     */
    private static final AtomicInteger ATLAS_GENERATION = new AtomicInteger();

    /**
     * slotIndex is global across all pages (0..255); width and height are the content size copied
     * into the 64x64 cell, between 1 and 64.
     */
    public record AtlasSlot(int slotIndex, int width, int height) {
        /**
         * Worked example: slotIndex 75 gives page 75 / 64 = 1, local index 11, column 11 % 8 = 3,
         * row 11 / 8 = 1, so the cell starts at 192,64 inside page sprite "atlas/item_1".
         */
        public int pageIndex() {
            return slotIndex / SLOTS_PER_PAGE;
        }

        public int pageLocalIndex() {
            return slotIndex % SLOTS_PER_PAGE;
        }

        public int slotX() {
            return pageLocalIndex() % SLOTS_PER_ROW;
        }

        public int slotY() {
            return pageLocalIndex() / SLOTS_PER_ROW;
        }

        public int spriteLocalX() {
            return slotX() * SLOT_SIZE;
        }

        public int spriteLocalY() {
            return slotY() * SLOT_SIZE;
        }

        public class_2960 spriteId() {
            return ItemSpriteAtlasManager.spriteId(pageIndex());
        }
    }

    /**
     * Idempotently assigns a slot for the given sprite and queues a copy of its
     * pixels into that slot.
     *
     * <p>Returns null for a missing sprite, an unnamed or animated sprite, or when
     * all 256 slots are taken.</p>
     */
    public static AtlasSlot getOrAssignSlot(class_1058 sourceSprite) {
        // Null sprite contents are refused before any allocation, so no slot is consumed.
        if (sourceSprite == null || sourceSprite.method_45851() == null) {
            AtlasDebug.warn("Item", "slot assignment skipped", "sourceSprite=" + sourceSprite);
            return null;
        }
        class_7764 contents = sourceSprite.method_45851();
        class_2960 spriteId = contents.method_45816();
        if (spriteId == null || contents.method_73020()) {
            AtlasDebug.warn("Item", "slot assignment skipped", "sprite=" + spriteId
                    + " animated=" + contents.method_73020() + " size=" + contents.method_45807() + "x" + contents.method_45815());
            return null;
        }

        // Fast path without the lock. It still requests an upload, because a failed earlier upload
        // removes its id from REQUESTED_UPLOADS, and this is how it gets retried; requestUpload
        // ignores ids already pending.
        AtlasSlot existing = ASSIGNED.get(spriteId);
        if (existing != null) {
            requestUpload(spriteId, sourceSprite);
            return existing;
        }

        AtlasSlot slot;
        synchronized (SLOT_LOCK) {
            // Re-checked under the lock because another loader thread may have assigned this id
            // between the unlocked read and acquiring the lock.
            existing = ASSIGNED.get(spriteId);
            if (existing != null) {
                requestUpload(spriteId, sourceSprite);
                return existing;
            }

            // Next-fit search from nextSearchStart. If nothing is free from there to 255, the
            // search restarts at 0. Only when both searches reach MAX_SLOTS is the atlas full.
            int index = USED_SLOTS.nextClearBit(nextSearchStart);
            if (index >= MAX_SLOTS) {
                index = USED_SLOTS.nextClearBit(0);
                if (index >= MAX_SLOTS) {
                    AtlasDebug.warn("Item", "slot assignment failed", "texture=" + spriteId + " used=" + USED_SLOTS.cardinality() + "/" + MAX_SLOTS);
                    RalriLioMod.LOGGER.warn("[ItemSpriteAtlasManager] Item atlas full; cannot assign {}", spriteId);
                    return null;
                }
            }
            USED_SLOTS.set(index);
            // After slot 255 this becomes 256; nextClearBit(256) then returns at least 256, which
            // triggers the wrap to 0 on the next call.
            nextSearchStart = index + 1;

            // Sprite size is clamped into 1..64 instead of being rejected; a 128x32 sprite gets a
            // 64x32 slot, and copyIntoSlotImage later crops it to its top-left 64x32.
            slot = new AtlasSlot(index,
                    Math.min(SLOT_SIZE, Math.max(1, contents.method_45807())),
                    Math.min(SLOT_SIZE, Math.max(1, contents.method_45815())));
            ASSIGNED.put(spriteId, slot);
            AtlasDebug.info("Item", "slot assigned", "texture=" + spriteId + " slot=" + index
                    + " page=" + slot.pageIndex() + " size=" + slot.width() + "x" + slot.height()
                    + " used=" + USED_SLOTS.cardinality() + "/" + MAX_SLOTS);
        }
        // Requested outside the lock so that an inline render-thread upload does not run while
        // SLOT_LOCK is held.
        requestUpload(spriteId, sourceSprite);
        return slot;
    }

    /**
     * Assigns a slot for a resource texture by its id and queues a copy of that
     * image into its atlas cell. Images larger than 64x64 are rejected.
     */
    public static AtlasSlot getOrAssignResourceSlot(class_2960 textureId) {
        if (textureId == null) {
            AtlasDebug.warn("Item", "resource slot skipped", "texture=null");
            return null;
        }

        AtlasSlot existing = ASSIGNED.get(textureId);
        if (existing != null) {
            requestResourceUpload(textureId);
            return existing;
        }

        // The image is read only to measure it and is closed in the finally block; uploadResource
        // reads the resource again when it writes.
        class_1011 probe = readResourceImage(textureId);
        if (probe == null) {
            AtlasDebug.warn("Item", "resource slot rejected", "texture=" + textureId + " image=null");
            return null;
        }
        int width;
        int height;
        try {
            width = probe.method_4307();
            height = probe.method_4323();
        } finally {
            probe.close();
        }
        // Unlike the sprite path, oversized resources are rejected rather than clamped; for
        // example 65x16 or 0x0 returns null without using a slot.
        if (width <= 0 || height <= 0 || width > SLOT_SIZE || height > SLOT_SIZE) {
            AtlasDebug.warn("Item", "resource slot rejected", "texture=" + textureId
                    + " size=" + width + "x" + height + " max=" + SLOT_SIZE + "x" + SLOT_SIZE);
            return null;
        }

        AtlasSlot slot;
        synchronized (SLOT_LOCK) {
            // Second lookup under the lock, for the same reason as in getOrAssignSlot.
            existing = ASSIGNED.get(textureId);
            if (existing != null) {
                requestResourceUpload(textureId);
                return existing;
            }
            int index = USED_SLOTS.nextClearBit(nextSearchStart);
            if (index >= MAX_SLOTS) {
                index = USED_SLOTS.nextClearBit(0);
                if (index >= MAX_SLOTS) {
                    AtlasDebug.warn("Item", "resource slot failed", "texture=" + textureId
                            + " used=" + USED_SLOTS.cardinality() + "/" + MAX_SLOTS);
                    RalriLioMod.LOGGER.warn("[ItemSpriteAtlasManager] Item atlas full; cannot assign {}", textureId);
                    return null;
                }
            }
            USED_SLOTS.set(index);
            nextSearchStart = index + 1;
            // The slot keeps the measured size exactly, which is already known to be within 1..64.
            slot = new AtlasSlot(index, width, height);
            ASSIGNED.put(textureId, slot);
            AtlasDebug.info("Item", "resource slot assigned", "texture=" + textureId
                    + " slot=" + index + " page=" + slot.pageIndex()
                    + " size=" + width + "x" + height
                    + " used=" + USED_SLOTS.cardinality() + "/" + MAX_SLOTS);
        }
        requestResourceUpload(textureId);
        return slot;
    }

    /**
     * Advances the generation and drops all slot assignments and pending uploads.
     * Upload tasks queued under an earlier generation do nothing after this call.
     */
    public static void clear() {
        int assigned = ASSIGNED.size();
        int uploads = REQUESTED_UPLOADS.size();
        // Incremented before the maps are emptied, so any task already queued sees a mismatched
        // generation and skips, even if it runs mid-clear.
        int generation = ATLAS_GENERATION.incrementAndGet();
        ASSIGNED.clear();
        REQUESTED_UPLOADS.clear();
        // The bitmap and search start are reset under the lock so that allocation never sees one
        // cleared without the other.
        synchronized (SLOT_LOCK) {
            USED_SLOTS.clear();
            nextSearchStart = 0;
        }
        AtlasDebug.info("Item", "cleared", "generation=" + generation
                + " clearedAssigned=" + assigned + " clearedPending=" + uploads);
    }

    /** Schedules a deduplicated pixel upload for the sprite. */
    private static void requestUpload(class_2960 spriteId, class_1058 sourceSprite) {
        // add returns false when the id is already pending or already uploaded, so repeated slot
        // lookups queue at most one task per id per generation.
        if (spriteId == null || sourceSprite == null || !REQUESTED_UPLOADS.add(spriteId)) return;
        // Captured at request time; the task uses it to detect a clear() that happened before it
        // ran.
        int generation = ATLAS_GENERATION.get();
        AtlasSlot slot = ASSIGNED.get(spriteId);
        AtlasDebug.info("Item", "sprite upload requested", "texture=" + spriteId
                + " slot=" + slotIndex(slot) + " generation=" + generation);
        runOnRenderThread(() -> {
            // On failure the request is forgotten so a later slot lookup can queue a new attempt.
            if (!uploadSprite(spriteId, sourceSprite, generation)) {
                forgetUploadRequest(spriteId, generation);
            }
        });
    }

    private static void requestResourceUpload(class_2960 textureId) {
        // Same dedupe rule as requestUpload, keyed by the resource id.
        if (textureId == null || !REQUESTED_UPLOADS.add(textureId)) return;
        int generation = ATLAS_GENERATION.get();
        AtlasSlot slot = ASSIGNED.get(textureId);
        AtlasDebug.info("Item", "resource upload requested", "texture=" + textureId
                + " slot=" + slotIndex(slot) + " generation=" + generation);
        runOnRenderThread(() -> {
            if (!uploadResource(textureId, generation)) {
                forgetUploadRequest(textureId, generation);
            }
        });
    }

    /**
     * Runs the task directly when already on the render thread, otherwise
     * queues it on the client if one exists.
     */
    private static void runOnRenderThread(Runnable task) {
        // On the render thread the upload runs immediately, inside the caller's call.
        if (RenderSystem.isOnRenderThread()) {
            task.run();
            return;
        }
        class_310 client = class_310.method_1551();
        // With no client, the task is not run and the id remains in REQUESTED_UPLOADS.
        if (client != null) client.execute(task);
    }

    private static void forgetUploadRequest(class_2960 textureId, int generation) {
        // Only requests from the current generation are removed, so a stale task cannot delete an
        // id that a request made after clear() has added again.
        if (generation == ATLAS_GENERATION.get()) {
            REQUESTED_UPLOADS.remove(textureId);
            AtlasDebug.warn("Item", "upload request cleared", "texture=" + textureId
                    + " generation=" + generation + " pending=" + REQUESTED_UPLOADS.size());
        }
    }

    private static boolean uploadSprite(class_2960 spriteId, class_1058 sourceSprite, int generation) {
        // Early exit for tasks queued before the latest clear().
        if (generation != ATLAS_GENERATION.get()) {
            AtlasDebug.warn("Item", "sprite upload skipped", "texture=" + spriteId
                    + " staleGeneration=" + generation + " current=" + ATLAS_GENERATION.get());
            return false;
        }
        AtlasSlot slot = ASSIGNED.get(spriteId);
        // The slot can be gone if a clear() happened between queueing and running.
        if (slot == null || sourceSprite == null || sourceSprite.method_45851() == null) {
            AtlasDebug.warn("Item", "sprite upload rejected", "texture=" + spriteId
                    + " slot=" + slotIndex(slot) + " sourceSprite=" + sourceSprite);
            return false;
        }

        // Pixels come through the SpriteContentsAccessor mixin. This image is not closed here,
        // unlike resource images read in uploadResource.
        class_1011 source = readSourceImage(sourceSprite.method_45851());
        if (source == null) {
            AtlasDebug.warn("Item", "sprite upload rejected", "texture=" + spriteId + " sourcePixels=null");
            RalriLioMod.LOGGER.warn("[ItemSpriteAtlasManager] Could not access pixels for {}", spriteId);
            return false;
        }
        return writeImageToAtlas(spriteId, slot, source, generation);
    }

    private static boolean uploadResource(class_2960 textureId, int generation) {
        if (generation != ATLAS_GENERATION.get()) {
            AtlasDebug.warn("Item", "resource upload skipped", "texture=" + textureId
                    + " staleGeneration=" + generation + " current=" + ATLAS_GENERATION.get());
            return false;
        }
        AtlasSlot slot = ASSIGNED.get(textureId);
        // The resource is read again at upload time; the probe image from slot assignment was
        // already closed.
        class_1011 source = readResourceImage(textureId);
        if (slot == null || source == null) {
            AtlasDebug.warn("Item", "resource upload rejected", "texture=" + textureId
                    + " slot=" + slotIndex(slot) + " image=" + imageSize(source));
            // Closed on the rejection path too, because the finally block below is not reached
            // from here.
            if (source != null) source.close();
            return false;
        }
        try {
            return writeImageToAtlas(textureId, slot, source, generation);
        } finally {
            source.close();
        }
    }

    private static boolean writeImageToAtlas(class_2960 textureId, AtlasSlot slot,
                                             class_1011 sourceImage, int generation) {
        // Checked again because the atlas lookup and pixel writes below must not touch a slot from
        // an older generation.
        if (generation != ATLAS_GENERATION.get()) {
            AtlasDebug.warn("Item", "upload skipped", "texture=" + textureId
                    + " staleGeneration=" + generation + " current=" + ATLAS_GENERATION.get());
            return false;
        }
        class_310 client = class_310.method_1551();
        // Returning false lets the caller forget the request, so a later lookup retries once the
        // client and atlas manager exist.
        if (client == null || client.method_72703() == null) {
            AtlasDebug.warn("Item", "upload deferred", "texture=" + textureId + " atlasManager=null");
            return false;
        }
        class_1059 atlas = client.method_72703().method_73025(class_10725.field_56382);
        if (atlas == null) {
            AtlasDebug.warn("Item", "upload deferred", "texture=" + textureId + " blockAtlas=null");
            return false;
        }
        // The target is the page sprite for the slot's page; its name is verified so pixels are
        // never written into some other sprite's area.
        class_2960 reservedSpriteId = slot.spriteId();
        class_1058 targetSprite = atlas.method_4608(reservedSpriteId);
        if (!isExpectedSprite(targetSprite, reservedSpriteId)) {
            AtlasDebug.warn("Item", "upload failed", "texture=" + textureId
                    + " reservedSpriteMissing=" + reservedSpriteId);
            RalriLioMod.LOGGER.warn("[ItemSpriteAtlasManager] Reserved sprite {} not found", reservedSpriteId);
            return false;
        }
        GpuTexture atlasTexture = atlas.method_68004();
        if (atlasTexture == null) {
            AtlasDebug.warn("Item", "upload failed", "texture=" + textureId + " gpuTexture=null");
            return false;
        }
        if (slot.width() <= 0 || slot.height() <= 0) {
            AtlasDebug.warn("Item", "upload failed", "texture=" + textureId
                    + " zeroSlotSize=" + slot.width() + "x" + slot.height());
            RalriLioMod.LOGGER.warn("[ItemSpriteAtlasManager] Refusing zero-size upload for {} (slot {}x{})",
                    textureId, slot.width(), slot.height());
            return false;
        }
        // Converts the cell's position inside the page sprite into level-0 atlas pixel
        // coordinates, or null if any bound fails.
        UploadRegion region = resolveUploadRegion(textureId, reservedSpriteId, targetSprite,
                atlasTexture, slot.spriteLocalX(), slot.spriteLocalY(), slot.width(), slot.height());
        if (region == null) return false;
        int slotPixelX = region.x();
        int slotPixelY = region.y();

        // A slot-sized copy is made so that every mip level starts from an image exactly width x
        // height.
        class_1011 uploadImage = copyIntoSlotImage(sourceImage, slot.width(), slot.height());
        CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
        // At least one level is written even if the texture reports zero mip levels.
        int mipLevels = Math.max(1, atlasTexture.getMipLevels());
        class_1011 mipSource = uploadImage;
        boolean ownsMipSource = true;
        boolean wroteAny = false;
        try {
            for (int level = 0; level < mipLevels; level++) {
                // Each level halves the destination, e.g. level-0 dst 704,64 with a 64x64 slot
                // becomes 176,16 and 16x16 at level 2.
                int levelPixelX = slotPixelX >> level;
                int levelPixelY = slotPixelY >> level;
                // Size never drops below one pixel; a 4x2 slot gives 1x1 at level 2 and level 3.
                int levelWidth = Math.max(1, slot.width() >> level);
                int levelHeight = Math.max(1, slot.height() >> level);
                int atlasWidth = atlasTexture.getWidth(level);
                int atlasHeight = atlasTexture.getHeight(level);
                // Checked per level, because shifted coordinates and the texture's per-level size
                // can round differently.
                if (levelPixelX < 0 || levelPixelY < 0
                        || levelPixelX + levelWidth > atlasWidth || levelPixelY + levelHeight > atlasHeight) {
                    AtlasDebug.warn("Item", "upload failed", "texture=" + textureId + " level=" + level
                            + " outOfBounds dst=" + levelPixelX + "," + levelPixelY
                            + " size=" + levelWidth + "x" + levelHeight
                            + " atlas=" + atlasWidth + "x" + atlasHeight);
                    RalriLioMod.LOGGER.warn(
                            "[ItemSpriteAtlasManager] Refusing out-of-bounds mip upload for {} level {}: dst=({}, {}) size={}x{} atlas={}x{}",
                            textureId, level, levelPixelX, levelPixelY,
                            levelWidth, levelHeight, atlasWidth, atlasHeight);
                    return false;
                }
                // Writes the top-left levelWidth x levelHeight region of mipSource to the shifted
                // position at this level.
                commandEncoder.writeToTexture(atlasTexture, mipSource, level, 0,
                        levelPixelX, levelPixelY, levelWidth, levelHeight, 0, 0);
                wroteAny = true;
                // A halved image is made only if another level follows and the current image is at
                // least 2x2; otherwise the same image is reused for the remaining levels.
                if (level + 1 < mipLevels && mipSource.method_4307() >= 2 && mipSource.method_4323() >= 2) {
                    class_1011 downsized = downsample(mipSource);
                    // The previous level's image is closed as soon as its replacement exists.
                    if (ownsMipSource) mipSource.close();
                    mipSource = downsized;
                    ownsMipSource = true;
                }
            }
        } finally {
            // Closes whichever image is current, including after an early out-of-bounds return.
            if (ownsMipSource) mipSource.close();
        }
        AtlasDebug.info("Item", "uploaded", "texture=" + textureId + " slot=" + slot.slotIndex()
                + " page=" + slot.pageIndex() + " dst=" + slotPixelX + "," + slotPixelY
                + " size=" + slot.width() + "x" + slot.height() + " mips=" + mipLevels);
        // True once any level was written. Since mipLevels is at least 1, a normal completion
        // always returns true.
        return wroteAny;
    }

    private static boolean isExpectedSprite(class_1058 sprite, class_2960 expectedId) {
        // Compares the sprite's own contents id with the reserved id; a null sprite or null
        // contents counts as no match.
        return sprite != null && sprite.method_45851() != null && expectedId.equals(sprite.method_45851().method_45816());
    }

    /**
     * Maps a slot's position inside the reserved page sprite to atlas pixels.
     * The reserved sprite must be at least 512x512, and the slot must lie inside
     * both the sprite and the atlas texture.
     */
    private static UploadRegion resolveUploadRegion(class_2960 textureId, class_2960 reservedSpriteId,
                                                    class_1058 sprite, GpuTexture atlasTexture,
                                                    int slotX, int slotY, int slotWidth, int slotHeight) {
        // Level-0 size is used because the returned coordinates are for level 0; writeImageToAtlas
        // shifts them for lower levels.
        int atlasWidth = atlasTexture.getWidth(0);
        int atlasHeight = atlasTexture.getHeight(0);
        int actualSpriteWidth = sprite.method_45851() != null ? sprite.method_45851().method_45807() : 0;
        int actualSpriteHeight = sprite.method_45851() != null ? sprite.method_45851().method_45815() : 0;
        // The reserved page sprite must cover a full 512x512 page, or slots near its edge could
        // fall outside it.
        if (actualSpriteWidth < ATLAS_SIZE || actualSpriteHeight < ATLAS_SIZE) {
            AtlasDebug.warn("Item", "upload region invalid", "sprite=" + reservedSpriteId
                    + " actual=" + actualSpriteWidth + "x" + actualSpriteHeight
                    + " expected=" + ATLAS_SIZE + "x" + ATLAS_SIZE);
            RalriLioMod.LOGGER.warn(
                    "[ItemSpriteAtlasManager] Reserved sprite {} is {}x{}, expected at least {}x{}",
                    reservedSpriteId, actualSpriteWidth, actualSpriteHeight, ATLAS_SIZE, ATLAS_SIZE);
            return null;
        }
        // With a 512-pixel sprite this always holds for valid slots: the largest local offset is
        // 448, and 448 + 64 = 512.
        if (slotX < 0 || slotY < 0
                || slotX + slotWidth > actualSpriteWidth || slotY + slotHeight > actualSpriteHeight) {
            AtlasDebug.warn("Item", "upload region invalid", "texture=" + textureId
                    + " local=" + slotX + "," + slotY + " size=" + slotWidth + "x" + slotHeight
                    + " sprite=" + actualSpriteWidth + "x" + actualSpriteHeight);
            RalriLioMod.LOGGER.warn(
                    "[ItemSpriteAtlasManager] Refusing upload outside reserved sprite for {}: local=({}, {}) size={}x{} sprite={}x{}",
                    textureId, slotX, slotY, slotWidth, slotHeight, actualSpriteWidth, actualSpriteHeight);
            return null;
        }

        // The sprite's method_4594 and method_4593 values are scaled by the atlas size and rounded
        // to get its pixel origin; e.g. 0.25 * 2048 = 512, so local x 192 maps to atlas x 704.
        int contentStartX = Math.round(sprite.method_4594() * atlasWidth);
        int contentStartY = Math.round(sprite.method_4593() * atlasHeight);
        int atlasX = contentStartX + slotX;
        int atlasY = contentStartY + slotY;
        // Final guard that the cell lies inside the atlas texture itself.
        if (atlasX < 0 || atlasY < 0
                || atlasX + slotWidth > atlasWidth || atlasY + slotHeight > atlasHeight) {
            AtlasDebug.warn("Item", "upload region invalid", "texture=" + textureId
                    + " dst=" + atlasX + "," + atlasY + " size=" + slotWidth + "x" + slotHeight
                    + " atlas=" + atlasWidth + "x" + atlasHeight + " sprite=" + reservedSpriteId);
            RalriLioMod.LOGGER.warn(
                    "[ItemSpriteAtlasManager] Refusing upload outside block atlas for {}: dst=({}, {}) size={}x{} atlas={}x{} sprite={}",
                    textureId, atlasX, atlasY, slotWidth, slotHeight, atlasWidth, atlasHeight, reservedSpriteId);
            return null;
        }
        return new UploadRegion(atlasX, atlasY);
    }

    private record UploadRegion(int x, int y) {}

    /**
     * Copies the source at 1:1 scale into the top-left of a slot-sized image,
     * cropping anything that does not fit.
     */
    private static class_1011 copyIntoSlotImage(class_1011 source, int width, int height) {
        class_1011 slotImage = new class_1011(width, height, false);
        // Only the overlap is copied; a 128x32 source into a 64x32 slot copies just its left 64
        // columns.
        int copyWidth = Math.min(width, source.method_4307());
        int copyHeight = Math.min(height, source.method_4323());
        for (int y = 0; y < copyHeight; y++) {
            for (int x = 0; x < copyWidth; x++) {
                slotImage.method_61941(x, y, source.method_61940(x, y));
            }
        }
        return slotImage;
    }

    private static class_1011 downsample(class_1011 source) {
        // Halves with floor and a minimum of 1, e.g. 5x3 becomes 2x1 and 1x4 becomes 1x2.
        int nextWidth = Math.max(1, source.method_4307() / 2);
        int nextHeight = Math.max(1, source.method_4323() / 2);
        class_1011 next = new class_1011(nextWidth, nextHeight, false);
        for (int y = 0; y < nextHeight; y++) {
            for (int x = 0; x < nextWidth; x++) {
                int sourceX = x * 2;
                int sourceY = y * 2;
                int pixel00 = source.method_61940(sourceX, sourceY);
                // The clamp matters for one-pixel-wide or one-pixel-tall sources, where sourceX +
                // 1 or sourceY + 1 would step past the edge, so the edge pixel is read twice.
                int pixel10 = source.method_61940(Math.min(sourceX + 1, source.method_4307() - 1), sourceY);
                int pixel01 = source.method_61940(sourceX, Math.min(sourceY + 1, source.method_4323() - 1));
                int pixel11 = source.method_61940(Math.min(sourceX + 1, source.method_4307() - 1),
                        Math.min(sourceY + 1, source.method_4323() - 1));
                next.method_61941(x, y, averageARGBPremultiplied(pixel00, pixel10, pixel01, pixel11));
            }
        }
        return next;
    }

    private static int averageARGBPremultiplied(int pixel0, int pixel1, int pixel2, int pixel3) {
        // Channels are taken as alpha in the top byte, then red, green and blue; the unsigned
        // shift and mask keep each value within 0..255.
        int alpha0 = pixel0 >>> 24 & 0xFF, alpha1 = pixel1 >>> 24 & 0xFF;
        int alpha2 = pixel2 >>> 24 & 0xFF, alpha3 = pixel3 >>> 24 & 0xFF;
        int red0 = pixel0 >>> 16 & 0xFF, red1 = pixel1 >>> 16 & 0xFF;
        int red2 = pixel2 >>> 16 & 0xFF, red3 = pixel3 >>> 16 & 0xFF;
        int green0 = pixel0 >>> 8 & 0xFF, green1 = pixel1 >>> 8 & 0xFF;
        int green2 = pixel2 >>> 8 & 0xFF, green3 = pixel3 >>> 8 & 0xFF;
        int blue0 = pixel0 & 0xFF, blue1 = pixel1 & 0xFF, blue2 = pixel2 & 0xFF, blue3 = pixel3 & 0xFF;

        // Alpha is a plain mean. Colour channels are weighted by alpha, so transparent pixels do
        // not pull colour toward their hidden RGB. With alphas 255,255,0,0 and reds 200,100,50,0,
        // the result is alpha 510 / 4 = 127 and red (200*255 + 100*255) / 510 = 150.
        int totalAlpha = alpha0 + alpha1 + alpha2 + alpha3;
        int averageAlpha = totalAlpha / 4;
        // When all four pixels are fully transparent the weighted form would divide by zero, so a
        // plain mean is used instead.
        int averageRed = totalAlpha == 0 ? (red0 + red1 + red2 + red3) / 4
                : (red0 * alpha0 + red1 * alpha1 + red2 * alpha2 + red3 * alpha3) / totalAlpha;
        int averageGreen = totalAlpha == 0 ? (green0 + green1 + green2 + green3) / 4
                : (green0 * alpha0 + green1 * alpha1 + green2 * alpha2 + green3 * alpha3) / totalAlpha;
        int averageBlue = totalAlpha == 0 ? (blue0 + blue1 + blue2 + blue3) / 4
                : (blue0 * alpha0 + blue1 * alpha1 + blue2 * alpha2 + blue3 * alpha3) / totalAlpha;
        // Each averaged channel stays within 0..255, so the shifted fields never overlap.
        return (averageAlpha << 24) | (averageRed << 16) | (averageGreen << 8) | averageBlue;
    }

    private static class_1011 readSourceImage(class_7764 contents) {
        // Returns the image held by the sprite contents via the mixin accessor, or null when there
        // are no contents.
        return contents != null ? ((SpriteContentsAccessor) contents).ralrilio$getImage() : null;
    }

    private static class_1011 readResourceImage(class_2960 textureId) {
        class_310 client = class_310.method_1551();
        if (client == null || textureId == null) return null;
        // A missing resource becomes null through orElse, and is logged rather than thrown.
        class_3298 resource = client.method_1478().method_14486(textureId).orElse(null);
        if (resource == null) {
            AtlasDebug.warn("Item", "resource read failed", "texture=" + textureId + " missingResource=true");
            RalriLioMod.LOGGER.warn("[ItemSpriteAtlasManager] Resource texture {} not found", textureId);
            return null;
        }
        // The stream is closed by try-with-resources. Any read or decode exception is logged and
        // turned into null, so callers only need to check for null.
        try (InputStream input = resource.method_14482()) {
            return class_1011.method_4309(input);
        } catch (Exception error) {
            AtlasDebug.warn("Item", "resource read failed", "texture=" + textureId, error);
            RalriLioMod.LOGGER.warn("[ItemSpriteAtlasManager] Failed to read resource texture {}", textureId, error);
            return null;
        }
    }

    public static int slotsUsed() {
        // Read under the lock so the count matches a consistent bitmap state.
        synchronized (SLOT_LOCK) {
            return USED_SLOTS.cardinality();
        }
    }

    public static int assignedCount() {
        return ASSIGNED.size();
    }

    /**
     * Counts every id in REQUESTED_UPLOADS, including ids whose upload already succeeded, since
     * those are kept for dedupe.
     */
    public static int pendingUploadCount() {
        return REQUESTED_UPLOADS.size();
    }

    public static int generation() {
        return ATLAS_GENERATION.get();
    }

    /**
     * Log helper that prints "none" when no slot is assigned.
     */
    private static String slotIndex(AtlasSlot slot) {
        return slot == null ? "none" : Integer.toString(slot.slotIndex());
    }

    /**
     * Log helper that reports the image's dimensions, or "null" when no image was read.
     */
    private static String imageSize(class_1011 image) {
        return image == null ? "null" : image.method_4307() + "x" + image.method_4323();
    }
}
