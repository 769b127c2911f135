/*
 * Assigns armor texture ids to fixed 64-pixel slots inside four reserved 512x512 sprites of a game
 * texture atlas, and copies each texture's pixels into its slot on the render thread.
 * getOrAssignSlot finds or reserves a slot under SLOT_LOCK, then requestUpload queues at most one
 * upload per id per generation. performUpload reads the resource, and writeToAtlas locates the
 * slot through resolveUploadRegion and writes every mip level, downsampling between levels.
 * onResourceReload bumps a generation counter and clears the request set, so tasks queued earlier
 * drop themselves and ids are uploaded again on their next request, while slot assignments survive
 * the reload. Slot 0 belongs to the empty-armor placeholder and is never uploaded.
 */
package com.ralrilio.client.frozen;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.ralrilio.RalriLioMod;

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

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class ArmorAtlasManager {

    public static final int ATLAS_SIZE      = 512;          // pixels per side
    public static final int SLOT_SIZE       = 64;           // pixels per slot
    public static final int SLOTS_PER_ROW   = ATLAS_SIZE / SLOT_SIZE;  // 8
    public static final int SLOTS_PER_PAGE  = SLOTS_PER_ROW * SLOTS_PER_ROW; // 64
    /**
     * Each page is one reserved sprite named atlas/armor_0 to atlas/armor_3, so raising this needs
     * matching sprites in the atlas.
     */
    public static final int PAGE_COUNT      = 4;
    public static final int MAX_SLOTS       = SLOTS_PER_PAGE * PAGE_COUNT; // 256

    /**
     * Sprite id of page 0; per-slot ids come from AtlasSlot.spriteId().
     */
    public static final class_2960 ATLAS_SPRITE_ID =
            spriteId(0);

    public static final class_2960 EMPTY_ARMOR_ID =
            class_2960.method_60655("ralrilio", "builtin/empty_armor");

    /**
     * Texture id to slot. Reads are lock-free, new entries are added only under SLOT_LOCK, and the
     * shown code never removes an entry, so a slot stays bound to its id for the process lifetime.
     */
    private static final Map<class_2960, AtlasSlot> ASSIGNED = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Ids whose upload is queued or has succeeded in the current generation. Adding an id here
     * dedupes requests, and an id leaves only on a failed upload in the same generation or on a
     * reload.
     */
    private static final Set<class_2960> REQUESTED_UPLOADS = ConcurrentHashMap.newKeySet();

    private static final Object SLOT_LOCK = new Object();
    /**
     * One bit per slot index; BitSet is not thread-safe, so every access goes through SLOT_LOCK.
     */
    private static final java.util.BitSet USED_SLOTS = new java.util.BitSet(MAX_SLOTS);
    /**
     * Next-fit cursor: the search for a free slot starts just after the last one handed out.
     */
    private static volatile int nextSearchStart = 0;
    /**
     * Bumped on each resource reload; upload tasks capture it and abort if it has changed by the
     * time they run.
     */
    private static final AtomicInteger ATLAS_GENERATION = new AtomicInteger();

    static {
        // Slot 0 is reserved for the empty armor placeholder.
        synchronized (SLOT_LOCK) {
            USED_SLOTS.set(0);
            ASSIGNED.put(EMPTY_ARMOR_ID, new AtlasSlot(0));
            nextSearchStart = 1;
        }
    }

    private ArmorAtlasManager() {}

    /**
     * Slot index decomposed into page, grid cell and pixel offset. For example, index 75 is page
     * 1, local index 11, grid (3, 1), pixel offset (192, 64) inside sprite armor_1.
     */
    public record AtlasSlot(int slotIndex) {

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
            return ArmorAtlasManager.spriteId(pageIndex());
        }
    }

    /**
     * Indices outside 0..PAGE_COUNT-1 fall back to page 0 instead of failing.
     */
    public static class_2960 spriteId(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= PAGE_COUNT) {
            pageIndex = 0;
        }
        return class_2960.method_60655("ralrilio", "atlas/armor_" + pageIndex);
    }

    /**
     * Clearing the request set lets every id upload again on its next request. Bumping the
     * generation makes tasks queued before the reload skip themselves. Slots are not freed, so
     * earlier AtlasSlot values stay valid.
     */
    public static void onResourceReload() {
        int pending = REQUESTED_UPLOADS.size();
        REQUESTED_UPLOADS.clear();
        int generation = ATLAS_GENERATION.incrementAndGet();
        AtlasDebug.info("Armor", "resource reload",
                "generation=" + generation + " assigned=" + ASSIGNED.size() + " clearedPending=" + pending);
    }

    /**
     * A null id maps to the placeholder slot 0. Even a cached hit calls requestUpload, which is
     * how ids get re-uploaded after a reload; the request set keeps this call cheap.
     */
    public static AtlasSlot getOrAssignSlot(class_2960 armorTextureId) {
        if (armorTextureId == null) return ASSIGNED.get(EMPTY_ARMOR_ID);
        AtlasSlot existing = ASSIGNED.get(armorTextureId);
        if (existing != null) {
            requestUpload(armorTextureId, existing);
            return existing;
        }

        final AtlasSlot slot;
        synchronized (SLOT_LOCK) {
            // Second lookup under the lock, because another thread may have assigned this id
            // between the lock-free read and acquiring SLOT_LOCK.
            existing = ASSIGNED.get(armorTextureId);
            if (existing != null) {
                requestUpload(armorTextureId, existing);
                return existing;
            }

            // Search from the cursor to the end first, then wrap to 0. For example, with slots 0
            // to 9 used and the cursor at 10, slot 10 is chosen.
            int free = USED_SLOTS.nextClearBit(nextSearchStart);
            // When every slot is taken, the id gets the placeholder without being mapped, so each
            // later call searches again and logs another warning.
            if (free >= MAX_SLOTS) {
                free = USED_SLOTS.nextClearBit(0);
                if (free >= MAX_SLOTS) {
                    AtlasDebug.warn("Armor", "slot assignment failed",
                            "texture=" + armorTextureId + " used=" + USED_SLOTS.cardinality() + "/" + MAX_SLOTS);
                    RalriLioMod.LOGGER.warn(
                            "[ArmorAtlasManager] Armor atlas full ({} slots used) \u2014 cannot assign for {}",
                            USED_SLOTS.cardinality(), armorTextureId);
                    return ASSIGNED.get(EMPTY_ARMOR_ID);
                }
            }
            USED_SLOTS.set(free);
            // This may become MAX_SLOTS; nextClearBit then returns at least MAX_SLOTS and the
            // wrap-around branch handles it.
            nextSearchStart = free + 1;

            slot = new AtlasSlot(free);
            ASSIGNED.put(armorTextureId, slot);
            AtlasDebug.info("Armor", "slot assigned",
                    "texture=" + armorTextureId + " slot=" + free + " page=" + slot.pageIndex()
                            + " grid=" + slot.slotX() + "," + slot.slotY() + " used=" + USED_SLOTS.cardinality()
                            + "/" + MAX_SLOTS);
            RalriLioMod.LOGGER.info(
                    "[ArmorAtlasManager] Assigned slot {} page {} to armor texture {}",
                    free, slot.pageIndex(), armorTextureId);
        }

        // Requested outside the lock because on the render thread the upload runs inline and would
        // otherwise hold SLOT_LOCK during resource I/O and GPU writes.
        requestUpload(armorTextureId, slot);
        return slot;
    }

    /**
     * Explicit entry point; the placeholder id and null are refused.
     */
    public static void uploadArmorTexture(class_2960 armorTextureId) {
        if (armorTextureId == null || EMPTY_ARMOR_ID.equals(armorTextureId)) {
            AtlasDebug.warn("Armor", "explicit upload skipped", "texture=" + armorTextureId);
            return;
        }
        AtlasSlot slot = ASSIGNED.get(armorTextureId);
        // An unassigned id goes through getOrAssignSlot, which already requests the upload, so
        // returning here avoids a second request.
        if (slot == null) {
            AtlasDebug.info("Armor", "explicit upload assigning slot", "texture=" + armorTextureId);
            slot = getOrAssignSlot(armorTextureId);
            return;
        }
        // An id bound to slot 0 is rejected, because that slot is the placeholder's.
        if (slot != null && slot.slotIndex() != 0) requestUpload(armorTextureId, slot);
        else AtlasDebug.warn("Armor", "explicit upload rejected",
                "texture=" + armorTextureId + " slot=" + slotIndex(slot));
    }

    /**
     * The placeholder and slot 0 are never uploaded. A false return from add means the id is
     * already queued or done this generation. The generation is captured now so the task can tell
     * whether a reload happened before it ran.
     */
    private static void requestUpload(class_2960 armorTextureId, AtlasSlot slot) {
        if (armorTextureId == null
                || EMPTY_ARMOR_ID.equals(armorTextureId)
                || slot == null
                || slot.slotIndex() == 0) return;
        if (!REQUESTED_UPLOADS.add(armorTextureId)) return;
        int generation = ATLAS_GENERATION.get();
        AtlasDebug.info("Armor", "upload requested",
                "texture=" + armorTextureId + " slot=" + slot.slotIndex() + " generation=" + generation);
        // Only failures forget the request so a later call retries; after success the id stays in
        // the set and is not re-uploaded until the next reload.
        runOnRenderThread(() -> {
            if (!performUpload(armorTextureId, slot, generation)) {
                forgetUploadRequest(armorTextureId, generation);
            }
        });
    }

    /**
     * Runs inline when already on the render thread, otherwise queues the task on the client's
     * executor; with no client instance the task is not run.
     */
    private static void runOnRenderThread(Runnable r) {
        if (RenderSystem.isOnRenderThread()) {
            r.run();
        } else {
            class_310 client = class_310.method_1551();
            if (client != null) client.execute(r);
        }
    }

    /**
     * Removes the id only if no reload happened since the request. After a reload the set was
     * already cleared and may hold a fresh request for this id, which must not be removed.
     */
    private static void forgetUploadRequest(class_2960 armorTextureId, int generation) {
        if (generation == ATLAS_GENERATION.get()) {
            REQUESTED_UPLOADS.remove(armorTextureId);
            AtlasDebug.warn("Armor", "upload request cleared",
                    "texture=" + armorTextureId + " generation=" + generation
                            + " pending=" + REQUESTED_UPLOADS.size());
        }
    }

    /**
     * Returns true only when writeToAtlas wrote pixels. Any Throwable is logged and turned into
     * false, so the caller forgets the request and a later call retries.
     */
    private static boolean performUpload(class_2960 armorTextureId, AtlasSlot slot, int generation) {
        try {
            if (generation != ATLAS_GENERATION.get()) {
                AtlasDebug.warn("Armor", "upload skipped",
                        "texture=" + armorTextureId + " staleGeneration=" + generation
                                + " current=" + ATLAS_GENERATION.get());
                return false;
            }

            class_310 client = class_310.method_1551();
            if (client == null) {
                AtlasDebug.warn("Armor", "upload skipped", "texture=" + armorTextureId + " client=null");
                return false;
            }

            class_3298 resource = client.method_1478().method_14486(armorTextureId).orElse(null);
            if (resource == null) {
                AtlasDebug.warn("Armor", "resource missing", "texture=" + armorTextureId);
                RalriLioMod.LOGGER.warn(
                        "[ArmorAtlasManager] Armor texture {} not in resource manager",
                        armorTextureId);
                return false;
            }

            // The stream is closed by try-with-resources; the decoded image is closed in finally
            // even if writing throws.
            try (InputStream stream = resource.method_14482()) {
                class_1011 img = class_1011.method_4309(stream);
                try {
                    return writeToAtlas(armorTextureId, slot, img, generation);
                } finally {
                    img.close();
                }
            }
        } catch (Throwable t) {
            AtlasDebug.error("Armor", "upload exception", "texture=" + armorTextureId, t);
            RalriLioMod.LOGGER.error(
                    "[ArmorAtlasManager] Failed to upload armor texture " + armorTextureId, t);
            return false;
        }
    }

    /**
     * The generation is checked again here before the atlas is touched.
     */
    private static boolean writeToAtlas(class_2960 armorTextureId, AtlasSlot slot, class_1011 image, int generation) {
        if (generation != ATLAS_GENERATION.get()) {
            AtlasDebug.warn("Armor", "upload skipped",
                    "texture=" + armorTextureId + " staleGeneration=" + generation
                            + " current=" + ATLAS_GENERATION.get());
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_72703() == null) {
            AtlasDebug.warn("Armor", "upload deferred", "texture=" + armorTextureId + " atlasManager=null");
            return false;
        }

        class_1059 atlas = client.method_72703().method_73025(class_10725.field_56382);
        if (atlas == null) {
            AtlasDebug.warn("Armor", "upload deferred", "texture=" + armorTextureId + " blockAtlas=null");
            return false;
        }
        class_2960 atlasSpriteId = slot.spriteId();
        class_1058 sprite = atlas.method_4608(atlasSpriteId);
        // The returned sprite's contents id must equal the requested id, so pixels are never
        // written into some other sprite.
        if (!isExpectedSprite(sprite, atlasSpriteId)) {
            AtlasDebug.warn("Armor", "upload failed",
                    "texture=" + armorTextureId + " reservedSpriteMissing=" + atlasSpriteId);
            RalriLioMod.LOGGER.warn(
                    "[ArmorAtlasManager] Reserved sprite {} not found in block atlas",
                    atlasSpriteId);
            return false;
        }

        GpuTexture gpu = atlas.method_68004();
        if (gpu == null) {
            AtlasDebug.warn("Armor", "upload failed", "texture=" + armorTextureId + " gpuTexture=null");
            return false;
        }

        // The copy is clipped to one slot from the image's top-left corner. For example, a 128x64
        // texture copies its top-left 64x64 region.
        int copyW = Math.min(SLOT_SIZE, image.method_4307());
        int copyH = Math.min(SLOT_SIZE, image.method_4323());
        if (copyW <= 0 || copyH <= 0) {
            AtlasDebug.warn("Armor", "upload failed",
                    "texture=" + armorTextureId + " zeroSize image=" + imageSize(image));
            RalriLioMod.LOGGER.warn(
                    "[ArmorAtlasManager] Refusing zero-size upload for {} ({}x{})",
                    armorTextureId, image.method_4307(), image.method_4323());
            return false;
        }

        UploadRegion region = resolveUploadRegion(armorTextureId, atlasSpriteId, sprite, gpu,
                slot.spriteLocalX(), slot.spriteLocalY(), copyW, copyH);
        if (region == null) return false;
        int slotPixelX = region.x();
        int slotPixelY = region.y();

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Treats a texture reporting zero mip levels as having one level.
        int mips = Math.max(1, gpu.getMipLevels());
        class_1011 current = image;
        boolean ownsCurrent = false;
        boolean wroteAny = false;
        try {
            // Level n halves the destination and size n times, clamped to at least 1. For example,
            // slot pixel x 1216 and width 64 become 304 and 16 at level 2.
            for (int level = 0; level < mips; level++) {
                int dstX = slotPixelX >> level;
                int dstY = slotPixelY >> level;
                int w = Math.max(1, copyW >> level);
                int h = Math.max(1, copyH >> level);

                int atlasLevelW = gpu.getWidth(level);
                int atlasLevelH = gpu.getHeight(level);
                // Each level is bounds-checked against that level's own atlas size. Returning here
                // leaves the lower levels already written.
                if (dstX < 0 || dstY < 0 || dstX + w > atlasLevelW || dstY + h > atlasLevelH) {
                    AtlasDebug.warn("Armor", "upload failed",
                            "texture=" + armorTextureId + " level=" + level
                                    + " outOfBounds dst=" + dstX + "," + dstY + " size=" + w + "x" + h
                                    + " atlas=" + atlasLevelW + "x" + atlasLevelH);
                    RalriLioMod.LOGGER.warn(
                            "[ArmorAtlasManager] Refusing out-of-bounds mip upload for {} level {}: dst=({}, {}) size={}x{} atlas={}x{}",
                            armorTextureId, level, dstX, dstY, w, h, atlasLevelW, atlasLevelH);
                    return false;
                }

                encoder.writeToTexture(gpu, current, level, 0, dstX, dstY, w, h, 0, 0);
                wroteAny = true;

                // A smaller image is made only if another level follows and the current one is at
                // least 2x2; otherwise the same image is reused for the remaining levels. The
                // input image belongs to the caller, while downsampled copies belong to this
                // method and are closed when replaced or in finally.
                if (level + 1 < mips && current.method_4307() >= 2 && current.method_4323() >= 2) {
                    class_1011 next = downsample(current);
                    if (ownsCurrent) current.close();
                    current = next;
                    ownsCurrent = true;
                }
            }
        } finally {
            if (ownsCurrent) current.close();
        }

        AtlasDebug.info("Armor", "uploaded",
                "texture=" + armorTextureId + " slot=" + slot.slotIndex() + " page=" + slot.pageIndex()
                        + " dst=" + slotPixelX + "," + slotPixelY + " size=" + copyW + "x" + copyH
                        + " mips=" + mips);
        RalriLioMod.LOGGER.info(
                "[ArmorAtlasManager] Uploaded {} into slot {} page {} at atlas pixel ({}, {})",
                armorTextureId, slot.slotIndex(), slot.pageIndex(), slotPixelX, slotPixelY);
        // True whenever the loop ran, which it always does because mips is at least 1.
        return wroteAny;
    }

    private static boolean isExpectedSprite(class_1058 sprite, class_2960 expectedId) {
        return sprite != null
                && sprite.method_45851() != null
                && expectedId.equals(sprite.method_45851().method_45816());
    }

    /**
     * Maps a slot's offset inside its reserved sprite to level-0 atlas pixels, or returns null
     * after logging. The sprite must be at least 512x512, and the slot rectangle must lie inside
     * both the sprite and the atlas.
     */
    private static UploadRegion resolveUploadRegion(
            class_2960 armorTextureId,
            class_2960 atlasSpriteId,
            class_1058 sprite,
            GpuTexture gpu,
            int spriteLocalX,
            int spriteLocalY,
            int width,
            int height) {
        int atlasW = gpu.getWidth(0);
        int atlasH = gpu.getHeight(0);
        int spriteW = sprite.method_45851() != null ? sprite.method_45851().method_45807() : 0;
        int spriteH = sprite.method_45851() != null ? sprite.method_45851().method_45815() : 0;
        if (spriteW < ATLAS_SIZE || spriteH < ATLAS_SIZE) {
            AtlasDebug.warn("Armor", "upload region invalid",
                    "sprite=" + atlasSpriteId + " actual=" + spriteW + "x" + spriteH
                            + " expected=" + ATLAS_SIZE + "x" + ATLAS_SIZE);
            RalriLioMod.LOGGER.warn(
                    "[ArmorAtlasManager] Reserved sprite {} is {}x{}, expected at least {}x{}",
                    atlasSpriteId, spriteW, spriteH, ATLAS_SIZE, ATLAS_SIZE);
            return null;
        }
        if (spriteLocalX < 0 || spriteLocalY < 0
                || spriteLocalX + width > spriteW
                || spriteLocalY + height > spriteH) {
            AtlasDebug.warn("Armor", "upload region invalid",
                    "texture=" + armorTextureId + " local=" + spriteLocalX + "," + spriteLocalY
                            + " size=" + width + "x" + height + " sprite=" + spriteW + "x" + spriteH);
            RalriLioMod.LOGGER.warn(
                    "[ArmorAtlasManager] Refusing upload outside reserved sprite for {}: local=({}, {}) size={}x{} sprite={}x{}",
                    armorTextureId, spriteLocalX, spriteLocalY, width, height, spriteW, spriteH);
            return null;
        }

        // The sprite's normalized start coordinates scaled by the atlas size and rounded to absorb
        // float error. For example, 0.5 on a 2048-wide atlas gives 1024, and local x 192 then
        // gives destination x 1216.
        int contentStartX = Math.round(sprite.method_4594() * atlasW);
        int contentStartY = Math.round(sprite.method_4593() * atlasH);
        int x = contentStartX + spriteLocalX;
        int y = contentStartY + spriteLocalY;
        if (x < 0 || y < 0 || x + width > atlasW || y + height > atlasH) {
            AtlasDebug.warn("Armor", "upload region invalid",
                    "texture=" + armorTextureId + " dst=" + x + "," + y + " size=" + width + "x" + height
                            + " atlas=" + atlasW + "x" + atlasH + " sprite=" + atlasSpriteId);
            RalriLioMod.LOGGER.warn(
                    "[ArmorAtlasManager] Refusing upload outside block atlas for {}: dst=({}, {}) size={}x{} atlas={}x{} sprite={}",
                    armorTextureId, x, y, width, height, atlasW, atlasH, atlasSpriteId);
            return null;
        }
        return new UploadRegion(x, y);
    }

    /**
     * Level-0 atlas pixel of the slot's top-left corner.
     */
    private record UploadRegion(int x, int y) {}

    /**
     * Box filter over 2x2 blocks. The source must be at least 2x2, which the caller ensures, or
     * the +1 reads leave the image. An odd last row or column is dropped; a width of 5 becomes 2
     * using columns 0 to 3.
     */
    private static class_1011 downsample(class_1011 src) {
        int w = Math.max(1, src.method_4307() / 2);
        int h = Math.max(1, src.method_4323() / 2);
        class_1011 dst = new class_1011(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = x * 2;
                int sy = y * 2;
                int p00 = src.method_61940(sx, sy);
                int p10 = src.method_61940(sx + 1, sy);
                int p01 = src.method_61940(sx, sy + 1);
                int p11 = src.method_61940(sx + 1, sy + 1);
                dst.method_61941(x, y, averageARGBPremultiplied(p00, p10, p01, p11));
            }
        }
        return dst;
    }

    /**
     * Alpha is the plain mean. Colour channels are weighted by their pixel's alpha so transparent
     * neighbours do not pull edge colour toward their hidden colour. Channel order follows the
     * shift positions, alpha in the top byte. For example, two opaque pixels with red 200 and two
     * clear ones with red 0 give alpha 127 and red 200.
     */
    private static int averageARGBPremultiplied(int pixel0, int pixel1, int pixel2, int pixel3) {
        int a0 = (pixel0 >>> 24) & 255;
        int a1 = (pixel1 >>> 24) & 255;
        int a2 = (pixel2 >>> 24) & 255;
        int a3 = (pixel3 >>> 24) & 255;
        int r0 = (pixel0 >>> 16) & 255;
        int r1 = (pixel1 >>> 16) & 255;
        int r2 = (pixel2 >>> 16) & 255;
        int r3 = (pixel3 >>> 16) & 255;
        int g0 = (pixel0 >>> 8) & 255;
        int g1 = (pixel1 >>> 8) & 255;
        int g2 = (pixel2 >>> 8) & 255;
        int g3 = (pixel3 >>> 8) & 255;
        int b0 = pixel0 & 255;
        int b1 = pixel1 & 255;
        int b2 = pixel2 & 255;
        int b3 = pixel3 & 255;

        int aSum = a0 + a1 + a2 + a3;
        int aOut = aSum / 4;
        int rOut;
        int gOut;
        int bOut;
        // A fully transparent block has no weights, so the plain mean is used to avoid dividing by
        // zero.
        if (aSum == 0) {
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
     * Read under the lock because USED_SLOTS is not thread-safe.
     */
    public static int slotsUsed() {
        synchronized (SLOT_LOCK) {
            return USED_SLOTS.cardinality();
        }
    }

    /**
     * Includes the placeholder mapping, so it is at least 1.
     */
    public static int assignedCount() {
        return ASSIGNED.size();
    }

    /**
     * The request set keeps ids after a successful upload, so this counts queued and completed
     * requests in the current generation.
     */
    public static int pendingUploadCount() {
        return REQUESTED_UPLOADS.size();
    }

    public static int generation() {
        return ATLAS_GENERATION.get();
    }

    /**
     * Log helper for a slot that may be null.
     */
    private static String slotIndex(AtlasSlot slot) {
        return slot == null ? "none" : Integer.toString(slot.slotIndex());
    }

    /**
     * Log helper for an image size that may be null.
     */
    private static String imageSize(class_1011 image) {
        return image == null ? "null" : image.method_4307() + "x" + image.method_4323();
    }
}
