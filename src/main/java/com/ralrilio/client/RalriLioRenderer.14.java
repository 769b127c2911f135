package com.ralrilio.client;
import com.ralrilio.data.BlockNpcData;
import com.ralrilio.data.BlockNpcSpecialData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.data.StructureNpcPart;
import com.ralrilio.data.TransformD;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.util.BlockNpcSpecials;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_10017;
import net.minecraft.class_1087;
import net.minecraft.class_10889;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_9799;
import org.joml.Matrix4f;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    private static final class_2350[] STRUCTURE_FACE_DIRECTIONS = class_2350.values();

    /**
     * Keyed by object identity, not equals(), so a new StructureNpcData instance with identical
     * content builds its own cache entry. The map is never pruned per entry; see the size check in
     * structureRenderCache.
     */
    private final Map<StructureNpcData, StructureRenderCache> structureRenderCaches = new IdentityHashMap<>();

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        float mobBaseShadowRadius = Float.NaN;

        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    private void renderItemStackModelToConsumers(class_1799 stack, TransformD renderTransform, class_4587 matrices, class_4597 consumers, int light, int overlay) {
        // An empty stack or missing target draws nothing and leaves the matrix stack untouched.
        if (stack == null || stack.method_7960() || matrices == null || consumers == null) {
            return;
        }
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            // Offset item so feet are roughly at 0 like an entity
            matrices.method_46416(0.0f, 0.5f, 0.0f);

            // Item submissions are drawn straight into the given consumers, without glint
            class_11659 itemQueue = wrapImmediateItemQueue(null, consumers, true, true);

            renderItemStackWithModelManager(stack, class_811.field_4317, matrices, itemQueue, null, light, overlay);
        } finally {
            matrices.method_22909();
        }
    }

    private void renderItemModelMask(RalriLioData data, TransformD renderTransform, class_4587 matrices, class_4597 consumers, int light, boolean depthPass, RalriLioEntity entity) {
        // The mask is only written during the depth pass; any other call draws nothing.
        if (!depthPass || matrices == null || consumers == null) {
            return;
        }
        class_1799 resolvedStack = resolveItemModelStack(data);
        if (resolvedStack.method_7960()) {
            return;
        }
        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }

        // Every layer's buffer is wrapped in a mask consumer
        class_4597 maskConsumers = layer -> new MaskVertexConsumer(consumers.method_73477(layer));
        renderItemStackModelToConsumers(resolvedStack, renderTransform, matrices, maskConsumers, light, class_4608.field_21444);
    }

    private void renderGhostItem(RalriLioData data, TransformD renderTransform, class_4587 matrices, class_4597 consumers, int light, float alpha, int tintRed, int tintGreen, int tintBlue, float colorStrength, RalriLioEntity entity) {
        if (matrices == null || consumers == null) {
            return;
        }
        class_1799 resolvedStack = resolveItemModelStack(data);
        if (resolvedStack.method_7960()) {
            return;
        }
        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }

        // The clamp keeps the result in 0 to 1. For example, alpha 0.8 and bodyAlpha 0.5 give 0.4,
        // and 1.5 times 1.0 is clamped to 1.0.
        float combinedAlpha = class_3532.method_15363(alpha * bodyAlpha, 0.0f, 1.0f);
        class_4597 ghostConsumers = layer -> new GhostVertexConsumer(consumers.method_73477(layer), combinedAlpha, tintRed, tintGreen, tintBlue, colorStrength);
        renderItemStackModelToConsumers(resolvedStack, renderTransform, matrices, ghostConsumers, light, class_4608.field_21444);
    }

    /**
     * Renders a block NPC, trying the special block renderers first and falling back to the plain block model.
     */
    private void renderBlockModel(State state, class_4587 matrices, class_11659 commands, class_12075 cameraRenderState, RalriLioData data) {
        if (state == null || data == null || data.model() == null || commands == null || matrices == null) {
            return;
        }

        class_2680 blockState = resolveBlockState(data);
        if (blockState == null || blockState.method_26215()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, state.entity)) {
            return;
        }

        // With an entity, the transform is interpolated by tickDelta; without one, the static
        // transform from the data is used.
        TransformD renderTransform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        BlockNpcData blockData = data.model().blockData();

        // Special renderers are tried in this order, and the first one that returns true ends the
        // method, skipping every later one and the plain model.
        if (BlockNpcSpecials.isChestLike(blockState) && cameraRenderState != null) {
            if (renderChestBlockNpc(blockData, renderTransform, matrices, commands, cameraRenderState, state.field_61820)) {
                return;
            }
        }

        if (BlockNpcSpecials.isTntLike(blockState)) {
            if (renderTntBlockNpc(blockData, renderTransform, matrices, commands, state.field_61820)) {
                return;
            }
        }

        if (BlockNpcSpecials.isShulkerBoxLike(blockState) && cameraRenderState != null) {
            if (renderShulkerBoxBlockNpc(blockData, renderTransform, matrices, commands, cameraRenderState, state.field_61820)) {
                return;
            }
        }

        if (BlockNpcSpecials.isPistonLike(blockState)) {
            if (renderPistonBlockNpc(blockData, renderTransform, matrices, state.field_61820)) {
                return;
            }
        }

        if (BlockNpcSpecials.supportsTextureOverrideRendering(blockState)) {
            if (renderAnimatedTextureBlockNpc(blockData, renderTransform, matrices, state.field_61820, resolveBlockTintPos(state))) {
                return;
            }
        }

        // The beacon beam does not end the method; the block model is still drawn afterwards.
        if (BlockNpcSpecials.isBeaconLike(blockState) && cameraRenderState != null) {
            renderBeaconBeamBlockNpc(blockData, renderTransform, matrices, commands, cameraRenderState, state.field_61820, state.tickDelta);
        }

        // The block entity renderer is additive as well; the plain model below still renders.
        if (cameraRenderState != null && BlockNpcSpecials.usesBlockEntityRenderer(blockState)) {
            renderSpecialBlockEntityBlockNpc(blockData, renderTransform, matrices, commands, cameraRenderState, state.field_61820, state.tickDelta);
        }

        // Draw the block model through immediate consumers
        class_9799 sharedBuffer = new class_9799(262144);
        class_4597.class_4598 consumers = class_4597.method_22991(sharedBuffer);
        try {
            renderBlockStateDirect(blockState, renderTransform, matrices, consumers, state.field_61820, class_4608.field_21444);
            // Draws before the buffer is closed; closing first would discard the vertices.
            consumers.method_22993();
        } finally {
            sharedBuffer.close();
        }
    }

    private void renderStructureModel(State state, class_4587 matrices, class_11659 commands, class_12075 cameraRenderState, RalriLioData data) {
        if (state == null || data == null || data.model() == null || commands == null || matrices == null) {
            return;
        }
        StructureNpcData structureData = data.model().structureData();
        if (structureData == null || structureData.isEmpty()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, state.entity)) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        TransformD renderTransform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        StructureRenderCache renderCache = structureRenderCache(structureData);
        if (renderCache.entries().isEmpty()) {
            return;
        }

        // Capacity grows at 256 bytes per entry, between 256 KiB and 4 MiB. For example, 500
        // entries give 128000, raised to 262144; 5000 give 1280000; 20000 give 5120000, capped at
        // 4194304.
        class_9799 sharedBuffer = new class_9799(Math.max(262144, Math.min(4194304, renderCache.entries().size() * 256)));
        class_4597.class_4598 consumers = class_4597.method_22991(sharedBuffer);
        try {
            // Push and pop sit inside the buffer's try, so the matrix stack is restored even if a
            // part throws, and the buffer is closed after that.
            matrices.method_22903();
            try {
                applyGlobalTransform(matrices, renderTransform);

                Map<class_2680, StructureModelQuads> modelQuads = new HashMap<>();
                // Tint sampling uses the entity's block position, or the world origin when there
                // is no entity.
                class_2338 tintPos = state.entity != null ? state.entity.method_24515() : class_2338.field_10980;
                class_4587.class_4665 matrixEntry = matrices.method_23760();
                Matrix4f positionMatrix = matrixEntry.method_23761();
                int renderedParts = 0;

                for (StructureRenderEntry entry : renderCache.entries()) {
                    if (entry == null) {
                        continue;
                    }
                    renderStructureModelEntry(entry, matrixEntry, positionMatrix, consumers, state.field_61820, client, tintPos, modelQuads);
                    renderedParts++;

                    // Flush every 2048 parts to keep the buffer bounded
                    if ((renderedParts & 2047) == 0) {
                        consumers.method_22993();
                    }
                }

                // Draws whatever remains after the last multiple of 2048; it must run before the
                // buffer is closed.
                consumers.method_22993();
            } finally {
                matrices.method_22909();
            }
        } finally {
            sharedBuffer.close();
        }
    }

    private StructureRenderCache structureRenderCache(StructureNpcData structureData) {
        StructureRenderCache cached = structureRenderCaches.get(structureData);
        if (cached != null) {
            return cached;
        }
        // When a seventeenth distinct structure arrives, the whole map is cleared rather than
        // evicting one entry. The next frames then rebuild every structure still on screen.
        if (structureRenderCaches.size() >= 16) {
            structureRenderCaches.clear();
        }
        StructureRenderCache built = buildStructureRenderCache(structureData);
        structureRenderCaches.put(structureData, built);
        return built;
    }

    private static StructureRenderCache buildStructureRenderCache(StructureNpcData structureData) {
        if (structureData == null || structureData.isEmpty()) {
            return StructureRenderCache.EMPTY;
        }

        List<StructureRenderCandidate> candidates = new ArrayList<>(structureData.partCount());
        // Sized at twice the part count, with a minimum of 16, to limit rehashing while the
        // positions are filled.
        Map<Long, class_2680> statesByPosition = new HashMap<>(Math.max(16, structureData.partCount() * 2));
        for (StructureNpcPart part : structureData.parts()) {
            if (part == null || part.blockData() == null) {
                continue;
            }
            class_2680 blockState = part.blockData().blockState();
            if (blockState == null || blockState.method_26215()) {
                continue;
            }

            int x = structureGridX(structureData, part);
            int y = structureGridY(part);
            int z = structureGridZ(structureData, part);
            candidates.add(new StructureRenderCandidate(part, blockState, x, y, z));
            // If two parts land on the same grid cell, the later one wins for neighbour lookups,
            // but both are still rendered as candidates.
            statesByPosition.put(structureGridKey(x, y, z), blockState);
        }
        if (candidates.isEmpty()) {
            return StructureRenderCache.EMPTY;
        }

        List<StructureRenderEntry> entries = new ArrayList<>(candidates.size());
        for (StructureRenderCandidate candidate : candidates) {
            class_2680 blockState = candidate.blockState();
            // Blocks for which method_26216 is false skip neighbour culling and always draw all
            // six directions.
            if (!blockState.method_26216()) {
                // The shared STRUCTURE_FACE_DIRECTIONS array is stored directly, so no caller may
                // modify visibleFaces.
                entries.add(new StructureRenderEntry(candidate.part(), blockState, true, STRUCTURE_FACE_DIRECTIONS));
                continue;
            }

            List<class_2350> visibleFaces = new ArrayList<>(STRUCTURE_FACE_DIRECTIONS.length);
            for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
                class_2680 neighborState = statesByPosition.get(structureGridKey(
                        candidate.x() + direction.method_10148(),
                        candidate.y() + direction.method_10164(),
                        candidate.z() + direction.method_10165()));
                if (!isStructureFaceOccluded(blockState, neighborState, direction)) {
                    visibleFaces.add(direction);
                }
            }
            // A block whose six faces are all occluded gets no entry at all, so its direction-less
            // general quads are skipped too.
            if (!visibleFaces.isEmpty()) {
                entries.add(new StructureRenderEntry(
                        candidate.part(),
                        blockState,
                        false,
                        visibleFaces.toArray(class_2350[]::new)));
            }
        }

        // An immutable list, since the result is cached and shared across frames.
        return entries.isEmpty() ? StructureRenderCache.EMPTY : new StructureRenderCache(List.copyOf(entries));
    }

    /**
     * A missing or air neighbour never hides a face. Otherwise the face is hidden if method_26187
     * says so for this direction, or if both blocks pass method_26216.
     */
    private static boolean isStructureFaceOccluded(class_2680 blockState, class_2680 neighborState, class_2350 direction) {
        if (blockState == null || neighborState == null || neighborState.method_26215()) {
            return false;
        }
        if (blockState.method_26187(neighborState, direction)) {
            return true;
        }
        return blockState.method_26216() && neighborState.method_26216();
    }

    private static int structureGridX(StructureNpcData structureData, StructureNpcPart part) {
        // Shifts by half the footprint and floors onto the integer grid. For example, sizeX 3 and
        // offsetX -1.0 give floor(0.5) = 0.
        return (int) Math.floor(part.offsetX() + structureData.sizeX() / 2.0);
    }

    private static int structureGridY(StructureNpcPart part) {
        // Y is rounded rather than floored and has no size shift. For example, offsetY 0.4 gives 0
        // and 0.6 gives 1.
        return (int) Math.round(part.offsetY());
    }

    private static int structureGridZ(StructureNpcData structureData, StructureNpcPart part) {
        return (int) Math.floor(part.offsetZ() + structureData.sizeZ() / 2.0);
    }

    // Packs 21 bits per axis into one key
    private static long structureGridKey(int x, int y, int z) {
        // Each axis keeps only its low 21 bits, two's complement. So -1 becomes 0x1FFFFF and does
        // not collide with small positive values. Coordinates that differ by a multiple of 2097152
        // produce the same key. The key is only used for equality lookups, never decoded back.
        return ((long) (x & 0x1FFFFF) << 42)
            | ((long) (y & 0x1FFFFF) << 21)
            | (z & 0x1FFFFFL);
    }

    private void renderStructureModelEntry(StructureRenderEntry entry,
            class_4587.class_4665 matrixEntry,
            Matrix4f positionMatrix,
            class_4597 consumers,
            int light,
            class_310 client,
            class_2338 tintPos,
            Map<class_2680, StructureModelQuads> modelQuads) {
        StructureNpcPart part = entry.part();
        if (part == null || entry.blockState() == null || entry.blockState().method_26215()) {
            return;
        }

        // The map lives for one renderStructureModel call only, so each distinct block state is
        // baked into quads once per frame.
        StructureModelQuads quads = modelQuads.computeIfAbsent(entry.blockState(),
            blockState -> structureModelQuads(blockState, client));
        if (quads.isEmpty()) {
            return;
        }

        // X and Z are shifted by half a block so the part is centred on its offset; Y stays at the
        // bottom face. This matches the -0.5 translate used for a single block.
        float offsetX = (float) (part.offsetX() - 0.5);
        float offsetY = (float) part.offsetY();
        float offsetZ = (float) (part.offsetZ() - 0.5);
        // A fresh set per part, so duplicate fire planes are only skipped within one block, not
        // across neighbouring fire blocks.
        Set<String> renderedFirePlanes = BlockNpcSpecials.isFireLike(entry.blockState()) ? new HashSet<>() : null;

        renderStructureBlockQuads(entry.blockState(),
                quads.generalQuads(),
                matrixEntry,
                positionMatrix,
                consumers,
                light,
                client,
                renderedFirePlanes,
                tintPos,
                offsetX,
                offsetY,
                offsetZ);

        // Blocks that skipped culling draw every direction, including faces against solid
        // neighbours.
        if (entry.renderAllFaces()) {
            for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
                renderStructureBlockQuads(entry.blockState(),
                        quads.faceQuads(direction),
                        matrixEntry,
                        positionMatrix,
                        consumers,
                        light,
                        client,
                        renderedFirePlanes,
                        tintPos,
                        offsetX,
                        offsetY,
                        offsetZ);
            }
            return;
        }

        for (class_2350 direction : entry.visibleFaces()) {
            renderStructureBlockQuads(entry.blockState(),
                    quads.faceQuads(direction),
                    matrixEntry,
                    positionMatrix,
                    consumers,
                    light,
                    client,
                    renderedFirePlanes,
                    tintPos,
                    offsetX,
                    offsetY,
                    offsetZ);
        }
    }

    private static StructureModelQuads structureModelQuads(class_2680 blockState, class_310 client) {
        if (blockState == null || blockState.method_26215() || client == null || client.method_1541() == null) {
            return StructureModelQuads.EMPTY;
        }

        class_1087 model = client.method_1541().method_3349(blockState);
        if (model == null) {
            return StructureModelQuads.EMPTY;
        }

        List<class_777> generalQuads = new ArrayList<>();
        EnumMap<class_2350, List<class_777>> faceQuads = new EnumMap<>(class_2350.class);
        for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
            faceQuads.put(direction, new ArrayList<>());
        }

        // A fixed seed of 0 picks the same model variant every time, so the cached quads stay
        // stable across frames.
        for (class_10889 modelPart : model.method_68512(class_5819.method_43049(0L))) {
            if (modelPart == null) {
                continue;
            }
            // A null direction yields the general quads, which are never face-culled.
            addBakedQuads(generalQuads, modelPart.method_68509(null));
            for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
                addBakedQuads(faceQuads.get(direction), modelPart.method_68509(direction));
            }
        }

        // Immutable copies, because these quads are shared through modelQuads for every part with
        // the same block state in this frame.
        EnumMap<class_2350, List<class_777>> immutableFaceQuads = new EnumMap<>(class_2350.class);
        for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
            immutableFaceQuads.put(direction, List.copyOf(faceQuads.get(direction)));
        }
        return new StructureModelQuads(List.copyOf(generalQuads), immutableFaceQuads);
    }

    private static void addBakedQuads(List<class_777> target, List<class_777> quads) {
        if (target == null || quads == null || quads.isEmpty()) {
            return;
        }
        target.addAll(quads);
    }

    private void renderStructureBlockQuads(class_2680 blockState,
            List<class_777> quads,
            class_4587.class_4665 entry,
            Matrix4f positionMatrix,
            class_4597 consumers,
            int light,
            class_310 client,
            Set<String> renderedFirePlanes,
            class_2338 tintPos,
            float offsetX,
            float offsetY,
            float offsetZ) {
        if (quads == null || quads.isEmpty()) {
            return;
        }
        for (class_777 quad : quads) {
            // Structure quads always pass frame 0 and the trailing true, unlike the single-block
            // path, which passes its own frame with zero offsets and false.
            renderAnimatedTextureBlockQuad(blockState,
                    quad,
                    entry,
                    positionMatrix,
                    consumers,
                    light,
                    0,
                    client,
                    renderedFirePlanes,
                    tintPos,
                    offsetX,
                    offsetY,
                    offsetZ,
                    true);
        }
    }

    private record StructureRenderCache(List<StructureRenderEntry> entries) {
        private static final StructureRenderCache EMPTY = new StructureRenderCache(List.of());
    }

    private record StructureRenderCandidate(StructureNpcPart part, class_2680 blockState, int x, int y, int z) {
    }

    /**
     * As a record with an array component, equals and hashCode compare visibleFaces by reference,
     * not by content.
     */
    private record StructureRenderEntry(StructureNpcPart part,
            class_2680 blockState,
            boolean renderAllFaces,
            class_2350[] visibleFaces) {
    }

    private record StructureModelQuads(List<class_777> generalQuads, Map<class_2350, List<class_777>> faceQuads) {
        /**
         * EMPTY uses Map.of(), so faceQuads falls back to an empty list through getOrDefault and
         * isEmpty tolerates a null lookup.
         */
        private static final StructureModelQuads EMPTY = new StructureModelQuads(List.of(), Map.of());

        private List<class_777> faceQuads(class_2350 direction) {
            return faceQuads.getOrDefault(direction, List.of());
        }

        private boolean isEmpty() {
            if (!generalQuads.isEmpty()) {
                return false;
            }
            for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
                List<class_777> quads = faceQuads.get(direction);
                if (quads != null && !quads.isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns true when the block was drawn through the texture override path; otherwise the caller falls back
     * to the regular block rendering.
     */
    private boolean renderAnimatedTextureBlockNpc(
        BlockNpcData blockData,
        TransformD renderTransform,
        class_4587 matrices,
        int light,
        class_2338 tintPos) {
        if (blockData == null || blockData.blockState() == null || matrices == null) {
            return false;
        }

        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.supportsTextureOverrideRendering(blockState)) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_1541() == null) {
            return false;
        }

        class_1087 model = client.method_1541().method_3349(blockState);
        // Returns false, so the caller falls back to the normal block path, when this model needs
        // no texture override.
        if (!blockModelNeedsTextureOverride(blockState, model)) {
            return false;
        }

        BlockNpcSpecialData specialData = blockData.specialData() != null
            ? blockData.specialData()
            : BlockNpcSpecialData.DEFAULT;
        // The stored frame is sanitized first, so an out-of-range value never reaches the quad
        // renderer.
        int frame = BlockNpcSpecialData.sanitizeTextureFrame(specialData.textureFrame());
        // Fire-like blocks ignore the passed light and use a fixed packed light value.
        int renderLight = BlockNpcSpecials.isFireLike(blockState) ? 15728880 : light;

        class_9799 sharedBuffer = new class_9799(262144);
        class_4597.class_4598 consumers = class_4597.method_22991(sharedBuffer);
        try {
            renderAnimatedTextureBlockModel(blockState, model, renderTransform, matrices, consumers, renderLight, frame, client, tintPos);
            consumers.method_22993();
        } finally {
            sharedBuffer.close();
        }
        return true;
    }

    private void renderAnimatedTextureBlockModel(class_2680 blockState, class_1087 model, TransformD renderTransform, class_4587 matrices, class_4597 consumers, int light, int frame, class_310 client, class_2338 tintPos) {
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);

            // Center the block horizontally on the origin
            matrices.method_46416(-0.5f, 0.0f, -0.5f);
            class_4587.class_4665 entry = matrices.method_23760();
            Matrix4f positionMatrix = entry.method_23761();

            Set<String> renderedFirePlanes = BlockNpcSpecials.isFireLike(blockState) ? new HashSet<>() : null;
            // Seed 0 here matches the structure path, so a block and a structure part pick the
            // same variant.
            for (class_10889 part : model.method_68512(class_5819.method_43049(0L))) {
                if (part == null) continue;

                renderAnimatedTextureBlockQuads(blockState, part.method_68509(null), entry, positionMatrix, consumers, light, frame, client, renderedFirePlanes, tintPos);
                for (class_2350 direction : class_2350.values()) {
                    renderAnimatedTextureBlockQuads(blockState, part.method_68509(direction), entry, positionMatrix, consumers, light, frame, client, renderedFirePlanes, tintPos);
                }
            }
        } finally {
            matrices.method_22909();
        }
    }

    private void renderAnimatedTextureBlockQuads(class_2680 blockState, List<class_777> quads, class_4587.class_4665 entry, Matrix4f positionMatrix, class_4597 consumers, int light, int frame, class_310 client, Set<String> renderedFirePlanes, class_2338 tintPos) {
        if (quads == null || quads.isEmpty()) {
            return;
        }
        for (class_777 quad : quads) {
            renderAnimatedTextureBlockQuad(blockState, quad, entry, positionMatrix, consumers, light, frame, client, renderedFirePlanes, tintPos);
        }
    }

    private void renderAnimatedTextureBlockQuad(class_2680 blockState, class_777 quad, class_4587.class_4665 entry, Matrix4f positionMatrix, class_4597 consumers, int light, int frame, class_310 client, Set<String> renderedFirePlanes, class_2338 tintPos) {
        renderAnimatedTextureBlockQuad(blockState, quad, entry, positionMatrix, consumers, light, frame, client, renderedFirePlanes, tintPos, 0.0f, 0.0f, 0.0f, false);
    }

}
