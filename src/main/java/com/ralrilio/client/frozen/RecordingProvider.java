package com.ralrilio.client.frozen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * Implementation of {@link class_4597} that captures every piece
 * of geometry submitted to it.
 *
 * <p>Two things are recorded:
 *
 * <ol>
 *   <li>The raw vertex data, one {@link RecordingVertexConsumer}
 *       per unique {@link class_1921}. After capture each consumer
 *       can be replayed into any real {@code class_4588}.</li>
 *   <li>The per-submission log: ordered list of
 *       {@code (layer, kind, opcodes, vertices)} entries,
 *       in submission order.</li>
 * </ol>
 */
public final class RecordingProvider implements class_4597 {

    /** Submission metadata — one entry per layer-submission call. */
    public record Submission(
            class_1921 layer,
            String     kind,
            int        opcodes,
            int        vertices) { }

    /**
     * LinkedHashMap keeps layers in the order they were first requested; capturedLayers and
     * replayInto both follow that order.
     */
    private final Map<class_1921, RecordingVertexConsumer> consumers   = new LinkedHashMap<>();
    /**
     * Returned as-is by submissions(), so callers see later additions and can modify it.
     */
    private final List<Submission>                          submissions = new ArrayList<>();

    // Pending submission state; the start call snapshots the layer's
    // opcode and vertex counts so the end call can record the deltas.
    private class_1921  pendingLayer;
    private String      pendingKind;
    private int         pendingOpcodesBefore;
    private int         pendingVerticesBefore;

    /** {@inheritDoc} */
    @Override
    public class_4588 method_73477(class_1921 layer) {
        // A repeated request for an equal layer returns the same recorder, so all of that layer's
        // geometry lands in one stream.
        return consumers.computeIfAbsent(layer, l -> new RecordingVertexConsumer());
    }

    /**
     * Mark the start of a layer submission. When
     * {@link #noteSubmissionEnd()} is called we record the opcodes
     * and vertices produced in between.
     */
    public void noteSubmissionStart(class_1921 layer, String kind) {
        pendingLayer          = layer;
        pendingKind           = kind;
        RecordingVertexConsumer c = consumers.get(layer);
        // A layer not requested yet counts from zero, so if it is first requested before the end
        // call, its whole count becomes the delta.
        pendingOpcodesBefore  = c != null ? c.opcodeCount() : 0;
        pendingVerticesBefore = c != null ? c.vertexCount() : 0;
    }

    /** Close out the current submission's opcode + vertex span. */
    public void noteSubmissionEnd() {
        // An end with no matching start, or a second end, records nothing. A second start before
        // an end replaces the first, which is then never recorded.
        if (pendingLayer == null) return;
        RecordingVertexConsumer c = consumers.get(pendingLayer);
        int opcodesAfter  = c != null ? c.opcodeCount()  : 0;
        int verticesAfter = c != null ? c.vertexCount() : 0;
        submissions.add(new Submission(
                pendingLayer,
                pendingKind,
                opcodesAfter - pendingOpcodesBefore,
                verticesAfter - pendingVerticesBefore));
        pendingLayer = null;
        pendingKind  = null;
    }

    /** Ordered list of submissions captured so far. */
    public List<Submission> submissions() { return submissions; }

    /** Set of layers seen during capture, in first-drawn order. */
    public Set<class_1921> capturedLayers() { return consumers.keySet(); }

    /** Sum of opcodes across every captured layer. */
    public int totalOpcodes() {
        int total = 0;
        for (RecordingVertexConsumer c : consumers.values()) total += c.opcodeCount();
        return total;
    }

    /** Sum of emitted vertices across every captured layer. */
    public int totalVertices() {
        int total = 0;
        for (RecordingVertexConsumer c : consumers.values()) total += c.vertexCount();
        return total;
    }

    /** How many unique layers the recorder saw. */
    public int layerCount() { return consumers.size(); }

    /** True iff the recorder captured zero opcodes. */
    public boolean isEmpty() { return consumers.isEmpty() || totalOpcodes() == 0; }

    /**
     * Replay every captured layer's opcode stream into the
     * consumer the given provider returns for that layer.
     */
    public void replayInto(class_4597 target) {
        for (Map.Entry<class_1921, RecordingVertexConsumer> e : consumers.entrySet()) {
            // Replays layer by layer, each layer's full stream in one call, not in submission
            // order.
            class_4588 realConsumer = target.method_73477(e.getKey());
            e.getValue().replay(realConsumer);
        }
    }
}
