package com.ralrilio.client.editor;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.data.Double3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.WorldRenderStateAccessor;
import com.ralrilio.mixin.WorldRendererAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11658;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_897;
import net.minecraft.class_9799;
import net.minecraft.client.render.NpcStudioGizmoRenderLayer;

import org.joml.Matrix4f;

/**
 * Ghost preview for the duplicate grid arrangement of all selected NPCs, and for clipboard paste.
 *
 * <h3>Duplicate preview</h3>
 * Renders every selected NPC at every computed duplicate slot, keeping the spacing
 * of the selection relative to the primary NPC.
 *
 * <h3>Clipboard paste ghost preview</h3>
 * <p>Renders a full model ghost for every clipboard entry at the position computed
 * by the host, so the player can see where each NPC will be placed on paste.</p>
 *
 * <p>Limits: 400 ghosts per mode. Beyond that only a translucent overflow shape is drawn.</p>
 *
 * <p>Ghosts are drawn through {@link RalriLioRenderer#renderGhost} with a blue semi-transparent
 * overlay and a breathing opacity animation.</p>
 */
public final class DuplicateGhostRenderer
{
    /** Maximum number of 3D model ghosts to render per mode. Beyond this, show indicator only. */
    private static final int MAX_GHOSTS = 400;

    // Preview-only blue overlay.
    private static final int OVERLAY_R = 60;
    private static final int OVERLAY_G = 130;
    private static final int OVERLAY_B = 255;
    private static final float BLEND_FACTOR = 0.55f;

    // Overflow indicator: translucent blue
    private static final float OVERFLOW_R = 0.23529412f;
    private static final float OVERFLOW_G = 0.50980395f;
    private static final float OVERFLOW_B = 1.0f;
    private static final float OVERFLOW_ALPHA = 0.22f;

    // Cylinder for overflow circle
    private static final float NPC_HEIGHT = 1.8f;
    private static final float NPC_HALF_WIDTH = 0.30f;
    private static final int CYLINDER_SEGMENTS = 64;

    private DuplicateGhostRenderer() {}

    public static void register()
    {
        // Each call adds another listener, so calling this twice would draw every ghost twice per
        // frame.
        WorldRenderEvents.AFTER_ENTITIES.register(DuplicateGhostRenderer::render);
    }

    // -------------------------------------------------------------------------
    // Main render dispatcher
    // -------------------------------------------------------------------------

    private static void render(WorldRenderContext context)
    {
        class_310 client = class_310.method_1551();

        // Both previews require the editor screen
        if (!(client.field_1755 instanceof DuplicatePreviewHost host)) return;

        if (!host.isDuplicatePreviewActive()) return;

        class_638 world = client.field_1687;
        if (world == null) return;

        // The paste preview takes precedence and the duplicate preview is skipped while it is
        // active.
        if (NpcClipboard.isPastePreviewActive())
        {
            renderPastePreview(context, host, client, world);
        }
        else
        {
            renderDuplicatePreview(context, host, client, world);
        }
    }

    // -------------------------------------------------------------------------
    // Clipboard paste ghost preview
    // -------------------------------------------------------------------------

    /**
     * Render ghost previews for every NPC entry in the clipboard at its computed world position.
     * Each entry is rendered as a full model ghost.
     *
     * <p>If totalCount &gt; {@link #MAX_GHOSTS}, renders only a translucent blue axis-aligned
     * bounding box spanning ALL paste ghost positions instead of 3D models.</p>
     */
    private static void renderPastePreview(WorldRenderContext context,
                                            DuplicatePreviewHost host,
                                            class_310 client,
                                            class_638 world)
    {
        List<class_243> positions = host.computePasteGhostPositions(); // may be empty (no target)
        List<NpcClipboard.ClipboardEntry> entries = NpcClipboard.getEntries();
        // No ghost or overflow box is drawn when either list is empty.
        if (positions.isEmpty() || entries.isEmpty()) return;

        class_4587 matrices = context.matrices();
        if (matrices == null) return;

        class_243 cameraPos = context.gameRenderer().method_19418().method_71156();

        // Surplus positions or entries beyond the shorter list get no model ghost.
        int totalCount = Math.min(positions.size(), entries.size());

        // ── Overflow bounding box indicator (count > MAX_GHOSTS) ──
        if (totalCount > MAX_GHOSTS)
        {
            renderOverflowBoundingBox(context, matrices, cameraPos, positions);
            return;
        }

        int count = totalCount;

        // Fallback renderer for entries whose own preview entity has no NPC renderer
        RalriLioRenderer renderer = findAnyNpcRenderer(client, world, context);
        // If no NPC renderer can be found at all, no paste ghost is drawn, even for entries whose
        // own preview entity would have one.
        if (renderer == null) return;

        float tickDelta = client.method_61966().method_60637(true);
        class_12075 renderState = resolveCameraRenderState(client);
        // Packed light with both block and sky light at maximum, so ghosts look the same
        // regardless of the light at the target.
        int light = 0xF000F0; // always full-bright for preview ghosts

        // ── Breathing opacity animation ──
        long timeMs = System.currentTimeMillis();
        // Alpha oscillates between 0.10 and 0.40 with a period of 2π/0.003 ms, about 2.1 s.
        float breathAlpha = 0.25f + 0.15f * (float) Math.sin(timeMs * 0.003);

        // ── Dedicated ghost buffer, drawn at the end of this pass ──
        class_4597.class_4598 consumers = getGhostConsumers();

        matrices.method_22903();
        try
        {
            // The camera offset is applied once here, so the positions below can be used as
            // absolute world coordinates.
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);

            for (int i = 0; i < count; i++)
            {
                class_243 pos = positions.get(i);
                NpcClipboard.ClipboardEntry entry = entries.get(i);

                RalriLioData data = entry.resolvedData();
                // Entries without resolved data still get a ghost with default data.
                if (data == null) data = RalriLioData.DEFAULT;

                // Per-slot preview entity of the entry's own type, so each ghost
                // is drawn by the renderer matching that type.
                RalriLioEntity ghostEntity = resolvePasteGhostEntity(world, i, data, pos);
                // Prefer the renderer for the entry's own entity type, then fall back to the
                // shared one if there is none.
                RalriLioRenderer entryRenderer = ghostEntity != null ? getRenderer(ghostEntity) : renderer;
                if (entryRenderer == null) entryRenderer = renderer;

                TransformD renderTransform = data.transform();

                matrices.method_22903();
                try
                {
                    matrices.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);

                    entryRenderer.renderGhost(data, renderTransform, tickDelta, renderState,
                        matrices, consumers, light, breathAlpha,
                        OVERLAY_R, OVERLAY_G, OVERLAY_B, BLEND_FACTOR, ghostEntity);
                }
                finally
                {
                    // Popping in finally keeps the matrix stack balanced even if one ghost's
                    // render throws.
                    matrices.method_22909();
                }
            }
        }
        finally
        {
            matrices.method_22909();
        }

        // Flushed only after the outer pop. If rendering throws, this draw is skipped and buffered
        // geometry stays in the buffer.
        consumers.method_22993();
    }

    // -------------------------------------------------------------------------
    // Overflow indicator (count > MAX_GHOSTS)
    // -------------------------------------------------------------------------

    /**
     * When the duplicate ghost count exceeds MAX_GHOSTS,
     * render an overflow shape indicator matching the active mode.
     *
     * <p>LINE → box along the line.
     * SQUARE → box over the grid.
     * CIRCLE → cylinder covering all rings.</p>
     */
    private static void renderOverflowShape(WorldRenderContext context,
                                             class_4587 matrices,
                                             class_243 cameraPos,
                                             class_243 basePos,
                                             DuplicatePreviewHost.DuplicateParams params)
    {
        class_4597 consumers = context.consumers();
        if (consumers == null) return;

        class_4588 consumer = consumers.method_73477(NpcStudioGizmoRenderLayer.overflowShape());

        // Breathing animation: subtle opacity pulse.
        long timeMs = System.currentTimeMillis();
        // Alpha oscillates between 0.14 and 0.30 with the same period of about 2.1 s as the
        // ghosts.
        float breathAlpha = OVERFLOW_ALPHA + 0.08f * (float) Math.sin(timeMs * 0.003);

        float[] color = { OVERFLOW_R, OVERFLOW_G, OVERFLOW_B, breathAlpha };

        matrices.method_22903();
        try
        {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);

            // Any other mode draws no overflow shape.
            switch (params.mode())
            {
                case LINE ->
                    renderOverflowLine(matrices, consumer, basePos, params, color);
                case SQUARE ->
                    renderOverflowSquare(matrices, consumer, basePos, params, color);
                case CIRCLE ->
                    renderOverflowCircle(matrices, consumer, basePos, params, color);
                default -> {
                }
            }
        }
        finally
        {
            matrices.method_22909();
        }
    }

    /**
     * Overflow indicator for paste mode: axis-aligned bounding box spanning ALL
     * paste ghost positions. Uses the same color/breathing as duplicate overflow.
     */
    private static void renderOverflowBoundingBox(WorldRenderContext context,
                                                    class_4587 matrices,
                                                    class_243 cameraPos,
                                                    List<class_243> positions)
    {
        if (positions.isEmpty()) return;

        class_4597 consumers = context.consumers();
        if (consumers == null) return;

        class_4588 consumer = consumers.method_73477(NpcStudioGizmoRenderLayer.overflowShape());

        // Compute bounding box
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (class_243 p : positions)
        {
            if (p.field_1352 < minX) minX = p.field_1352;
            if (p.field_1351 < minY) minY = p.field_1351;
            if (p.field_1350 < minZ) minZ = p.field_1350;
            if (p.field_1352 > maxX) maxX = p.field_1352;
            if (p.field_1351 > maxY) maxY = p.field_1351;
            if (p.field_1350 > maxZ) maxZ = p.field_1350;
        }
        // Expand bounds to cover NPC width and height
        minX -= NPC_HALF_WIDTH;
        minZ -= NPC_HALF_WIDTH;
        maxX += NPC_HALF_WIDTH;
        maxY += NPC_HEIGHT;
        maxZ += NPC_HALF_WIDTH;

        // Breathing animation
        long timeMs = System.currentTimeMillis();
        // Same range and period as the duplicate overflow shape, so both overflow indicators pulse
        // in step.
        float breathAlpha = OVERFLOW_ALPHA + 0.08f * (float) Math.sin(timeMs * 0.003);
        float[] color = { OVERFLOW_R, OVERFLOW_G, OVERFLOW_B, breathAlpha };

        matrices.method_22903();
        try
        {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
            renderBox(matrices, consumer, minX, minY, minZ, maxX, maxY, maxZ, color);
        }
        finally
        {
            matrices.method_22909();
        }
    }

    /**
     * Overflow indicator: box from the first to the last slot of the line,
     * widened by the NPC width and raised by the NPC height.
     * Negative direction is handled by taking min/max of both ends.
     */
    private static void renderOverflowLine(class_4587 matrices,
                                            class_4588 consumer,
                                            class_243 basePos,
                                            DuplicatePreviewHost.DuplicateParams params,
                                            float[] color)
    {
        double dx = params.dx(), dy = params.dy(), dz = params.dz();
        int count = params.countX();

        class_243 baseCenter = basePos.method_1031(dx, dy, dz);
        // The line runs from slot 1 to slot count and does not include basePos itself. For
        // example, d = (2, 0, 0) and count = 3 give centers at base + 2 and base + 6.
        class_243 endCenter = basePos.method_1031(dx * count, dy * count, dz * count);

        // min/max of the two centers handles negative direction automatically
        double minX = Math.min(baseCenter.field_1352, endCenter.field_1352) - NPC_HALF_WIDTH;
        double minY = Math.min(baseCenter.field_1351, endCenter.field_1351);
        double minZ = Math.min(baseCenter.field_1350, endCenter.field_1350) - NPC_HALF_WIDTH;
        double maxX = Math.max(baseCenter.field_1352, endCenter.field_1352) + NPC_HALF_WIDTH;
        double maxY = Math.max(baseCenter.field_1351, endCenter.field_1351) + NPC_HEIGHT;
        double maxZ = Math.max(baseCenter.field_1350, endCenter.field_1350) + NPC_HALF_WIDTH;

        renderBox(matrices, consumer, minX, minY, minZ, maxX, maxY, maxZ, color);
    }

    /**
     * Overflow indicator: box over the X/Z grid between its two opposite corners.
     * Height = NPC_HEIGHT, width/depth extended by NPC_HALF_WIDTH.
     */
    private static void renderOverflowSquare(class_4587 matrices,
                                              class_4588 consumer,
                                              class_243 basePos,
                                              DuplicatePreviewHost.DuplicateParams params,
                                              float[] color)
    {
        double dx = params.dx(), dy = params.dy(), dz = params.dz();
        int countX = params.countX();
        int countZ = params.countZ();

        // Opposite corners of the grid
        double x0 = basePos.field_1352;
        double y0 = basePos.field_1351;
        double z0 = basePos.field_1350;
        // The far corner uses count - 1 because the first slot sits on basePos. For example,
        // countX = 4 and dx = 2 give x1 = x0 + 6. Y also scales by countX.
        double x1 = basePos.field_1352 + dx * (countX - 1);
        double y1 = basePos.field_1351 + dy * (countX - 1);
        double z1 = basePos.field_1350 + dz * (countZ - 1);

        double minX = Math.min(x0, x1) - NPC_HALF_WIDTH;
        double minY = Math.min(y0, y1);
        double minZ = Math.min(z0, z1) - NPC_HALF_WIDTH;
        double maxX = Math.max(x0, x1) + NPC_HALF_WIDTH;
        double maxY = Math.max(y0, y1) + NPC_HEIGHT;
        double maxZ = Math.max(z0, z1) + NPC_HALF_WIDTH;

        renderBox(matrices, consumer, minX, minY, minZ, maxX, maxY, maxZ, color);
    }

    /**
     * Overflow indicator: cylinder covering all rings.
     * Radius extends by (circleLayerCount - 1) * layerOffset to cover the outer ring.
     */
    private static void renderOverflowCircle(class_4587 matrices,
                                              class_4588 consumer,
                                              class_243 basePos,
                                              DuplicatePreviewHost.DuplicateParams params,
                                              float[] color)
    {
        // Circle grows outward by layerOffset per ring
        double radius = params.radius()
            + Math.max(0, params.circleLayerCount() - 1) * Math.max(0.0, params.circleLayerOffset());
        // A zero or negative radius would produce a degenerate cylinder, so nothing is drawn.
        if (radius <= 0) return;

        double cx = basePos.field_1352;
        double cy = basePos.field_1351;
        double cz = basePos.field_1350;

        float r = color[0], g = color[1], b = color[2], a = color[3];
        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f positionMatrix = entry.method_23761();

        float bottomY = (float) cy;
        float topY    = (float) (cy + NPC_HEIGHT);

        // Cylinder wall
        for (int i = 0; i < CYLINDER_SEGMENTS; i++)
        {
            // Each of the 64 segments spans 2π/64 (about 5.6°). On the last segment angle1 reaches
            // 2π, which closes the seam.
            double angle0 = 2.0 * Math.PI * i / CYLINDER_SEGMENTS;
            double angle1 = 2.0 * Math.PI * (i + 1) / CYLINDER_SEGMENTS;

            float x0 = (float) (cx + radius * Math.cos(angle0));
            float z0 = (float) (cz + radius * Math.sin(angle0));
            float x1 = (float) (cx + radius * Math.cos(angle1));
            float z1 = (float) (cz + radius * Math.sin(angle1));

            consumer.method_22918(positionMatrix, x0, bottomY, z0).method_22915(r, g, b, a);
            consumer.method_22918(positionMatrix, x1, bottomY, z1).method_22915(r, g, b, a);
            consumer.method_22918(positionMatrix, x1, topY,    z1).method_22915(r, g, b, a);
            consumer.method_22918(positionMatrix, x0, topY,    z0).method_22915(r, g, b, a);
        }

        // Disc caps (top and bottom of cylinder)
        float fcx = (float) cx;
        float fcz = (float) cz;
        for (int i = 0; i < CYLINDER_SEGMENTS; i++)
        {
            double angle0 = 2.0 * Math.PI * i / CYLINDER_SEGMENTS;
            double angle1 = 2.0 * Math.PI * (i + 1) / CYLINDER_SEGMENTS;

            float x0 = (float) (cx + radius * Math.cos(angle0));
            float z0 = (float) (cz + radius * Math.sin(angle0));
            float x1 = (float) (cx + radius * Math.cos(angle1));
            float z1 = (float) (cz + radius * Math.sin(angle1));

            // Top disc (fan from center)
            consumer.method_22918(positionMatrix, fcx, topY, fcz).method_22915(r, g, b, a);
            consumer.method_22918(positionMatrix, x0,  topY, z0).method_22915(r, g, b, a);
            consumer.method_22918(positionMatrix, x1,  topY, z1).method_22915(r, g, b, a);
            // The wedge is emitted as a quad whose fourth vertex repeats the center, so the same
            // four-vertex grouping as the box faces is kept.
            consumer.method_22918(positionMatrix, fcx, topY, fcz).method_22915(r, g, b, a);

            // Bottom disc (fan from center)
            consumer.method_22918(positionMatrix, fcx, bottomY, fcz).method_22915(r, g, b, a);
            // The two rim vertices are in reverse order from the top disc, so the bottom disc
            // faces the opposite way.
            consumer.method_22918(positionMatrix, x1,  bottomY, z1).method_22915(r, g, b, a);
            consumer.method_22918(positionMatrix, x0,  bottomY, z0).method_22915(r, g, b, a);
            consumer.method_22918(positionMatrix, fcx, bottomY, fcz).method_22915(r, g, b, a);
        }
    }

    /**
     * Renders an axis-aligned box as six quads.
     */
    private static void renderBox(class_4587 matrices,
                                   class_4588 consumer,
                                   double minX, double minY, double minZ,
                                   double maxX, double maxY, double maxZ,
                                   float[] color)
    {
        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f positionMatrix = entry.method_23761();
        float r = color[0], g = color[1], b = color[2], a = color[3];

        float fMinX = (float) minX, fMinY = (float) minY, fMinZ = (float) minZ;
        float fMaxX = (float) maxX, fMaxY = (float) maxY, fMaxZ = (float) maxZ;

        // 6 faces as quads
        // Bottom (Y = minY)
        consumer.method_22918(positionMatrix, fMinX, fMinY, fMinZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMaxX, fMinY, fMinZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMaxX, fMinY, fMaxZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMinX, fMinY, fMaxZ).method_22915(r, g, b, a);

        // Top (Y = maxY)
        consumer.method_22918(positionMatrix, fMinX, fMaxY, fMaxZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMaxX, fMaxY, fMaxZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMaxX, fMaxY, fMinZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMinX, fMaxY, fMinZ).method_22915(r, g, b, a);

        // Front (Z = minZ)
        consumer.method_22918(positionMatrix, fMinX, fMinY, fMinZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMinX, fMaxY, fMinZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMaxX, fMaxY, fMinZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMaxX, fMinY, fMinZ).method_22915(r, g, b, a);

        // Back (Z = maxZ)
        consumer.method_22918(positionMatrix, fMaxX, fMinY, fMaxZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMaxX, fMaxY, fMaxZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMinX, fMaxY, fMaxZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMinX, fMinY, fMaxZ).method_22915(r, g, b, a);

        // Left (X = minX)
        consumer.method_22918(positionMatrix, fMinX, fMinY, fMaxZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMinX, fMaxY, fMaxZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMinX, fMaxY, fMinZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMinX, fMinY, fMinZ).method_22915(r, g, b, a);

        // Right (X = maxX)
        consumer.method_22918(positionMatrix, fMaxX, fMinY, fMinZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMaxX, fMaxY, fMinZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMaxX, fMaxY, fMaxZ).method_22915(r, g, b, a);
        consumer.method_22918(positionMatrix, fMaxX, fMinY, fMaxZ).method_22915(r, g, b, a);
    }

    // -------------------------------------------------------------------------
    // Duplicate preview rendering
    // -------------------------------------------------------------------------

    private static void renderDuplicatePreview(WorldRenderContext context,
                                                DuplicatePreviewHost host,
                                                class_310 client,
                                                class_638 world)
    {
        RalriLioSelectionManager sel = RalriLioEditorState.getSelection();
        UUID primaryId = sel.getSelectedNpcId();
        if (primaryId == null) return;

        class_243 cameraPos = context.gameRenderer().method_19418().method_71156();
        float tickDelta = client.method_61966().method_60637(true);
        // The primary is searched for only within 256 blocks of the camera. If it is not found,
        // nothing is drawn.
        RalriLioEntity primaryNpc = RalriLioClientUtil.findNpcByUuid(world, primaryId, cameraPos, 256.0);
        if (primaryNpc == null) return;

        TransformD primaryTransform = primaryNpc.getRenderTransform(tickDelta);
        class_243 rawBasePos = RalriLioClientUtil.getEntityRenderPos(primaryNpc, tickDelta);
        // basePos includes the primary's viewport offset and is used only for the overflow shape.
        // Slot positions are computed from rawBasePos, so the offset is not added to them twice.
        class_243 basePos = rawBasePos.method_1019(viewportTranslation(primaryTransform));

        // ── Phase 1: compute ghost positions ──
        List<class_243> positions = host.computeGhostPositions(rawBasePos);
        if (positions.isEmpty()) return;

        class_4587 matrices = context.matrices();
        if (matrices == null) return;
        // ── Overflow indicator block (count exceeds MAX_GHOSTS) ──
        // Renders a translucent blue overflow shape instead of any ghosts.
        if ((long) positions.size() * Math.max(1, sel.getSelectedNpcIds().size()) > MAX_GHOSTS)
        {
            DuplicatePreviewHost.DuplicateParams params = host.getDuplicateParams();
            // Without params, nothing is drawn, but the ghosts are still suppressed by the return
            // below.
            if (params != null)
            {
                renderOverflowShape(context, matrices, cameraPos, basePos, params);
            }
            return;
        }

        // ── Phase 2: model ghosts for ALL selected NPCs.
        // Every selected NPC is rendered at every computed slot, positioned
        // relative to the primary's current render position. This preserves
        // in-group spacing.
        class_12075 renderState = resolveCameraRenderState(client);

        // ── Breathing opacity animation ──
        // A single alpha value for the entire preview.
        long timeMs = System.currentTimeMillis();
        float breathAlpha = 0.25f + 0.15f * (float) Math.sin(timeMs * 0.003);

        // Resolve ghost entries for all selected NPCs.
        java.util.List<UUID> selectedIds = sel.getSelectedNpcIds();
        java.util.List<NpcGhostEntry> ghostEntries = new java.util.ArrayList<>();
        for (UUID npcId : selectedIds)
        {
            // Selected NPCs that are out of range or have no NPC renderer are skipped without
            // error.
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(world, npcId, cameraPos, 256.0);
            if (npc == null) continue;
            RalriLioRenderer npcRenderer = getRenderer(npc);
            if (npcRenderer == null) continue;
            RalriLioData data = npc.getData();
            if (data == null) data = RalriLioData.DEFAULT;
            TransformD npcTransform = npc.getRenderTransform(tickDelta);
            // Light is sampled once at the NPC's real position, not at each ghost slot.
            int light = client.method_1561().method_23839(npc, tickDelta);
            // The offset is measured from the primary's raw render position, so the primary itself
            // gets a zero offset and lands exactly on each slot.
            class_243 offset = RalriLioClientUtil.getEntityRenderPos(npc, tickDelta).method_1020(rawBasePos);
            class_243 viewportOffset = viewportTranslation(npcTransform);
            ghostEntries.add(new NpcGhostEntry(npc, npcRenderer, data,
                withoutViewportTranslation(npcTransform), light, offset, viewportOffset));
        }
        if (ghostEntries.isEmpty()) return;

        int count = Math.min(positions.size(), MAX_GHOSTS);

        // ── Dedicated ghost buffer, drawn at the end of this pass ──
        class_4597.class_4598 consumers = getGhostConsumers();

        matrices.method_22903();
        try
        {
            matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);

            for (int i = 0; i < count; i++)
            {
                class_243 pos = positions.get(i);
                for (NpcGhostEntry ge : ghostEntries)
                {
                    matrices.method_22903();
                    try
                    {
                        // Final ghost origin = slot position + this NPC's offset from the primary
                        // + its own viewport offset. For example, slot (10, 64, 0), offset (2, 0,
                        // 0) and viewport (0.5, 0, 0) give (12.5, 64, 0).
                        matrices.method_22904(pos.field_1352 + ge.offset.field_1352 + ge.viewportOffset.field_1352,
                                           pos.field_1351 + ge.offset.field_1351 + ge.viewportOffset.field_1351,
                                           pos.field_1350 + ge.offset.field_1350 + ge.viewportOffset.field_1350);
                        ge.renderer.renderGhost(ge.data, ge.renderTransform, tickDelta, renderState,
                            matrices, consumers, ge.light, breathAlpha,
                            OVERLAY_R, OVERLAY_G, OVERLAY_B, BLEND_FACTOR, ge.npc);
                    }
                    finally
                    {
                        matrices.method_22909();
                    }
                }
            }
        }
        finally
        {
            matrices.method_22909();
        }

        // Flush the ghost buffer
        consumers.method_22993();

    }

    // -------------------------------------------------------------------------
    // Shared helpers
    // -------------------------------------------------------------------------

    /**
     * Per-selected-NPC state captured during Phase 2 for the model ghost render.
     *
     * @param offset world-space position of this NPC RELATIVE to the primary NPC's render position
     */
    private record NpcGhostEntry(RalriLioEntity npc,
                                  RalriLioRenderer renderer,
                                  RalriLioData data,
                                  TransformD renderTransform,
                                  int light,
                                  class_243 offset,
                                  class_243 viewportOffset)
    {
    }

    private static class_243 viewportTranslation(TransformD transform)
    {
        if (transform == null || transform.pos() == null) return class_243.field_1353;
        Double3 pos = transform.pos();
        // Scales each component by 1/16 to get a world-space offset. For example, a pos of (16, 8,
        // -4) becomes (1.0, 0.5, -0.25).
        return new class_243(pos.x() * 0.0625, pos.y() * 0.0625, pos.z() * 0.0625);
    }

    private static TransformD withoutViewportTranslation(TransformD transform)
    {
        if (transform == null) return TransformD.DEFAULT;
        Double3 pos = transform.pos();
        // A null or all-zero pos returns the same instance. Otherwise a copy is made with pos
        // zeroed and every other field kept, because the translation is applied separately through
        // viewportOffset.
        if (pos == null || (pos.x() == 0.0 && pos.y() == 0.0 && pos.z() == 0.0)) return transform;
        return new TransformD(Double3.ZERO, transform.rot(), transform.scale(), transform.linkedScale(), transform.rotQuat());
    }

    /**
     * Find any NPC renderer for clipboard ghost rendering.
     */
    private static RalriLioRenderer findAnyNpcRenderer(class_310 client,
                                                          class_638 world,
                                                          WorldRenderContext context)
    {
        // Try selected NPC first
        RalriLioSelectionManager sel = RalriLioEditorState.getSelection();
        UUID primaryId = sel.getSelectedNpcId();
        if (primaryId != null)
        {
            class_243 cameraPos = context.gameRenderer().method_19418().method_71156();
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(world, primaryId, cameraPos, 256.0);
            if (npc != null)
            {
                RalriLioRenderer r = getRenderer(npc);
                if (r != null) return r;
            }
        }

        // Fallback: any NPC in the world
        for (class_1297 entity : world.method_18112())
        {
            if (entity instanceof RalriLioEntity npc)
            {
                RalriLioRenderer r = getRenderer(npc);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Shared static state, reused across frames and across both preview modes.
     */
    private static class_4597.class_4598 ghostConsumers;
    private static class_9799 ghostBufferAllocator;

    // Paste ghost entity cache: one stable entity per clipboard slot,
    // reset when the world changes.
    private static class_638 pasteGhostCacheWorld;
    private static final java.util.List<RalriLioEntity> pasteGhostEntities = new java.util.ArrayList<>();

    private static class_4597.class_4598 getGhostConsumers()
    {
        if (ghostConsumers == null)
        {
            // 786432 bytes (768 × 1024). The buffer is created lazily on first use and reused on
            // every later frame.
            ghostBufferAllocator = new class_9799(786432);
            ghostConsumers = class_4597.method_22991(ghostBufferAllocator);
        }
        return ghostConsumers;
    }

    private static RalriLioEntity resolvePasteGhostEntity(class_638 world,
                                                           int index,
                                                           RalriLioData data,
                                                           class_243 pos)
    {
        if (world == null || data == null || pos == null || index < 0) return null;

        // The cache is bound to a single world instance. Any world change drops every cached
        // entity, because each was built against the old world.
        if (pasteGhostCacheWorld != world)
        {
            pasteGhostCacheWorld = world;
            pasteGhostEntities.clear();
        }

        // Pads with nulls so that index is always a valid slot for get and set.
        while (pasteGhostEntities.size() <= index)
        {
            pasteGhostEntities.add(null);
        }

        class_1299<RalriLioEntity> expectedType = RalriLioMod.entityTypeFor(data);
        RalriLioEntity entity = pasteGhostEntities.get(index);
        // A new entity is created only when the slot is empty or its type no longer matches the
        // data. Otherwise the cached entity is reused and updated in place.
        if (entity == null || entity.method_5864() != expectedType)
        {
            entity = new RalriLioEntity(expectedType, world);
            pasteGhostEntities.set(index, entity);
        }

        entity.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        entity.setData(data);
        // Must come after setData, because the hitbox is derived from the transform just applied.
        entity.updateHitboxFromTransform();
        return entity;
    }

    private static RalriLioRenderer getRenderer(RalriLioEntity npc)
    {
        if (npc == null) return null;
        // Any entity renderer that is not an RalriLioRenderer yields null, and callers treat that
        // as no renderer.
        class_897<? super RalriLioEntity, ?> raw = class_310.method_1551().method_1561().method_3953(npc);
        if (raw instanceof RalriLioRenderer r) return r;
        return null;
    }

    private static class_12075 resolveCameraRenderState(class_310 client)
    {
        // Returns null if any link in the chain is missing, and callers pass that null on to
        // renderGhost.
        if (client == null || client.field_1769 == null) return null;
        if (!(client.field_1769 instanceof WorldRendererAccessor accessor)) return null;
        class_11658 levelRenderState = accessor.ralrilio$getWorldRenderState();
        if (!(levelRenderState instanceof WorldRenderStateAccessor stateAccessor)) return null;
        return stateAccessor.ralrilio$getCameraRenderState();
    }
}
