/*
 * Draws the NPC Studio editor highlights while an RalriLioEditorScreen is open. These are
 * screen-space outlines around selected NPCs or their selected bones, a red outline around a
 * duplicate-face target, block silhouettes for selected frozen blocks and deactivated blocks, and
 * fills for NPC placement previews. renderHighlight runs after entities in each world pass and
 * draws into offscreen targets rather than the main target, then sets ready flags.
 * renderDelayedOutlineOverlay and renderDelayedWorldOverlay read those flags later to blend the
 * targets onto client.method_1522(). Each NPC outline takes three GPU steps per NPC and bone: draw
 * a mask, run an edge shader into edgeBuffer, then blend edgeBuffer into outlineCompositeBuffer.
 * The debug mode, preview lists, snapshot cache, buffers and pipelines are static fields shared by
 * every call, and the buffers and pipelines are built lazily.
 */
package com.ralrilio.client.editor;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.FrozenBlockPreviewClientState;
import com.ralrilio.client.IrisCompat;
import com.ralrilio.client.RalriLioCameraToolState;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.RalriLioDeactivatorState;
import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.settings.RalriLioConfig;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.WorldRenderStateAccessor;
import com.ralrilio.mixin.WorldRendererAccessor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_10789;
import net.minecraft.class_11658;
import net.minecraft.class_12075;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_6367;
import net.minecraft.class_638;
import net.minecraft.class_897;
import net.minecraft.class_9779;
import net.minecraft.class_9799;
import net.minecraft.client.render.NpcStudioGizmoRenderLayer;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

public final class RalriLioEditorHighlighter {
    /**
     * Target outline width in screen pixels; written into the edge shader uniforms and also used
     * by edgeThickness to size world-space ribbons.
     */
    private static final float OUTLINE_THICKNESS_PX = 1.0f;
    private static final int DEBUG_TEXT_COLOR = 0xFF55FFFF;
    /**
     * Upper bound for either framebuffer side; when the window exceeds it, ensureBuffers refuses
     * and no outline or overlay is drawn that frame.
     */
    private static final int MAX_FRAMEBUFFER_DIMENSION = 16384;

    /**
     * Current outline view; cycleDebugMode steps it and renderHighlight reads it once per frame
     * into a local.
     */
    private static OutlineDebugMode debugMode = OutlineDebugMode.FINAL;

    /**
     * Offscreen targets, created and resized by ensureBuffers to the window size: maskBuffer takes
     * NPC masks, edgeBuffer the edge shader output, outlineCompositeBuffer the accumulated
     * coloured outlines, editorOverlayBuffer the block and placement geometry.
     */
    private static class_6367 maskBuffer;
    private static class_6367 edgeBuffer;
    private static class_6367 outlineCompositeBuffer;
    private static class_6367 editorOverlayBuffer;
    private static RenderPipeline edgePipeline;
    private static RenderPipeline compositePipeline;
    private static GpuBuffer outlineUniformBuffer;
    private static int outlineUniformSize;
    /**
     * Each flag is set when its offscreen target holds content from this frame; the matching
     * delayed composite draws only while the flag is set and then clears it, so a frame's content
     * is blended at most once.
     */
    private static boolean outlineCompositeReady;
    private static boolean editorOverlayReady;
    /**
     * Last oversize dimensions that were logged; -1 means none, so the warning appears once per
     * distinct size rather than every frame.
     */
    private static int lastUnsupportedFramebufferWidth = -1;
    private static int lastUnsupportedFramebufferHeight = -1;

    private static long lastOutlineLogMs;
    private static int outlineFrames;

    /**
     * Lazily created vertex buffers: one set for NPC masks, one shared by every block, placement
     * and editor overlay pass, which getEditorOverlayConsumers also hands out.
     */
    private static class_9799 maskBufferAllocator;
    private static class_4597.class_4598 maskConsumers;
    private static class_9799 blockOutlineBufferAllocator;
    private static class_4597.class_4598 blockOutlineConsumers;

    /**
     * RGBA components in the 0..1 range for the duplicate-face target's edge pass.
     */
    private static final float[] DUPLICATE_FACE_TARGET_OUTLINE_COLOR = {1.0f, 0.2f, 0.2f, 0.9f};

    /**
     * Placement preview state. Each setter clears the other kinds, and renderHighlight draws every
     * non-empty one in FINAL mode. npcPlacementPreviewRect holds minX, topY, minZ, sizeX, sizeZ in
     * that order.
     */
    private static class_2338 npcPlacementPreviewBlock = null;
    private static List<class_2338> npcPlacementPreviewBlocks = List.of();
    private static List<class_243> npcPlacementPreviewSurfaces = List.of();
    private static double[] npcPlacementPreviewRect = null;
    private static final int FROZEN_OUTLINE_GRACE_FRAMES = 20;

    private RalriLioEditorHighlighter() {}

    /** Resets module-level world/session state so NPC Studio can be re-entered cleanly after a disconnect. */
    public static void resetOnDisconnect() {
        // Only CPU-side state is reset here; offscreen targets, pipelines and the uniform buffer
        // stay allocated and are resized by ensureBuffers on next use.
        frozenOutlineCache.clear();
        npcPlacementPreviewBlock = null;
        npcPlacementPreviewBlocks = List.of();
        npcPlacementPreviewSurfaces = List.of();
        npcPlacementPreviewRect = null;
        outlineCompositeReady = false;
        editorOverlayReady = false;
    }

    public static void setNpcPlacementPreviewRect(double minX, double topY, double minZ, double sizeX, double sizeZ) {
        // Switching to rectangle mode drops any block or surface preview so only the rectangle is
        // drawn.
        npcPlacementPreviewRect = new double[] { minX, topY, minZ, sizeX, sizeZ };
        npcPlacementPreviewSurfaces = List.of();
        npcPlacementPreviewBlocks = List.of();
        npcPlacementPreviewBlock = null;
    }

    public static void clearNpcPlacementPreviewRect() {
        // Leaves block and surface previews as they are, unlike the rectangle setter which clears
        // them.
        npcPlacementPreviewRect = null;
    }

    public static void setNpcPlacementPreviewBlock(class_2338 pos) {
        // Both the single field and the one-element list hold the value from method_10062 rather
        // than the caller's object; null clears the block preview.
        npcPlacementPreviewBlock = pos != null ? pos.method_10062() : null;
        npcPlacementPreviewBlocks = pos != null ? List.of(pos.method_10062()) : List.of();
        npcPlacementPreviewSurfaces = List.of();
        npcPlacementPreviewRect = null;
    }

    public static void setNpcPlacementPreviewBlocks(List<class_2338> positions) {
        // Null or empty input clears every preview kind, the rectangle and surfaces included.
        if (positions == null || positions.isEmpty()) {
            npcPlacementPreviewBlock = null;
            npcPlacementPreviewBlocks = List.of();
            npcPlacementPreviewSurfaces = List.of();
            npcPlacementPreviewRect = null;
            return;
        }
        // Null entries are skipped; if every entry is null the block preview ends up empty, but
        // surfaces and rectangle are still cleared below.
        List<class_2338> copy = new ArrayList<>(positions.size());
        for (class_2338 p : positions) {
            if (p != null) {
                copy.add(p.method_10062());
            }
        }
        // List.copyOf yields an unmodifiable list, so later changes to the caller's list do not
        // reach the renderer; its first entry doubles as npcPlacementPreviewBlock.
        npcPlacementPreviewBlocks = List.copyOf(copy);
        npcPlacementPreviewBlock = npcPlacementPreviewBlocks.isEmpty()
                ? null
                : npcPlacementPreviewBlocks.get(0);
        npcPlacementPreviewSurfaces = List.of();
        npcPlacementPreviewRect = null;
    }

    public static void setNpcPlacementPreviewSurfaces(List<class_243> surfaces) {
        // Unlike the block setter, empty input here clears only the surfaces and keeps any block
        // or rectangle preview.
        if (surfaces == null || surfaces.isEmpty()) {
            npcPlacementPreviewSurfaces = List.of();
            return;
        }
        // List.copyOf throws on null elements, so callers must not pass nulls here even though the
        // draw passes skip them.
        npcPlacementPreviewSurfaces = List.copyOf(surfaces);
        npcPlacementPreviewBlocks = List.of();
        npcPlacementPreviewBlock = null;
        npcPlacementPreviewRect = null;
    }

    /**
     * Clears every preview kind, not only blocks; clearNpcPlacementPreviewBlocks delegates here.
     */
    public static void clearNpcPlacementPreviewBlock() {
        npcPlacementPreviewBlock = null;
        npcPlacementPreviewBlocks = List.of();
        npcPlacementPreviewSurfaces = List.of();
        npcPlacementPreviewRect = null;
    }

    public static void clearNpcPlacementPreviewBlocks() {
        clearNpcPlacementPreviewBlock();
    }

    /**
     * Snapshot of the preview state used to outline a frozen block: model data, yaw and
     * the offset the preview is drawn at.
     */
    private record FrozenOutlineSnapshot(
            RalriLioData data, float yRotation,
            float offsetX, float offsetY, float offsetZ
    ) {}

    /** Last known outline snapshot per frozen block pos. */
    private static final Map<class_2338, FrozenOutlineSnapshot> frozenOutlineCache = new HashMap<>();
    /** Consecutive frames a cached frozen block pos has gone missing. */
    private static final Map<class_2338, Integer> frozenOutlineMissingFrames = new HashMap<>();

    /**
     * Moves a frozen-block outline cache entry from one block pos to another.
     */
    public static void migrateFrozenOutlineSnapshot(class_2338 fromPos, class_2338 toPos) {
        // Null endpoints and a move onto itself return early. The source's missing-frame count is
        // dropped even when it has no snapshot; the destination receives the snapshot with its
        // count reset to 0 only if the source had one, otherwise the destination's entry is left
        // untouched.
        if (fromPos == null || toPos == null || fromPos.equals(toPos)) return;
        FrozenOutlineSnapshot snap = frozenOutlineCache.remove(fromPos);
        frozenOutlineMissingFrames.remove(fromPos);
        if (snap != null) {
            frozenOutlineCache.put(toPos, snap);
            frozenOutlineMissingFrames.put(toPos, 0);
        }
    }

    /**
     * Batched form of {@link #migrateFrozenOutlineSnapshot} for multi-block drag moves.
     * Stages all snapshot movements before writing them back so a sequence like
     * {(A→C), (B→A)} (entries drift across each other) doesn't have one move clear out
     * the snapshot another move is about to read. Misses are silently skipped.
     */
    public static void migrateFrozenOutlineSnapshots(Map<class_2338, class_2338> moves) {
        // Every source snapshot is read and keyed by destination before anything is removed.
        // Example: a swap {A→B, B→A} stages B→snapA and A→snapB, phase 1 removes A and B, phase 2
        // writes both back, so the two snapshots trade places. If two moves share a destination,
        // whichever the map iterates last wins.
        if (moves == null || moves.isEmpty()) return;
        Map<class_2338, FrozenOutlineSnapshot> staged = new HashMap<>();
        for (Map.Entry<class_2338, class_2338> e : moves.entrySet()) {
            class_2338 from = e.getKey();
            // Same skip rule as the single form: a null end or from equal to to leaves that entry
            // where it is.
            if (from == null || e.getValue() == null || from.equals(e.getValue())) continue;
            FrozenOutlineSnapshot snap = frozenOutlineCache.get(from);
            if (snap != null) staged.put(e.getValue(), snap);
        }
        // Phase 1: clear source entries (safe — staged already holds the data we want).
        for (Map.Entry<class_2338, class_2338> e : moves.entrySet()) {
            class_2338 from = e.getKey();
            if (from == null || e.getValue() == null || from.equals(e.getValue())) continue;
            frozenOutlineCache.remove(from);
            frozenOutlineMissingFrames.remove(from);
        }
        // Phase 2: write destinations.
        for (Map.Entry<class_2338, FrozenOutlineSnapshot> e : staged.entrySet()) {
            frozenOutlineCache.put(e.getKey(), e.getValue());
            frozenOutlineMissingFrames.put(e.getKey(), 0);
        }
    }

    /**
     * Hooks renderHighlight to the after-entities world event and renderOverlay to the HUD
     * callback; call once during client setup.
     */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(RalriLioEditorHighlighter::renderHighlight);
        HudRenderCallback.EVENT.register(RalriLioEditorHighlighter::renderOverlay);
    }

    public static OutlineDebugMode getDebugMode() {
        return debugMode;
    }

    /**
     * Cycles OFF → FINAL → MASK → EDGE → OFF through OutlineDebugMode.next.
     */
    public static void cycleDebugMode() {
        debugMode = debugMode.next();
    }

    private static void renderOverlay(class_332 drawContext, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        // Leaving the editor drops any pending outline composite so it is not blended over a
        // non-editor frame.
        if (!(client.field_1755 instanceof RalriLioEditorScreen)) {
            outlineCompositeReady = false;
            return;
        }
        // hideDebug suppresses only the label; outlines and overlays still render.
        if (RalriLioConfig.get().hideDebug) {
            return;
        }
        // Label shows the mode's id and enum name, e.g. "OutlineDebugMode: 1 FINAL".
        String label = "OutlineDebugMode: " + debugMode.id() + " " + debugMode.name();
        drawContext.method_25303(client.field_1772, label, 8, 8, DEBUG_TEXT_COLOR);
    }

    public static void renderDelayedOutlineOverlay() {
        class_310 client = class_310.method_1551();
        // Outside the editor only the outline flag is cleared; the editor overlay flag is left for
        // renderDelayedWorldOverlay.
        if (!(client.field_1755 instanceof RalriLioEditorScreen)) {
            outlineCompositeReady = false;
            return;
        }
        // Outlines are blended first and the editor overlay after, so block and placement geometry
        // lands on top; each step draws only if its ready flag is set.
        compositeDelayedOutline(client);
        compositeDelayedEditorOverlay(client);
    }

    public static void renderDelayedWorldOverlay() {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        // Composites only the editor overlay and, unlike renderDelayedOutlineOverlay, does not
        // require the editor screen.
        compositeDelayedEditorOverlay(client);
    }

    private static void renderHighlight(WorldRenderContext context) {
        // Returning before the flag reset below means the camera tool's preview pass neither
        // redraws highlights nor wipes the ready flags set by the main pass.
        if (RalriLioCameraToolState.isRenderingPreviewPass()) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Both flags are dropped at the start of each world pass and set again only by draws that
        // succeed in this pass, so the delayed composites skip targets this pass did not fill.
        outlineCompositeReady = false;
        editorOverlayReady = false;
        if (!(client.field_1755 instanceof RalriLioEditorScreen)) {
            return;
        }

        // Partial-tick value handed down to the NPC mask draws.
        float tickDelta = client.method_61966().method_60637(true);
        outlineFrames++;
        logOutlineRate();

        OutlineDebugMode mode = debugMode;
        class_638 world = client.field_1687;
        if (world == null) {
            return;
        }
        // Camera position from the game renderer; every pass below applies its negated value
        // before emitting world-space coordinates.
        class_243 cameraPos = context.gameRenderer().method_19418().method_71156();

        class_4587 matrices = context.matrices();
        if (matrices == null) {
            return;
        }
        // Clears the editor overlay target on every editor frame, OFF mode included, so nothing
        // from an earlier frame can be composited.
        beginEditorOverlayFrame(client);
        if (mode == OutlineDebugMode.OFF) {
            return;
        }
        // Placement previews and deactivated-block outlines appear only in FINAL mode and are
        // drawn together inside one editor overlay target scope.
        if (mode == OutlineDebugMode.FINAL) {
            withEditorOverlayTarget(() -> {
                if (!npcPlacementPreviewBlocks.isEmpty()) {
                    float[] placementOutlineColor = selectionPrimaryOutlineColor(0.85f);
                    for (class_2338 previewPos : npcPlacementPreviewBlocks) {
                        drawPlacementBlockFill(matrices, cameraPos, previewPos, placementOutlineColor);
                    }
                }
                if (!npcPlacementPreviewSurfaces.isEmpty()) {
                    float[] placementOutlineColor = selectionPrimaryOutlineColor(0.85f);
                    // One surface gets a full square outline; several get only their outer
                    // boundary, so edges shared by adjacent cells are not drawn.
                    if (npcPlacementPreviewSurfaces.size() == 1) {
                        drawPlacementSurfaceFill(matrices, cameraPos, npcPlacementPreviewSurfaces.get(0),
                                placementOutlineColor);
                    } else {
                        drawPlacementSurfaceFillsWithBoundary(matrices, cameraPos, npcPlacementPreviewSurfaces,
                                placementOutlineColor);
                    }
                }
                if (npcPlacementPreviewRect != null) {
                    drawPlacementRectFill(matrices, cameraPos,
                            npcPlacementPreviewRect[0],
                            npcPlacementPreviewRect[1],
                            npcPlacementPreviewRect[2],
                            npcPlacementPreviewRect[3],
                            npcPlacementPreviewRect[4],
                            selectionPrimaryOutlineColor(0.85f));
                }
                drawDeactivatedBlockOutlines(matrices, cameraPos);
            });
        }

        // Selection supplies NPC ids, frozen block positions and bone ids; the duplicate-face
        // target comes from editor state and is outlined even when nothing is selected.
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        List<UUID> selectedIds = selection.getSelectedNpcIds();
        List<class_2338> frozenPositions = selection.getSelectedFrozenBlockPositions();
        UUID duplicateFaceTargetId = RalriLioEditorState.getDuplicateFaceTargetId();
        boolean hasDuplicateFaceTarget = duplicateFaceTargetId != null;
        if (selectedIds.isEmpty() && frozenPositions.isEmpty() && !hasDuplicateFaceTarget) {
            return;
        }
        UUID primary = selection.getSelectedNpcId();
        RalriLioSelectionManager.SelectionType selectionType = selection.getSelectedType();
        // For whole-NPC selection one empty target id draws the full model; otherwise each
        // selected id is a bone target, and an empty list falls back to one empty id so each NPC
        // still gets a full-model pass.
        List<String> targetIds = selectionType == RalriLioSelectionManager.SelectionType.NPC
                ? List.of("")
                : selection.getSelectedIds();
        if (selectionType != RalriLioSelectionManager.SelectionType.NPC && targetIds.isEmpty()) {
            targetIds = List.of("");
        }
        // Frozen outlines draw only in FINAL mode; when no frozen block is selected the snapshot
        // caches are emptied here instead.
        if (mode == OutlineDebugMode.FINAL && !frozenPositions.isEmpty()) {
            withEditorOverlayTarget(() -> drawFrozenBlockOutlines(context, matrices, cameraPos,
                    frozenPositions, selection.getSelectedFrozenBlockPos()));
        } else if (frozenPositions.isEmpty()) {
            frozenOutlineCache.clear();
            frozenOutlineMissingFrames.clear();
        }
        // Frozen blocks need no mask passes, so the GPU outline path below starts only for
        // selected NPCs or a duplicate-face target.
        if (selectedIds.isEmpty() && !hasDuplicateFaceTarget) {
            return;
        }
        // On an oversize window this returns before any mask work; overlay content drawn above
        // also stays unflagged because withEditorOverlayTarget checks ensureBuffers too.
        if (!ensureBuffers(client)) {
            return;
        }
        ensurePipelines();
        ensureUniformBuffer();
        // Cleared once per frame; every NPC and bone pass below accumulates into it by blending.
        clearFramebuffer(outlineCompositeBuffer);
        // May be null when the accessor mixins are not applied; it is passed to the mask renderer
        // as is.
        class_12075 cameraState = resolveCameraRenderState(client);

        // Debug modes draw every selected NPC into one shared mask, then hand either the raw mask
        // (MASK) or the white edge result (EDGE) to method_68445 with the main target's colour
        // view, skipping the composite and delayed paths.
        if (mode == OutlineDebugMode.MASK || mode == OutlineDebugMode.EDGE) {
            clearFramebuffer(maskBuffer);
            List<String> debugTargetIds = targetIds;
            withMaskTarget(() -> {
                for (String boneTarget : debugTargetIds) {
                    drawMaskForIds(client, world, matrices, cameraPos, tickDelta, cameraState, selectedIds, selectionType, boneTarget);
                }
            });
            if (mode == OutlineDebugMode.MASK) {
                maskBuffer.method_68445(client.method_1522().method_71639());
                logOutlinePass(mode, selectedIds.size());
                return;
            }

            clearFramebuffer(edgeBuffer);
            // EDGE mode colours every edge opaque white.
            runEdgePass(1f, 1f, 1f, 1f);
            edgeBuffer.method_68445(client.method_1522().method_71639());
            logOutlinePass(mode, selectedIds.size());
            return;
        }

        if (!selectedIds.isEmpty()) {
            boolean primaryDrawn = false;
            // For each NPC and bone target: clear the mask, draw only that target, run the edge
            // shader, and blend the result into outlineCompositeBuffer. Separate masks let each
            // target get its own colour and its own outline even when models overlap on screen.
            for (UUID npcId : selectedIds) {
                // NPCs the lookup does not return are skipped without drawing anything.
                RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(world, npcId, cameraPos, 256.0);
                if (npc == null) {
                    continue;
                }
                boolean isNpcPrimary = npcId.equals(primary);
                for (int i = 0; i < targetIds.size(); i++) {
                    String boneTarget = targetIds.get(i);
                    boolean isBonePrimary = i == 0;
                    // Only the first bone target of the primary NPC gets the primary colour, and
                    // primaryDrawn limits that to one pass even if the primary id appears twice.
                    // Example: primary NPC with targets [head, arm] draws head in the primary
                    // colour at 0.85 alpha and arm in the secondary colour at 0.75.
                    boolean isPrimary = isNpcPrimary && isBonePrimary && !primaryDrawn;
                    if (isPrimary) {
                        primaryDrawn = true;
                    }
                    float[] outlineColor = isPrimary
                            ? selectionPrimaryOutlineColor(0.85f)
                            : selectionSecondaryOutlineColor(0.75f);
                    // The mask must be cleared before each draw, or the previous target's
                    // silhouette would be outlined again in this target's colour.
                    clearFramebuffer(maskBuffer);
                    withMaskTarget(() -> drawMaskForNpc(matrices, cameraPos, tickDelta, cameraState, npc, selectionType, boneTarget));

                    clearFramebuffer(edgeBuffer);
                    runEdgePass(outlineColor[0], outlineColor[1], outlineColor[2], outlineColor[3]);
                    // compositeEdges blends edgeBuffer over outlineCompositeBuffer translucently,
                    // so later targets' edges land on top of earlier ones.
                    compositeEdges(outlineCompositeBuffer);
                    outlineCompositeReady = true;
                }
            }
        }

        // Drawn after the selection outlines, so its red edges blend over theirs in the composite.
        if (mode == OutlineDebugMode.FINAL && hasDuplicateFaceTarget) {
            drawDuplicateFaceTargetOutline(world, matrices, cameraPos, tickDelta, cameraState, duplicateFaceTargetId);
        }

        logOutlinePass(mode, selectedIds.size());

        // No frozen blocks selected: drop cached frozen outline snapshots.
        if (frozenPositions.isEmpty()) {
            frozenOutlineCache.clear();
            frozenOutlineMissingFrames.clear();
        }
    }

    private static float[] selectionPrimaryOutlineColor(float alpha) {
        return outlineColor(EditorColors.SELECTION_PRIMARY, alpha);
    }

    private static float[] selectionSecondaryOutlineColor(float alpha) {
        return outlineColor(EditorColors.SELECTION_SECONDARY, alpha);
    }

    /**
     * Unpacks the RGB bytes of an ARGB int into 0..1 floats, ignores the packed alpha byte and
     * clamps the given alpha to 0..1. Example: 0xFFFFDD00 with 0.85 gives {1.0, 0.867, 0.0, 0.85}.
     */
    private static float[] outlineColor(int argb, float alpha) {
        return new float[] {
                ((argb >> 16) & 0xFF) / 255.0f,
                ((argb >> 8) & 0xFF) / 255.0f,
                (argb & 0xFF) / 255.0f,
                Math.max(0.0f, Math.min(1.0f, alpha))
        };
    }

    /**
     * Same colour with alpha scaled, e.g. 0.85 × 0.22 = 0.187 for the faint depth-layer pass.
     */
    private static float[] depthOutlineColor(float[] overlayColor, float alphaScale) {
        return new float[] {
                overlayColor[0],
                overlayColor[1],
                overlayColor[2],
                overlayColor[3] * alphaScale
        };
    }

    /**
     * Same mask, edge and composite sequence as one selection pass, always drawing the whole
     * target model; entities for which method_31481 returns true are skipped.
     */
    private static void drawDuplicateFaceTargetOutline(class_638 world, class_4587 matrices, class_243 cameraPos,
                                                       float tickDelta, class_12075 cameraState,
                                                       UUID targetId) {
        if (world == null || targetId == null) {
            return;
        }
        RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(world, targetId, cameraPos, 256.0);
        if (npc == null || npc.method_31481()) {
            return;
        }
        clearFramebuffer(maskBuffer);
        withMaskTarget(() -> drawMaskForNpc(matrices, cameraPos, tickDelta, cameraState, npc,
                RalriLioSelectionManager.SelectionType.NPC, ""));
        clearFramebuffer(edgeBuffer);
        runEdgePass(
                DUPLICATE_FACE_TARGET_OUTLINE_COLOR[0],
                DUPLICATE_FACE_TARGET_OUTLINE_COLOR[1],
                DUPLICATE_FACE_TARGET_OUTLINE_COLOR[2],
                DUPLICATE_FACE_TARGET_OUTLINE_COLOR[3]);
        compositeEdges(outlineCompositeBuffer);
        outlineCompositeReady = true;
    }

    private static void drawPlacementTopOutline(class_4587 matrices, class_243 cameraPos,
                                                class_2338 pos,
                                                float[] overlayColor) {
        class_4597.class_4598 consumers = getBlockOutlineConsumers();
        if (consumers == null || pos == null) {
            return;
        }
        float[] depthColor = new float[]{
                overlayColor[0],
                overlayColor[1],
                overlayColor[2],
                overlayColor[3] * 0.22f
        };
        drawTopSquareOutlinePass(consumers, matrices, cameraPos, pos,
                NpcStudioGizmoRenderLayer.gizmoDepth(), depthColor);
        drawTopSquareOutlinePass(consumers, matrices, cameraPos, pos,
                NpcStudioGizmoRenderLayer.gizmoOverlay(), overlayColor);
    }

    private static void drawPlacementBlockOutline(class_4587 matrices, class_243 cameraPos,
                                                  class_2338 pos,
                                                  float[] overlayColor) {
        class_4597.class_4598 consumers = getBlockOutlineConsumers();
        if (consumers == null || pos == null) {
            return;
        }
        float[] depthColor = new float[]{
                overlayColor[0],
                overlayColor[1],
                overlayColor[2],
                overlayColor[3] * 0.22f
        };
        drawBlockBoxOutlinePass(consumers, matrices, cameraPos, pos,
                NpcStudioGizmoRenderLayer.gizmoDepth(), depthColor);
        drawBlockBoxOutlinePass(consumers, matrices, cameraPos, pos,
                NpcStudioGizmoRenderLayer.gizmoOverlay(), overlayColor);
    }

    /**
     * The one-entry key set makes every neighbour absent, so all six faces get the translucent
     * fill on the depth layer; then all twelve box edges are drawn on the overlay layer.
     */
    private static void drawPlacementBlockFill(class_4587 matrices, class_243 cameraPos,
                                               class_2338 pos, float[] overlayColor) {
        class_4597.class_4598 consumers = getBlockOutlineConsumers();
        if (consumers == null || pos == null) {
            return;
        }
        List<class_2338> positions = List.of(pos);
        Set<Long> selectedSet = Set.of(pos.method_10063());
        drawBoundaryFaces(consumers, matrices, cameraPos, positions, selectedSet,
                NpcStudioGizmoRenderLayer.gizmoDepth(), placementFillColor(overlayColor, 0.34f));
        drawBlockBoxOutlinePass(consumers, matrices, cameraPos, pos,
                NpcStudioGizmoRenderLayer.gizmoOverlay(), placementOutlineColor(overlayColor));
    }

    private static void drawPlacementSurfaceOutline(class_4587 matrices, class_243 cameraPos,
                                                    class_243 surface, float[] overlayColor) {
        class_4597.class_4598 consumers = getBlockOutlineConsumers();
        if (consumers == null || surface == null) {
            return;
        }
        float[] depthColor = new float[]{
                overlayColor[0],
                overlayColor[1],
                overlayColor[2],
                overlayColor[3] * 0.22f
        };
        drawSurfaceSquareOutlinePass(consumers, matrices, cameraPos, surface,
                NpcStudioGizmoRenderLayer.gizmoDepth(), depthColor);
        drawSurfaceSquareOutlinePass(consumers, matrices, cameraPos, surface,
                NpcStudioGizmoRenderLayer.gizmoOverlay(), overlayColor);
    }

    private static void drawPlacementSurfaceFill(class_4587 matrices, class_243 cameraPos,
                                                 class_243 surface, float[] overlayColor) {
        class_4597.class_4598 consumers = getBlockOutlineConsumers();
        if (consumers == null || surface == null) {
            return;
        }
        drawSurfaceSquareFillPass(consumers, matrices, cameraPos, surface,
                NpcStudioGizmoRenderLayer.gizmoDepth(), placementFillColor(overlayColor, 0.34f));
        drawSurfaceSquareOutlinePass(consumers, matrices, cameraPos, surface,
                NpcStudioGizmoRenderLayer.gizmoOverlay(), placementOutlineColor(overlayColor));
    }

    private static void drawPlacementSurfaceFillsWithBoundary(class_4587 matrices, class_243 cameraPos,
                                                             List<class_243> surfaces, float[] overlayColor) {
        class_4597.class_4598 consumers = getBlockOutlineConsumers();
        if (consumers == null || surfaces == null || surfaces.isEmpty()) {
            return;
        }
        drawSurfaceSquareFillsPass(consumers, matrices, cameraPos, surfaces,
                NpcStudioGizmoRenderLayer.gizmoDepth(), placementFillColor(overlayColor, 0.34f));
        drawSurfaceBoundaryOutlinePass(consumers, matrices, cameraPos, surfaces,
                NpcStudioGizmoRenderLayer.gizmoOverlay(), placementOutlineColor(overlayColor));
    }

    /**
     * The requested fill alpha goes to method_15363 with bounds 0 and the overlay alpha, so the
     * fill is never more opaque than the overlay colour; RGB is kept unchanged.
     */
    private static float[] placementFillColor(float[] overlayColor, float alpha) {
        return new float[]{
                overlayColor[0],
                overlayColor[1],
                overlayColor[2],
                class_3532.method_15363(alpha, 0.0f, overlayColor[3])
        };
    }

    /**
     * Outline alpha is 72% of the overlay alpha, e.g. 0.85 → 0.612.
     */
    private static float[] placementOutlineColor(float[] overlayColor) {
        return new float[]{
                overlayColor[0],
                overlayColor[1],
                overlayColor[2],
                overlayColor[3] * 0.72f
        };
    }

    /**
     * One 1×1 quad per non-null surface on a single consumer, flushed once at the end; quads sit
     * 0.006 above the surface Y, above the 0.003 used by the outline ribbons, so fill and outline
     * do not share a plane.
     */
    private static void drawSurfaceSquareFillsPass(class_4597.class_4598 consumers, class_4587 matrices,
                                                   class_243 cameraPos, List<class_243> surfaces,
                                                   class_1921 layer, float[] color) {
        class_4588 consumer = consumers.method_73477(layer);
        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            for (class_243 surface : surfaces) {
                if (surface == null) {
                    continue;
                }
                double y = surface.field_1351 + 0.006;
                double x0 = surface.field_1352;
                double z0 = surface.field_1350;
                addQuad(matrices, consumer,
                        new class_243(x0, y, z0),
                        new class_243(x0 + 1.0, y, z0),
                        new class_243(x0 + 1.0, y, z0 + 1.0),
                        new class_243(x0, y, z0 + 1.0),
                        color);
            }
        } finally {
            matrices.method_22909();
        }
        consumers.method_22994(layer);
    }

    /**
     * Single-surface form of the fill; the surface's X and Z are the corner of a 1×1 cell
     * extending in +X and +Z.
     */
    private static void drawSurfaceSquareFillPass(class_4597.class_4598 consumers, class_4587 matrices,
                                                  class_243 cameraPos, class_243 surface,
                                                  class_1921 layer, float[] color) {
        class_4588 consumer = consumers.method_73477(layer);
        double y = surface.field_1351 + 0.006;
        double x0 = surface.field_1352;
        double z0 = surface.field_1350;
        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            addQuad(matrices, consumer,
                    new class_243(x0, y, z0),
                    new class_243(x0 + 1.0, y, z0),
                    new class_243(x0 + 1.0, y, z0 + 1.0),
                    new class_243(x0, y, z0 + 1.0),
                    color);
        } finally {
            matrices.method_22909();
        }
        consumers.method_22994(layer);
    }

    private static void drawSurfaceBoundaryOutlinePass(class_4597.class_4598 consumers, class_4587 matrices,
                                                      class_243 cameraPos, List<class_243> surfaces,
                                                      class_1921 layer, float[] color) {
        // Cell keys come from the floored X and Z of each surface, so two surfaces in one cell
        // share a key; Y is not part of the key, so cells at different heights still count as
        // neighbours.
        Set<Long> selected = new HashSet<>(surfaces.size() * 2);
        for (class_243 surface : surfaces) {
            if (surface != null) {
                selected.add(surfaceCellKey(surface));
            }
        }
        class_4588 consumer = consumers.method_73477(layer);
        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            for (class_243 surface : surfaces) {
                if (surface == null) {
                    continue;
                }
                int cellX = class_3532.method_15357(surface.field_1352);
                int cellZ = class_3532.method_15357(surface.field_1350);
                double y = surface.field_1351 + 0.003;
                double x0 = surface.field_1352;
                double z0 = surface.field_1350;
                class_243 nw = new class_243(x0, y, z0);
                class_243 ne = new class_243(x0 + 1.0, y, z0);
                class_243 se = new class_243(x0 + 1.0, y, z0 + 1.0);
                class_243 sw = new class_243(x0, y, z0 + 1.0);
                float thickness = placementEdgeThickness(cameraPos, nw.method_1019(se).method_1021(0.5));
                // A side is drawn only when the neighbouring cell on that side is absent. Example:
                // cells (0,0) and (1,0) share the x=1 line, so the first cell's east side and the
                // second cell's west side are skipped and the pair gets one outer rectangle.
                if (!selected.contains(surfaceCellKey(cellX, cellZ - 1))) {
                    drawRibbon(matrices, consumer, nw, ne, cameraPos, thickness, color);
                }
                if (!selected.contains(surfaceCellKey(cellX + 1, cellZ))) {
                    drawRibbon(matrices, consumer, ne, se, cameraPos, thickness, color);
                }
                if (!selected.contains(surfaceCellKey(cellX, cellZ + 1))) {
                    drawRibbon(matrices, consumer, se, sw, cameraPos, thickness, color);
                }
                if (!selected.contains(surfaceCellKey(cellX - 1, cellZ))) {
                    drawRibbon(matrices, consumer, sw, nw, cameraPos, thickness, color);
                }
            }
        } finally {
            matrices.method_22909();
        }
        consumers.method_22994(layer);
    }

    private static long surfaceCellKey(class_243 surface) {
        return surfaceCellKey(class_3532.method_15357(surface.field_1352), class_3532.method_15357(surface.field_1350));
    }

    /**
     * Puts x in the high 32 bits and z in the low 32 bits; masking z keeps its sign bits from
     * overwriting x. Example: (1, -1) → 0x00000001FFFFFFFF.
     */
    private static long surfaceCellKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static void drawSurfaceSquareOutlinePass(class_4597.class_4598 consumers, class_4587 matrices,
                                                     class_243 cameraPos, class_243 surface,
                                                     class_1921 layer, float[] color) {
        class_4588 consumer = consumers.method_73477(layer);
        double y = surface.field_1351 + 0.003;
        double x0 = surface.field_1352;
        double z0 = surface.field_1350;
        class_243 nw = new class_243(x0, y, z0);
        class_243 ne = new class_243(x0 + 1.0, y, z0);
        class_243 se = new class_243(x0 + 1.0, y, z0 + 1.0);
        class_243 sw = new class_243(x0, y, z0 + 1.0);
        float thickness = placementEdgeThickness(cameraPos, nw.method_1019(se).method_1021(0.5));
        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            drawRibbon(matrices, consumer, nw, ne, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, ne, se, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, se, sw, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, sw, nw, cameraPos, thickness, color);
        } finally {
            matrices.method_22909();
        }
        consumers.method_22994(layer);
    }

    /**
     * The box is grown by 0.003 on every side so ribbons sit just outside the block faces; one
     * thickness computed at the box centre is used for all twelve edges (four bottom, four top,
     * four vertical).
     */
    private static void drawBlockBoxOutlinePass(class_4597.class_4598 consumers, class_4587 matrices,
                                                class_243 cameraPos, class_2338 pos,
                                                class_1921 layer, float[] color) {
        class_4588 consumer = consumers.method_73477(layer);
        double x0 = pos.method_10263() - 0.003;
        double y0 = pos.method_10264() - 0.003;
        double z0 = pos.method_10260() - 0.003;
        double x1 = pos.method_10263() + 1.003;
        double y1 = pos.method_10264() + 1.003;
        double z1 = pos.method_10260() + 1.003;

        class_243 nwb = new class_243(x0, y0, z0);
        class_243 neb = new class_243(x1, y0, z0);
        class_243 seb = new class_243(x1, y0, z1);
        class_243 swb = new class_243(x0, y0, z1);
        class_243 nwt = new class_243(x0, y1, z0);
        class_243 net = new class_243(x1, y1, z0);
        class_243 set = new class_243(x1, y1, z1);
        class_243 swt = new class_243(x0, y1, z1);
        float thickness = placementEdgeThickness(cameraPos,
                new class_243((x0 + x1) * 0.5, (y0 + y1) * 0.5, (z0 + z1) * 0.5));

        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            drawRibbon(matrices, consumer, nwb, neb, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, neb, seb, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, seb, swb, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, swb, nwb, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, nwt, net, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, net, set, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, set, swt, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, swt, nwt, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, nwb, nwt, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, neb, net, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, seb, set, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, swb, swt, cameraPos, thickness, color);
        } finally {
            matrices.method_22909();
        }
        consumers.method_22994(layer);
    }

    private static void drawPlacementRectOutline(class_4587 matrices, class_243 cameraPos,
            double minX, double topY, double minZ, double sizeX, double sizeZ,
            float[] overlayColor) {
        class_4597.class_4598 consumers = getBlockOutlineConsumers();
        if (consumers == null) return;
        float[] depthColor = new float[]{
                overlayColor[0], overlayColor[1], overlayColor[2], overlayColor[3] * 0.22f
        };
        drawRectOutlinePass(consumers, matrices, cameraPos, minX, topY, minZ, sizeX, sizeZ,
                NpcStudioGizmoRenderLayer.gizmoDepth(), depthColor);
        drawRectOutlinePass(consumers, matrices, cameraPos, minX, topY, minZ, sizeX, sizeZ,
                NpcStudioGizmoRenderLayer.gizmoOverlay(), overlayColor);
    }

    private static void drawPlacementRectFill(class_4587 matrices, class_243 cameraPos,
            double minX, double topY, double minZ, double sizeX, double sizeZ,
            float[] overlayColor) {
        class_4597.class_4598 consumers = getBlockOutlineConsumers();
        if (consumers == null) return;
        drawRectFillPass(consumers, matrices, cameraPos, minX, topY, minZ, sizeX, sizeZ,
                NpcStudioGizmoRenderLayer.gizmoDepth(), placementFillColor(overlayColor, 0.30f));
        drawRectOutlinePass(consumers, matrices, cameraPos, minX, topY, minZ, sizeX, sizeZ,
                NpcStudioGizmoRenderLayer.gizmoOverlay(), placementOutlineColor(overlayColor));
    }

    /**
     * Single quad of sizeX × sizeZ starting at (minX, minZ), lifted 0.006 above topY.
     */
    private static void drawRectFillPass(class_4597.class_4598 consumers, class_4587 matrices,
            class_243 cameraPos, double minX, double topY, double minZ, double sizeX, double sizeZ,
            class_1921 layer, float[] color) {
        class_4588 consumer = consumers.method_73477(layer);
        double y = topY + 0.006;
        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            addQuad(matrices, consumer,
                    new class_243(minX, y, minZ),
                    new class_243(minX + sizeX, y, minZ),
                    new class_243(minX + sizeX, y, minZ + sizeZ),
                    new class_243(minX, y, minZ + sizeZ),
                    color);
        } finally {
            matrices.method_22909();
        }
        consumers.method_22994(layer);
    }

    /**
     * Four ribbons around the rectangle at topY + 0.003, all with the thickness computed at its
     * centre.
     */
    private static void drawRectOutlinePass(class_4597.class_4598 consumers, class_4587 matrices,
            class_243 cameraPos, double minX, double topY, double minZ, double sizeX, double sizeZ,
            class_1921 layer, float[] color) {
        class_4588 consumer = consumers.method_73477(layer);
        double y = topY + 0.003;
        class_243 nw = new class_243(minX, y, minZ);
        class_243 ne = new class_243(minX + sizeX, y, minZ);
        class_243 se = new class_243(minX + sizeX, y, minZ + sizeZ);
        class_243 sw = new class_243(minX, y, minZ + sizeZ);
        float thickness = placementEdgeThickness(cameraPos, nw.method_1019(se).method_1021(0.5));
        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            drawRibbon(matrices, consumer, nw, ne, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, ne, se, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, se, sw, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, sw, nw, cameraPos, thickness, color);
        } finally {
            matrices.method_22909();
        }
        consumers.method_22994(layer);
    }

    private static void drawTopSquareOutlinePass(class_4597.class_4598 consumers, class_4587 matrices,
                                                 class_243 cameraPos, class_2338 pos,
                                                 class_1921 layer, float[] color) {
        class_4588 consumer = consumers.method_73477(layer);
        double y = pos.method_10264() + 1.003;
        class_243 nw = new class_243(pos.method_10263(), y, pos.method_10260());
        class_243 ne = new class_243(pos.method_10263() + 1.0, y, pos.method_10260());
        class_243 se = new class_243(pos.method_10263() + 1.0, y, pos.method_10260() + 1.0);
        class_243 sw = new class_243(pos.method_10263(), y, pos.method_10260() + 1.0);
        float thickness = placementEdgeThickness(cameraPos, nw.method_1019(se).method_1021(0.5));
        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            drawRibbon(matrices, consumer, nw, ne, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, ne, se, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, se, sw, cameraPos, thickness, color);
            drawRibbon(matrices, consumer, sw, nw, cameraPos, thickness, color);
        } finally {
            matrices.method_22909();
        }
        consumers.method_22994(layer);
    }

    /**
     * Placement edges are 1.35× the silhouette width, passed to method_15363 with bounds 0.009 and
     * 0.045. Example: 0.0259 at distance 10 becomes about 0.035.
     */
    private static float placementEdgeThickness(class_243 cameraPos, class_243 midpoint) {
        return class_3532.method_15363(edgeThickness(cameraPos, midpoint) * 1.35f, 0.009f, 0.045f);
    }

    /**
     * Deactivated blocks get a red translucent fill on exposed faces plus the same
     * faint-then-strong two-layer silhouette used for frozen blocks; nothing is drawn when the set
     * is empty.
     */
    private static void drawDeactivatedBlockOutlines(class_4587 matrices, class_243 cameraPos) {
        Set<class_2338> deactivated = RalriLioDeactivatorState.getDeactivatedBlocks();
        if (deactivated.isEmpty()) return;
        class_4597.class_4598 consumers = getBlockOutlineConsumers();
        if (consumers == null) return;

        // The set is copied into a list for iteration, and long keys are built for the neighbour
        // lookups in the face and edge passes.
        List<class_2338> positions = new ArrayList<>(deactivated);
        Set<Long> positionSet = new HashSet<>(positions.size() * 2);
        for (class_2338 p : positions) positionSet.add(p.method_10063());

        List<int[]> edges = computeSilhouetteEdges(positions, positionSet);
        if (edges.isEmpty()) return;

        // Two-pass outline: a faint see-through pass painted across every silhouette edge,
        // then a stronger pass for the same edges so the visible front draws brighter.
        float alpha = 0.85f;
        float[] overlayColor = new float[]{ 0.95f, 0.18f, 0.18f, alpha };
        float[] depthColor = new float[]{ overlayColor[0], overlayColor[1], overlayColor[2], alpha * 0.22f };
        float[] fillColor = new float[]{ 0.95f, 0.18f, 0.18f, 0.22f };

        // Translucent fill on every exposed face — drawn first so the outline ribbons paint over it.
        drawBoundaryFaces(consumers, matrices, cameraPos, positions, positionSet,
                NpcStudioGizmoRenderLayer.gizmoDepth(), fillColor);

        drawSilhouettePass(consumers, matrices, cameraPos, edges, positionSet,
                NpcStudioGizmoRenderLayer.gizmoDepth(), depthColor);
        drawSilhouettePass(consumers, matrices, cameraPos, edges, positionSet,
                NpcStudioGizmoRenderLayer.gizmoOverlay(), overlayColor);
    }

    /**
     * Emits a quad only for faces whose neighbour cell is absent, so faces between two cells in
     * the set are never filled and a fully enclosed cell emits nothing. Neighbour keys from
     * method_10064 are looked up against the keys in selectedSet.
     */
    private static void drawBoundaryFaces(class_4597.class_4598 consumers, class_4587 matrices,
                                          class_243 cameraPos, List<class_2338> positions, Set<Long> selectedSet,
                                          class_1921 layer, float[] color) {
        class_4588 consumer = consumers.method_73477(layer);
        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            for (class_2338 pos : positions) {
                int x = pos.method_10263();
                int y = pos.method_10264();
                int z = pos.method_10260();
                // 6 face neighbours; emit a quad iff the neighbour offset isn't in selectedSet.
                if (!selectedSet.contains(class_2338.method_10064(x - 1, y, z))) {
                    addQuad(matrices, consumer,
                            new class_243(x, y,     z),
                            new class_243(x, y + 1, z),
                            new class_243(x, y + 1, z + 1),
                            new class_243(x, y,     z + 1),
                            color);
                }
                if (!selectedSet.contains(class_2338.method_10064(x + 1, y, z))) {
                    addQuad(matrices, consumer,
                            new class_243(x + 1, y, z + 1),
                            new class_243(x + 1, y + 1, z + 1),
                            new class_243(x + 1, y + 1, z),
                            new class_243(x + 1, y, z),
                            color);
                }
                if (!selectedSet.contains(class_2338.method_10064(x, y - 1, z))) {
                    addQuad(matrices, consumer,
                            new class_243(x,     y, z + 1),
                            new class_243(x + 1, y, z + 1),
                            new class_243(x + 1, y, z),
                            new class_243(x,     y, z),
                            color);
                }
                if (!selectedSet.contains(class_2338.method_10064(x, y + 1, z))) {
                    addQuad(matrices, consumer,
                            new class_243(x,     y + 1, z),
                            new class_243(x + 1, y + 1, z),
                            new class_243(x + 1, y + 1, z + 1),
                            new class_243(x,     y + 1, z + 1),
                            color);
                }
                if (!selectedSet.contains(class_2338.method_10064(x, y, z - 1))) {
                    addQuad(matrices, consumer,
                            new class_243(x,     y,     z),
                            new class_243(x + 1, y,     z),
                            new class_243(x + 1, y + 1, z),
                            new class_243(x,     y + 1, z),
                            color);
                }
                if (!selectedSet.contains(class_2338.method_10064(x, y, z + 1))) {
                    addQuad(matrices, consumer,
                            new class_243(x + 1, y,     z + 1),
                            new class_243(x,     y,     z + 1),
                            new class_243(x,     y + 1, z + 1),
                            new class_243(x + 1, y + 1, z + 1),
                            color);
                }
            }
        } finally {
            matrices.method_22909();
        }
        consumers.method_22994(layer);
    }

    /**
     * Both passes share one edge list and key set, so the faint and strong layers trace the same
     * geometry; drawing goes to whatever target the caller has set.
     */
    private static void drawFrozenBlockOutlines(WorldRenderContext context, class_4587 matrices,
                                                class_243 cameraPos, List<class_2338> frozenPositions,
                                                class_2338 primaryBlock) {
        class_4597.class_4598 consumers = getBlockOutlineConsumers();
        if (consumers == null || frozenPositions.isEmpty()) {
            return;
        }
        List<class_2338> outlinePositions = expandFrozenOutlinePositions(frozenPositions);

        // Outline traces the silhouette of every selected frozen-block cell together, so
        // neighbouring pillars read as one blob with edges drawn only around the outside.
        Set<Long> selectedSet = new HashSet<>(outlinePositions.size() * 2);
        for (class_2338 p : outlinePositions) selectedSet.add(p.method_10063());

        List<int[]> edges = computeSilhouetteEdges(outlinePositions, selectedSet);
        if (edges.isEmpty()) return;

        float[] overlayColor = outlineColor(0xFFFFDD00, 0.85f);
        float[] depthColor = depthOutlineColor(overlayColor, 0.22f);

        // Each edge paints twice: a faint depth pass and a full overlay pass.
        drawSilhouettePass(consumers, matrices, cameraPos, edges, selectedSet,
                NpcStudioGizmoRenderLayer.gizmoDepth(), depthColor);
        drawSilhouettePass(consumers, matrices, cameraPos, edges, selectedSet,
                NpcStudioGizmoRenderLayer.gizmoOverlay(), overlayColor);
    }

    /**
     * Expands selected logical frozen-block positions into the actual cells occupied by
     * their previews. Without this, the outline traces only the top block cell while the
     * model/hitboxes occupy the whole tall preview region.
     */
    private static List<class_2338> expandFrozenOutlinePositions(List<class_2338> frozenPositions) {
        class_310 client = class_310.method_1551();
        class_638 world = client != null ? client.field_1687 : null;
        Set<class_2338> cells = new LinkedHashSet<>();

        for (class_2338 pos : frozenPositions) {
            if (pos == null) continue;
            // Height comes from the client preview entry first, then from the block entity when
            // its preview is enabled, else 1; values below 1 are raised to 1 so the base cell is
            // always included.
            int height = 1;
            FrozenBlockPreviewClientState.Entry previewEntry = FrozenBlockPreviewClientState.get(pos);
            if (previewEntry != null) {
                height = previewEntry.height();
            } else if (world != null
                    && world.method_8321(pos) instanceof FrozenNpcBlockEntity be
                    && be.isPreviewEnabled()) {
                height = be.getPreviewHeight();
            }
            height = Math.max(1, height);
            // Adds cells at offsets 0..height-1 via method_10086; the LinkedHashSet drops cells
            // shared by overlapping columns while keeping first-seen order.
            for (int i = 0; i < height; i++) {
                cells.add(pos.method_10086(i));
            }
        }

        return new ArrayList<>(cells);
    }

    private static void drawSilhouettePass(class_4597.class_4598 consumers, class_4587 matrices,
                                           class_243 cameraPos, List<int[]> edges, Set<Long> selectedSet,
                                           class_1921 layer, float[] color) {
        // One consumer and one camera offset serve every edge, and the layer is flushed once after
        // the loop.
        class_4588 consumer = consumers.method_73477(layer);
        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            for (int[] edge : edges) {
                drawSilhouetteEdge(consumer, matrices, cameraPos, edge, selectedSet, color);
            }
        } finally {
            matrices.method_22909();
        }
        consumers.method_22994(layer);
    }

    // Generic, dedup'd silhouette-edge enumerator. Reusable for any set of cube cells.
    // Edge encoding: [axis, cx, cy, cz] where (cx, cy, cz) is the edge's start corner and axis:
    //   0 = X-axis edge, 1 = Y-axis edge, 2 = Z-axis edge; each edge spans one block along its axis.
    // An edge is a silhouette iff exactly 1 or 3 of the 4 cubes sharing it are selected
    // (3-of-4 catches concave-corner cases).
    private static List<int[]> computeSilhouetteEdges(List<class_2338> positions, Set<Long> selectedSet) {
        // One dedup set per axis, keyed by the edge's start corner, because neighbouring cubes
        // visit the same edge. Example: a single cube yields 12 edges; two cubes side by side
        // along X yield 16, because the four edges on their shared face each have 2 of 4 cubes
        // selected and are dropped.
        Set<Long> emittedX = new HashSet<>();
        Set<Long> emittedY = new HashSet<>();
        Set<Long> emittedZ = new HashSet<>();
        List<int[]> outEdges = new ArrayList<>();

        for (class_2338 pos : positions) {
            int x = pos.method_10263();
            int y = pos.method_10264();
            int z = pos.method_10260();

            for (int dy = 0; dy <= 1; dy++) {
                for (int dz = 0; dz <= 1; dz++) {
                    int cy = y + dy;
                    int cz = z + dz;
                    if (isXEdgeSilhouette(x, cy, cz, selectedSet) && emittedX.add(class_2338.method_10064(x, cy, cz))) {
                        outEdges.add(new int[]{0, x, cy, cz});
                    }
                }
            }
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    int cx = x + dx;
                    int cz = z + dz;
                    if (isYEdgeSilhouette(cx, y, cz, selectedSet) && emittedY.add(class_2338.method_10064(cx, y, cz))) {
                        outEdges.add(new int[]{1, cx, y, cz});
                    }
                }
            }
            for (int dx = 0; dx <= 1; dx++) {
                for (int dy = 0; dy <= 1; dy++) {
                    int cx = x + dx;
                    int cy = y + dy;
                    if (isZEdgeSilhouette(cx, cy, z, selectedSet) && emittedZ.add(class_2338.method_10064(cx, cy, z))) {
                        outEdges.add(new int[]{2, cx, cy, z});
                    }
                }
            }
        }
        return outEdges;
    }

    /**
     * Counts the four cubes around the X edge starting at (cx, cy, cz), at y in {cy-1, cy} and z
     * in {cz-1, cz}. A count of 0 or 4 means no surface there, and 2 means either a flat face or
     * two cubes meeting only along this edge; neither is drawn.
     */
    private static boolean isXEdgeSilhouette(int cx, int cy, int cz, Set<Long> selectedSet) {
        int count = 0;
        if (selectedSet.contains(class_2338.method_10064(cx,     cy - 1, cz - 1))) count++;
        if (selectedSet.contains(class_2338.method_10064(cx,     cy,     cz - 1))) count++;
        if (selectedSet.contains(class_2338.method_10064(cx,     cy - 1, cz))) count++;
        if (selectedSet.contains(class_2338.method_10064(cx,     cy,     cz))) count++;
        return count == 1 || count == 3;
    }

    /**
     * Same rule for a Y edge: the four cubes at x in {cx-1, cx} and z in {cz-1, cz} on layer cy.
     */
    private static boolean isYEdgeSilhouette(int cx, int cy, int cz, Set<Long> selectedSet) {
        int count = 0;
        if (selectedSet.contains(class_2338.method_10064(cx - 1, cy, cz - 1))) count++;
        if (selectedSet.contains(class_2338.method_10064(cx,     cy, cz - 1))) count++;
        if (selectedSet.contains(class_2338.method_10064(cx - 1, cy, cz))) count++;
        if (selectedSet.contains(class_2338.method_10064(cx,     cy, cz))) count++;
        return count == 1 || count == 3;
    }

    /**
     * Same rule for a Z edge: the four cubes at x in {cx-1, cx} and y in {cy-1, cy} in slice cz.
     */
    private static boolean isZEdgeSilhouette(int cx, int cy, int cz, Set<Long> selectedSet) {
        int count = 0;
        if (selectedSet.contains(class_2338.method_10064(cx - 1, cy - 1, cz))) count++;
        if (selectedSet.contains(class_2338.method_10064(cx,     cy - 1, cz))) count++;
        if (selectedSet.contains(class_2338.method_10064(cx - 1, cy,     cz))) count++;
        if (selectedSet.contains(class_2338.method_10064(cx,     cy,     cz))) count++;
        return count == 1 || count == 3;
    }

    /**
     * Renders a single silhouette edge {axis, cx, cy, cz} as a one-block ribbon along its axis,
     * nudged by EPS away from the selected cubes sharing it so it doesn't z-fight with the
     * adjacent faces.
     */
    private static void drawSilhouetteEdge(class_4588 consumer, class_4587 matrices,
                                           class_243 cameraPos, int[] edge, Set<Long> selectedSet,
                                           float[] color) {
        int axis = edge[0];
        int cx = edge[1];
        int cy = edge[2];
        int cz = edge[3];

        final double EPS = 0.003;
        double ox = 0.0;
        double oy = 0.0;
        double oz = 0.0;

        // Each of the four cubes around the edge adds the unit step from the edge toward that
        // cube, negated when the cube is selected, so the sum points away from the selection.
        // Example: X edge at (0,1,1) with only cube (0,0,0) selected sums to dy=2, dz=2, giving an
        // offset of about 0.0021 in +Y and +Z. With three selected, the sum points toward the one
        // empty cube.
        if (axis == 0) {
            double dy = 0.0;
            double dz = 0.0;
            for (int sy = 0; sy <= 1; sy++) {
                for (int sz = 0; sz <= 1; sz++) {
                    boolean sel = selectedSet.contains(class_2338.method_10064(cx, cy - 1 + sy, cz - 1 + sz));
                    double s = sel ? -1.0 : 1.0;
                    dy += s * (sy == 0 ? -1.0 : 1.0);
                    dz += s * (sz == 0 ? -1.0 : 1.0);
                }
            }
            // For 1-of-4 and 3-of-4 edges the sum has length 2√2, so the guard only leaves the
            // offset at zero for inputs the enumerator never produces.
            double len = Math.sqrt(dy * dy + dz * dz);
            if (len > 1e-6) {
                oy = (dy / len) * EPS;
                oz = (dz / len) * EPS;
            }
        } else if (axis == 1) {
            double dx = 0.0;
            double dz = 0.0;
            for (int sx = 0; sx <= 1; sx++) {
                for (int sz = 0; sz <= 1; sz++) {
                    boolean sel = selectedSet.contains(class_2338.method_10064(cx - 1 + sx, cy, cz - 1 + sz));
                    double s = sel ? -1.0 : 1.0;
                    dx += s * (sx == 0 ? -1.0 : 1.0);
                    dz += s * (sz == 0 ? -1.0 : 1.0);
                }
            }
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 1e-6) {
                ox = (dx / len) * EPS;
                oz = (dz / len) * EPS;
            }
        } else {
            double dx = 0.0;
            double dy = 0.0;
            for (int sx = 0; sx <= 1; sx++) {
                for (int sy = 0; sy <= 1; sy++) {
                    boolean sel = selectedSet.contains(class_2338.method_10064(cx - 1 + sx, cy - 1 + sy, cz));
                    double s = sel ? -1.0 : 1.0;
                    dx += s * (sx == 0 ? -1.0 : 1.0);
                    dy += s * (sy == 0 ? -1.0 : 1.0);
                }
            }
            double len = Math.sqrt(dx * dx + dy * dy);
            if (len > 1e-6) {
                ox = (dx / len) * EPS;
                oy = (dy / len) * EPS;
            }
        }

        double sx = cx + ox;
        double sy = cy + oy;
        double sz = cz + oz;
        // The end point is one block further along the edge axis; both ends carry the same offset.
        double exX = sx + (axis == 0 ? 1.0 : 0.0);
        double exY = sy + (axis == 1 ? 1.0 : 0.0);
        double exZ = sz + (axis == 2 ? 1.0 : 0.0);

        class_243 start = new class_243(sx, sy, sz);
        class_243 end = new class_243(exX, exY, exZ);
        class_243 midpoint = start.method_1019(end).method_1021(0.5);
        float thickness = edgeThickness(cameraPos, midpoint);
        drawRibbon(matrices, consumer, start, end, cameraPos, thickness, color);
    }

    /**
     * Sizes a ribbon to cover about 2 × OUTLINE_THICKNESS_PX screen pixels at the midpoint's
     * distance: the world height the view spans there, divided by the pixel height. Example: 1080
     * px, 70°, distance 10 gives 2·10·tan 35° / 1080 ≈ 0.01297 per pixel, ×2 ≈ 0.0259. The result
     * is passed to method_15363 with bounds 0.006 and 0.045. 1080 and 70 apply when the window or
     * option is unavailable.
     */
    private static float edgeThickness(class_243 cameraPos, class_243 midpoint) {
        class_310 client = class_310.method_1551();
        int screenHeight = client != null && client.method_22683() != null
                ? Math.max(1, client.method_22683().method_4506())
                : 1080;
        double fovDegrees = 70.0;
        if (client != null && client.field_1690 != null && client.field_1690.method_41808() != null) {
            fovDegrees = client.field_1690.method_41808().method_41753();
        }
        double distance = Math.max(0.01, cameraPos.method_1022(midpoint));
        double worldPerPixel = (2.0 * distance * Math.tan(Math.toRadians(fovDegrees) * 0.5)) / screenHeight;
        return class_3532.method_15363((float) (worldPerPixel * OUTLINE_THICKNESS_PX * 2.0), 0.006f, 0.045f);
    }

    /**
     * side is built from direction and the unit vector to the camera; when that comes out near
     * zero, as for an edge pointing at the camera, the Y axis and then the X axis are tried. The
     * quad's corners are start and end pushed both ways by side scaled to half the thickness.
     */
    private static void drawRibbon(class_4587 matrices, class_4588 consumer, class_243 start, class_243 end,
                                   class_243 cameraPos, float thickness, float[] color) {
        class_243 direction = end.method_1020(start);
        // Zero-length edges emit nothing.
        if (direction.method_1027() < 1.0e-8) {
            return;
        }
        class_243 midpoint = start.method_1019(end).method_1021(0.5);
        class_243 toCamera = cameraPos.method_1020(midpoint);
        // When the camera sits on the midpoint, a fixed +Z direction is used so side can still be
        // built.
        if (toCamera.method_1027() < 1.0e-8) {
            toCamera = new class_243(0.0, 0.0, 1.0);
        }
        class_243 side = direction.method_1036(toCamera.method_1029());
        if (side.method_1027() < 1.0e-8) {
            side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        }
        if (side.method_1027() < 1.0e-8) {
            side = direction.method_1036(new class_243(1.0, 0.0, 0.0));
        }
        side = side.method_1029().method_1021(thickness * 0.5);

        addQuad(matrices, consumer,
                start.method_1019(side), start.method_1020(side), end.method_1020(side), end.method_1019(side),
                color);
    }

    /**
     * Every corner uses the current top matrix of matrices, so callers must already have applied
     * their camera offset.
     */
    private static void addQuad(class_4587 matrices, class_4588 consumer, class_243 v1, class_243 v2, class_243 v3, class_243 v4, float[] color) {
        Matrix4f positionMatrix = matrices.method_23760().method_23761();
        float r = color[0];
        float g = color[1];
        float b = color[2];
        float a = color[3];
        vertex(consumer, positionMatrix, v1, r, g, b, a);
        vertex(consumer, positionMatrix, v2, r, g, b, a);
        vertex(consumer, positionMatrix, v3, r, g, b, a);
        vertex(consumer, positionMatrix, v4, r, g, b, a);
    }

    private static void vertex(class_4588 consumer, Matrix4f positionMatrix, class_243 pos, float r, float g, float b, float a) {
        consumer.method_22918(positionMatrix, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350)
                .method_22915(r, g, b, a);
    }

    private static void logOutlinePass(OutlineDebugMode mode, int selectedCount) {
        if (edgePipeline == null || maskBuffer == null || edgeBuffer == null) {
            return;
        }
    }

    /**
     * Returns false without allocating when either side exceeds MAX_FRAMEBUFFER_DIMENSION,
     * dropping both ready flags. Otherwise it creates any missing target and resizes existing ones
     * whose stored size differs. Sizes are at least 1×1. Example: a 20000×1080 window returns
     * false and logs once.
     */
    private static boolean ensureBuffers(class_310 client) {
        int width = Math.max(1, client.method_22683().method_4489());
        int height = Math.max(1, client.method_22683().method_4506());
        if (width > MAX_FRAMEBUFFER_DIMENSION || height > MAX_FRAMEBUFFER_DIMENSION) {
            outlineCompositeReady = false;
            editorOverlayReady = false;
            logUnsupportedFramebufferSize(width, height);
            return false;
        }
        // A supported size re-arms the warning, so a later oversize window logs again.
        lastUnsupportedFramebufferWidth = -1;
        lastUnsupportedFramebufferHeight = -1;
        if (maskBuffer == null) {
            // Mask and overlay targets pass true as the last constructor argument and are the two
            // used with a depth override in withMaskTarget and withEditorOverlayTarget; edge and
            // composite targets pass false.
            maskBuffer = new class_6367("ralrilio_outline_mask", width, height, true);
        } else if (maskBuffer.field_1482 != width || maskBuffer.field_1481 != height) {
            maskBuffer.method_1234(width, height);
        }
        if (edgeBuffer == null) {
            edgeBuffer = new class_6367("ralrilio_outline_edge", width, height, false);
        } else if (edgeBuffer.field_1482 != width || edgeBuffer.field_1481 != height) {
            edgeBuffer.method_1234(width, height);
        }
        if (outlineCompositeBuffer == null) {
            outlineCompositeBuffer = new class_6367("ralrilio_outline_composite", width, height, false);
        } else if (outlineCompositeBuffer.field_1482 != width || outlineCompositeBuffer.field_1481 != height) {
            outlineCompositeBuffer.method_1234(width, height);
        }
        if (editorOverlayBuffer == null) {
            editorOverlayBuffer = new class_6367("ralrilio_editor_overlay", width, height, true);
        } else if (editorOverlayBuffer.field_1482 != width || editorOverlayBuffer.field_1481 != height) {
            editorOverlayBuffer.method_1234(width, height);
        }
        return true;
    }

    private static void logUnsupportedFramebufferSize(int width, int height) {
        if (width == lastUnsupportedFramebufferWidth && height == lastUnsupportedFramebufferHeight) {
            return;
        }
        lastUnsupportedFramebufferWidth = width;
        lastUnsupportedFramebufferHeight = height;
        RalriLioMod.LOGGER.warn(
                "Skipping NPC Studio editor overlays for {}x{} framebuffer; Minecraft supports at most {}x{}",
                width, height, MAX_FRAMEBUFFER_DIMENSION, MAX_FRAMEBUFFER_DIMENSION);
    }

    /**
     * Both pipelines use the screenquad vertex shader with a three-vertex draw and no depth test
     * or depth write. The edge pipeline has no blend, so it overwrites edgeBuffer; the composite
     * pipeline blends its source over the target with translucent blending.
     */
    private static void ensurePipelines() {
        if (edgePipeline == null) {
            edgePipeline = RenderPipeline.builder()
                    .withLocation(class_2960.method_60655("ralrilio", "outline_edge"))
                    .withVertexShader(class_2960.method_60655("minecraft", "core/screenquad"))
                    .withFragmentShader(class_2960.method_60655("ralrilio", "core/ralrilio_outline_edge"))
                    .withSampler("MaskSampler")
                    .withUniform("RalriLioOutlineUniforms", class_10789.field_60031)
                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                    .withCull(false)
                    .withColorWrite(true, true)
                    .withDepthWrite(false)
                    .withoutBlend()
                    .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27379)
                    .build();
        }
        if (compositePipeline == null) {
            compositePipeline = RenderPipeline.builder()
                    .withLocation(class_2960.method_60655("ralrilio", "outline_composite"))
                    .withVertexShader(class_2960.method_60655("minecraft", "core/screenquad"))
                    .withFragmentShader(class_2960.method_60655("minecraft", "core/blit_screen"))
                    .withSampler("InSampler")
                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                    .withCull(false)
                    .withColorWrite(true, true)
                    .withDepthWrite(false)
                    .withBlend(BlendFunction.TRANSLUCENT)
                    .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27379)
                    .build();
        }
    }

    /**
     * Layout must match updateUniforms and the RalriLioOutlineUniforms block: vec2 texel size,
     * float thickness, float padding, vec4 colour. Under std140 rules that is offsets 0, 8, 12 and
     * 16, 32 bytes in all. The size is computed once and the buffer created once with it.
     */
    private static void ensureUniformBuffer() {
        if (outlineUniformSize == 0) {
            Std140SizeCalculator calc = new Std140SizeCalculator();
            calc.putVec2();
            calc.putFloat();
            calc.putFloat();
            calc.putVec4();
            outlineUniformSize = calc.get();
        }
        if (outlineUniformBuffer == null) {
            outlineUniformBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "ralrilio_outline_uniforms",
                    136,
                    outlineUniformSize);
        }
    }

    /**
     * Allocator and consumers are created on first use and reused every frame afterwards.
     */
    private static class_4597.class_4598 getMaskConsumers() {
        if (maskConsumers == null) {
            maskBufferAllocator = new class_9799(786432);
            maskConsumers = class_4597.method_22991(maskBufferAllocator);
        }
        return maskConsumers;
    }

    private static class_4597.class_4598 getBlockOutlineConsumers() {
        if (blockOutlineConsumers == null) {
            blockOutlineBufferAllocator = new class_9799(16 * 1024 * 1024);
            blockOutlineConsumers = class_4597.method_22991(blockOutlineBufferAllocator);
        }
        return blockOutlineConsumers;
    }

    /**
     * Hands out the same consumers the block and placement passes use, so outside drawing shares
     * their vertex storage.
     */
    public static class_4597.class_4598 getEditorOverlayConsumers() {
        return getBlockOutlineConsumers();
    }

    /**
     * Texel size is the reciprocal of the mask size, e.g. 1/1920 ≈ 0.000521 horizontally; Math.max
     * guards a zero size. Requires maskBuffer from ensureBuffers. Writes follow
     * ensureUniformBuffer's layout, with 0.0 in the padding float, and data.flip() limits the
     * upload to the bytes written.
     */
    private static void updateUniforms(float r, float g, float b, float a) {
        float texelX = 1.0f / Math.max(1, maskBuffer.field_1482);
        float texelY = 1.0f / Math.max(1, maskBuffer.field_1481);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = stack.malloc(outlineUniformSize);
            Std140Builder builder = Std140Builder.intoBuffer(data);
            builder.putVec2(texelX, texelY);
            builder.putFloat(OUTLINE_THICKNESS_PX);
            builder.putFloat(0.0f);
            builder.putVec4(r, g, b, a);
            data.flip();
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            encoder.writeToBuffer(outlineUniformBuffer.slice(), data);
        }
    }

    /**
     * Requires a drawn maskBuffer, a cleared edgeBuffer, and the pipelines and uniform buffer from
     * ensurePipelines and ensureUniformBuffer. The colour is uploaded first, then the mask is
     * sampled with NEAREST filtering so mask texels are not interpolated, and three vertices are
     * drawn into edgeBuffer.
     */
    private static void runEdgePass(float r, float g, float b, float a) {
        updateUniforms(r, g, b, a);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        RenderPass pass = encoder.createRenderPass(() -> "NPC studio Outline Edge",
                edgeBuffer.method_71639(),
                OptionalInt.empty());
        pass.setPipeline(edgePipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.bindTexture("MaskSampler", maskBuffer.method_71639(),
                RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
        // Binds the slice updateUniforms has just written, under the name declared in
        // ensurePipelines.
        pass.setUniform("RalriLioOutlineUniforms", outlineUniformBuffer.slice());
        pass.draw(0, 3);
        pass.close();
    }

    private static void compositeEdges(class_276 target) {
        compositeFramebuffer(edgeBuffer, target, "NPC studio Outline Composite");
    }

    /**
     * Blends the accumulated outlines onto client.method_1522() once, then clears the flag so
     * later calls in the same frame do nothing.
     */
    private static void compositeDelayedOutline(class_310 client) {
        if (!outlineCompositeReady || client == null || outlineCompositeBuffer == null) {
            return;
        }
        compositeFramebuffer(outlineCompositeBuffer, client.method_1522(),
                "NPC studio Delayed Outline Composite");
        outlineCompositeReady = false;
    }

    /**
     * Clears editorOverlayBuffer and marks it empty. When ensureBuffers refuses the size, it drops
     * the ready flags itself, so the uncleared target is not composited.
     */
    public static void beginEditorOverlayFrame(class_310 client) {
        if (client == null) {
            editorOverlayReady = false;
            return;
        }
        if (!ensureBuffers(client)) {
            return;
        }
        ensurePipelines();
        clearFramebuffer(editorOverlayBuffer);
        editorOverlayReady = false;
    }

    /**
     * Points RenderSystem's output colour and depth overrides at editorOverlayBuffer while action
     * runs and restores the previous overrides in finally, so an exception does not leave later
     * rendering redirected. editorOverlayReady becomes true only if action returns normally.
     */
    public static void withEditorOverlayTarget(Runnable action) {
        if (action == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        if (!ensureBuffers(client)) {
            return;
        }
        ensurePipelines();
        GpuTextureView previousColorOverride = RenderSystem.outputColorTextureOverride;
        GpuTextureView previousDepthOverride = RenderSystem.outputDepthTextureOverride;
        RenderSystem.outputColorTextureOverride = editorOverlayBuffer.method_71639();
        RenderSystem.outputDepthTextureOverride = editorOverlayBuffer.method_71640();
        try {
            action.run();
            editorOverlayReady = true;
        } finally {
            RenderSystem.outputColorTextureOverride = previousColorOverride;
            RenderSystem.outputDepthTextureOverride = previousDepthOverride;
        }
    }

    /**
     * Composites the overlay target once per ready flag and clears the flag afterwards.
     */
    private static void compositeDelayedEditorOverlay(class_310 client) {
        if (!editorOverlayReady || client == null || editorOverlayBuffer == null) {
            return;
        }
        ensurePipelines();
        compositeFramebuffer(editorOverlayBuffer, client.method_1522(),
                "NPC studio Delayed Editor Overlay Composite");
        editorOverlayReady = false;
    }

    /**
     * Draws source's colour view over target's with compositePipeline, sampled with NEAREST
     * filtering; a null source or target does nothing.
     */
    private static void compositeFramebuffer(class_276 source, class_276 target, String label) {
        if (source == null || target == null) {
            return;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        RenderPass pass = encoder.createRenderPass(() -> label,
                target.method_71639(),
                OptionalInt.empty());
        pass.setPipeline(compositePipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.bindTexture("InSampler", source.method_71639(),
                RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
        pass.draw(0, 3);
        pass.close();
    }

    /**
     * Clears colour to 0 and, when a depth texture is present, depth to 1.0; each mask draw and
     * edge pass follows a clear, so the previous target's pixels do not reach the next outline.
     */
    private static void clearFramebuffer(class_276 framebuffer) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        GpuTexture color = framebuffer.method_30277();
        GpuTexture depth = framebuffer.method_30278();
        if (depth != null) {
            encoder.clearColorAndDepthTextures(color, 0, depth, 1.0);
        } else {
            encoder.clearColorTexture(color, 0);
        }
    }

    /**
     * Same save and restore of the output overrides as withEditorOverlayTarget, aimed at
     * maskBuffer; requires ensureBuffers to have run.
     */
    private static void withMaskTarget(Runnable action) {
        GpuTextureView previousColorOverride = RenderSystem.outputColorTextureOverride;
        GpuTextureView previousDepthOverride = RenderSystem.outputDepthTextureOverride;
        RenderSystem.outputColorTextureOverride = maskBuffer.method_71639();
        RenderSystem.outputDepthTextureOverride = maskBuffer.method_71640();
        try {
            action.run();
        } finally {
            RenderSystem.outputColorTextureOverride = previousColorOverride;
            RenderSystem.outputDepthTextureOverride = previousDepthOverride;
        }
    }

    /**
     * Debug path: every selected NPC goes into one mask for a single bone target per call, and the
     * mask consumers are flushed with method_22993 once after the loop.
     */
    private static void drawMaskForIds(class_310 client, class_638 world, class_4587 matrices,
                                       class_243 cameraPos, float tickDelta, class_12075 cameraState, List<UUID> ids,
                                       RalriLioSelectionManager.SelectionType selectionType, String targetId) {
        class_4597.class_4598 consumers = getMaskConsumers();
        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            for (UUID npcId : ids) {
                RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(world, npcId, cameraPos, 256.0);
                if (npc == null) {
                    continue;
                }
                OutlineMaskRender.drawNpcMask(matrices, consumers, npc, tickDelta, cameraState, selectionType, targetId);
            }
        } finally {
            matrices.method_22909();
        }
        consumers.method_22993();
    }

    /**
     * Single-NPC mask draw for the FINAL path; consumers are flushed with method_22993 right after
     * drawing, before the edge pass samples the mask.
     */
    private static void drawMaskForNpc(class_4587 matrices, class_243 cameraPos, float tickDelta, class_12075 cameraState,
                                       RalriLioEntity npc, RalriLioSelectionManager.SelectionType selectionType, String targetId) {
        class_4597.class_4598 consumers = getMaskConsumers();
        matrices.method_22903();
        try {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            OutlineMaskRender.drawNpcMask(matrices, consumers, npc, tickDelta, cameraState, selectionType, targetId);
        } finally {
            matrices.method_22909();
        }
        consumers.method_22993();
    }

    /**
     * Follows the mixin accessors from the world renderer to its render state; returns null if any
     * step is missing.
     */
    private static class_12075 resolveCameraRenderState(class_310 client) {
        if (client == null || client.field_1769 == null) {
            return null;
        }
        if (!(client.field_1769 instanceof WorldRendererAccessor accessor)) {
            return null;
        }
        class_11658 renderState = accessor.ralrilio$getWorldRenderState();
        if (!(renderState instanceof WorldRenderStateAccessor stateAccessor)) {
            return null;
        }
        return stateAccessor.ralrilio$getCameraRenderState();
    }

    /**
     * Debug views: OFF draws nothing, FINAL draws the coloured outlines and overlays, MASK the raw
     * mask, EDGE the white edge result; each id equals its declaration position.
     */
    public enum OutlineDebugMode {
        OFF(0),
        FINAL(1),
        MASK(2),
        EDGE(3);

        private final int id;

        OutlineDebugMode(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        /**
         * Wraps around, so EDGE.next() is OFF.
         */
        public OutlineDebugMode next() {
            OutlineDebugMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    private static final class OutlineMaskRender {
        /**
         * Translates to the entity's render position on top of the caller's camera offset, then
         * renders the mask. IrisCompat.endEntity runs only when beginEntity returned true, even if
         * rendering throws.
         */
        private static void drawNpcMask(class_4587 matrices, class_4597.class_4598 consumers, RalriLioEntity npc,
                                        float tickDelta, class_12075 cameraState,
                                        RalriLioSelectionManager.SelectionType selectionType, String targetId) {
            matrices.method_22903();
            try {
                class_243 pos = RalriLioClientUtil.getEntityRenderPos(npc, tickDelta);
                matrices.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);

                // Full-model mask when the type is null or NPC, or when no bone target is given;
                // otherwise only the part named by targetId is drawn.
                boolean drawFull = selectionType == null
                        || selectionType == RalriLioSelectionManager.SelectionType.NPC
                        || targetId == null
                        || targetId.isBlank();

                boolean irisEntityActive = IrisCompat.beginEntity(npc);
                try {
                    drawMaskWithRenderer(matrices, consumers, npc, tickDelta, cameraState, drawFull, targetId);
                } finally {
                    if (irisEntityActive) {
                        IrisCompat.endEntity();
                    }
                }
            } finally {
                matrices.method_22909();
            }
        }

        private static void drawMaskWithRenderer(class_4587 matrices, class_4597.class_4598 consumers, RalriLioEntity npc,
                                                 float tickDelta, class_12075 cameraState, boolean drawFull, String targetId) {
            RalriLioData data = npc.getData();
            // Null data falls back to RalriLioData.DEFAULT, so the mask still gets drawn.
            if (data == null) {
                data = RalriLioData.DEFAULT;
            }
            RalriLioRenderer renderer = getRenderer(npc);
            // An NPC whose renderer is not an RalriLioRenderer adds nothing to the mask, so its
            // edge pass produces no outline.
            if (renderer == null) {
                return;
            }
            // Light from method_23839 and this tickDelta's render transform are passed to
            // renderMask together with the model's entityId and the full-or-bone choice.
            int light = class_310.method_1551().method_1561().method_23839(npc, tickDelta);
            TransformD renderTransform = npc.getRenderTransform(tickDelta);
            renderer.renderMask(data, renderTransform, data.model().entityId(), tickDelta, cameraState,
                    matrices, consumers, light, drawFull, targetId, npc);
        }

        /**
         * Returns the renderer given by method_3953 only when it is an RalriLioRenderer; any other
         * renderer, or a null NPC, yields null.
         */
        private static RalriLioRenderer getRenderer(RalriLioEntity npc) {
            if (npc == null) {
                return null;
            }
            class_897<? super RalriLioEntity, ?> renderer =
                    class_310.method_1551().method_1561().method_3953(npc);
            if (renderer instanceof RalriLioRenderer ralriLioRenderer) {
                return ralriLioRenderer;
            }
            return null;
        }
    }

    /**
     * Resets outlineFrames once at least 1000 ms have passed since the last reset.
     */
    private static void logOutlineRate() {
        long now = System.currentTimeMillis();
        if (now - lastOutlineLogMs < 1000) {
            return;
        }
        outlineFrames = 0;
        lastOutlineLogMs = now;
    }

}
