/*
 * Records every call made on it as a compact opcode stream so the same geometry can be played back
 * later into another class_4588. Each call appends one opcode byte plus its arguments to a float
 * or int array. Replay walks the opcodes in order, reading arguments through two cursors that
 * advance by the same amounts they were pushed. Each position call also checks BoneScope.current()
 * and, when the value changes, closes a BoneSegment holding start offsets into all three arrays,
 * so replayBone can play back just one bone's slice. finishBoneSegments must run after capture to
 * close the last open segment, or that tail is missing from the table.
 */
package com.ralrilio.client.frozen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_4588;

public final class RecordingVertexConsumer implements class_4588 {

    /**
     * Each opcode implies a fixed argument layout: vertex and normal take 3 floats, texture 2
     * floats, line width 1 float, RGBA color 4 ints, packed color 1 int, overlay and light 2 ints.
     * Changing a value or layout means updating the push methods, replay and replayBone together.
     */
    static final byte OP_VERTEX     = 1;
    static final byte OP_COLOR_RGBA = 2;
    static final byte OP_COLOR_INT  = 3;      // packed int color
    static final byte OP_TEXTURE    = 4;
    static final byte OP_OVERLAY    = 5;
    static final byte OP_LIGHT      = 6;
    static final byte OP_NORMAL     = 7;
    static final byte OP_LINE_WIDTH = 8;

    /**
     * Per-bone slice of opcode + float + int + vertex-index ranges.
     * Stored when the currently-active {@link BoneScope} bone
     * transitions, everything emitted while that bone was the
     * active scope is "owned" by it.
     */
    public record BoneSegment(
            String  bone,
            int     firstOpcodeIndex,
            int     firstFloatIndex,
            int     firstIntIndex,
            int     firstVertexIndex,
            int     opcodeCount,
            int     vertexCount) { }

    /**
     * The arrays double when full, so the counts, not the array lengths, mark the end of recorded
     * data.
     */
    private byte[]  opcodes  = new byte[64];
    private int     opcodeCount;

    private float[] floats   = new float[256];
    private int     floatCount;

    private int[]   ints     = new int[128];
    private int     intCount;

    // ---- per-bone tracking -----------------------------------------------

    private final List<BoneSegment> boneSegments = new ArrayList<>();
    /**
     * Bone of the segment currently open; null means no segment is open and nothing is being
     * attributed.
     */
    private String activeBone;
    private int    activeBoneStartOpcodes;
    private int    activeBoneStartFloats;
    private int    activeBoneStartInts;
    private int    activeBoneStartVertices;
    /**
     * Counts position calls separately from opcodeCount, since one vertex usually spans several
     * opcodes.
     */
    private int    vertexEmissions;

    /**
     * The capacity check runs before the write, so index opcodeCount is always in range; the 65th
     * opcode grows the array from 64 to 128.
     */
    private void pushOp(byte op) {
        if (opcodeCount == opcodes.length) {
            opcodes = Arrays.copyOf(opcodes, opcodes.length * 2);
        }
        opcodes[opcodeCount++] = op;
    }

    private void pushFloat(float v) {
        if (floatCount == floats.length) {
            floats = Arrays.copyOf(floats, floats.length * 2);
        }
        floats[floatCount++] = v;
    }

    private void pushInt(int v) {
        if (intCount == ints.length) {
            ints = Arrays.copyOf(ints, ints.length * 2);
        }
        ints[intCount++] = v;
    }

    /**
     * If the current {@link BoneScope} bone changed, close the previous
     * bone's segment and start tracking a new one from here.
     */
    private void reconcileBoneScope() {
        String currentBone = BoneScope.current();
        // Objects.equals treats two nulls as equal, so consecutive vertices outside any bone open
        // no segment.
        if (Objects.equals(currentBone, activeBone)) return;
        if (activeBone != null) {
            int opsDelta   = opcodeCount - activeBoneStartOpcodes;
            int vertsDelta = vertexEmissions - activeBoneStartVertices;
            // Spans in which nothing was recorded are not stored.
            if (opsDelta > 0 || vertsDelta > 0) {
                boneSegments.add(new BoneSegment(
                        activeBone,
                        activeBoneStartOpcodes,
                        activeBoneStartFloats,
                        activeBoneStartInts,
                        activeBoneStartVertices,
                        opsDelta,
                        vertsDelta));
            }
        }
        // The new segment starts at the current array ends, before this vertex's opcode is pushed,
        // so this vertex and the attribute calls after it belong to the new bone.
        activeBone              = currentBone;
        activeBoneStartOpcodes  = opcodeCount;
        activeBoneStartFloats   = floatCount;
        activeBoneStartInts     = intCount;
        activeBoneStartVertices = vertexEmissions;
    }

    /** Close any in-flight bone segment. Call after capture ends. */
    public List<BoneSegment> finishBoneSegments() {
        if (activeBone != null) {
            int opsDelta   = opcodeCount - activeBoneStartOpcodes;
            int vertsDelta = vertexEmissions - activeBoneStartVertices;
            if (opsDelta > 0 || vertsDelta > 0) {
                boneSegments.add(new BoneSegment(
                        activeBone,
                        activeBoneStartOpcodes,
                        activeBoneStartFloats,
                        activeBoneStartInts,
                        activeBoneStartVertices,
                        opsDelta,
                        vertsDelta));
            }
            // With activeBone cleared, a second call adds nothing; vertices recorded afterwards
            // open a fresh segment on the next position call if a bone is current.
            activeBone = null;
        }
        // Returns the live list, not a copy.
        return boneSegments;
    }

    /**
     * Replay only the geometry that belongs to {@code bone} into
     * {@code target}. No-op if the recorder never saw that bone.
     */
    public void replayBone(class_4588 target, String bone) {
        // A bone may own several segments if the scope left and came back; all of them replay in
        // recorded order.
        for (BoneSegment seg : boneSegments) {
            if (!Objects.equals(seg.bone(), bone)) continue;
            // The stored float and int offsets let decoding start mid-stream without walking
            // earlier opcodes; a segment that follows one vertex and one RGBA color begins at
            // float 3 and int 4.
            int fi = seg.firstFloatIndex();
            int ii = seg.firstIntIndex();
            int end = seg.firstOpcodeIndex() + seg.opcodeCount();
            for (int i = seg.firstOpcodeIndex(); i < end; i++) {
                byte op = opcodes[i];
                switch (op) {
                    case OP_VERTEX -> {
                        target.method_22912(floats[fi], floats[fi + 1], floats[fi + 2]);
                        fi += 3;
                    }
                    case OP_COLOR_RGBA -> {
                        target.method_1336(ints[ii], ints[ii + 1], ints[ii + 2], ints[ii + 3]);
                        ii += 4;
                    }
                    case OP_COLOR_INT -> {
                        target.method_39415(ints[ii]);
                        ii += 1;
                    }
                    case OP_TEXTURE -> {
                        target.method_22913(floats[fi], floats[fi + 1]);
                        fi += 2;
                    }
                    case OP_OVERLAY -> {
                        target.method_60796(ints[ii], ints[ii + 1]);
                        ii += 2;
                    }
                    case OP_LIGHT -> {
                        target.method_22921(ints[ii], ints[ii + 1]);
                        ii += 2;
                    }
                    case OP_NORMAL -> {
                        target.method_22914(floats[fi], floats[fi + 1], floats[fi + 2]);
                        fi += 3;
                    }
                    case OP_LINE_WIDTH -> {
                        target.method_75298(floats[fi]);
                        fi += 1;
                    }
                    // pushOp is private and only ever receives the constants above, so this branch
                    // fires only if the arrays disagree.
                    default -> throw new IllegalStateException(
                        "Unknown recorded opcode in bone segment: " + op);
                }
            }
        }
    }

    /** Bone-segment table. */
    public List<BoneSegment> boneSegments() { return boneSegments; }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        // Bone changes are detected only here, so attribute calls never start a segment by
        // themselves.
        reconcileBoneScope();
        pushOp(OP_VERTEX);
        pushFloat(x);
        pushFloat(y);
        pushFloat(z);
        vertexEmissions++;
        return this;
    }

    @Override
    public class_4588 method_1336(int r, int g, int b, int a) {
        pushOp(OP_COLOR_RGBA);
        pushInt(r);
        pushInt(g);
        pushInt(b);
        pushInt(a);
        return this;
    }

    @Override
    public class_4588 method_39415(int rgba) {
        pushOp(OP_COLOR_INT);
        pushInt(rgba);
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        pushOp(OP_TEXTURE);
        pushFloat(u);
        pushFloat(v);
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        pushOp(OP_OVERLAY);
        pushInt(u);
        pushInt(v);
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        pushOp(OP_LIGHT);
        pushInt(u);
        pushInt(v);
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        pushOp(OP_NORMAL);
        pushFloat(x);
        pushFloat(y);
        pushFloat(z);
        return this;
    }

    @Override
    public class_4588 method_75298(float w) {
        pushOp(OP_LINE_WIDTH);
        pushFloat(w);
        return this;
    }

    // ---- introspection ---------------------------------------------------

    public int opcodeCount()  { return opcodeCount; }

    /** Number of {@link #method_22912} calls (one per emitted vertex). */
    public int vertexCount()  { return vertexEmissions; }

    /**
     * Counts opcodes, so a stream holding only attribute calls and no vertex is still non-empty.
     */
    public boolean isEmpty()  { return opcodeCount == 0; }

    // ---- replay ----------------------------------------------------------

    public void replay(class_4588 target) {
        // The two cursors advance by exactly what each opcode pushed; a vertex, RGBA color,
        // texture sequence reads floats 0-2, then ints 0-3, then floats 3-4.
        int fi = 0;
        int ii = 0;
        // Replay only reads recorded state, so the same recording can be replayed into several
        // targets.
        for (int i = 0; i < opcodeCount; i++) {
            byte op = opcodes[i];
            switch (op) {
                case OP_VERTEX -> {
                    target.method_22912(floats[fi], floats[fi + 1], floats[fi + 2]);
                    fi += 3;
                }
                case OP_COLOR_RGBA -> {
                    target.method_1336(ints[ii], ints[ii + 1], ints[ii + 2], ints[ii + 3]);
                    ii += 4;
                }
                case OP_COLOR_INT -> {
                    target.method_39415(ints[ii]);
                    ii += 1;
                }
                case OP_TEXTURE -> {
                    target.method_22913(floats[fi], floats[fi + 1]);
                    fi += 2;
                }
                case OP_OVERLAY -> {
                    target.method_60796(ints[ii], ints[ii + 1]);
                    ii += 2;
                }
                case OP_LIGHT -> {
                    target.method_22921(ints[ii], ints[ii + 1]);
                    ii += 2;
                }
                case OP_NORMAL -> {
                    target.method_22914(floats[fi], floats[fi + 1], floats[fi + 2]);
                    fi += 3;
                }
                case OP_LINE_WIDTH -> {
                    target.method_75298(floats[fi]);
                    fi += 1;
                }
                default -> throw new IllegalStateException(
                    "Unknown recorded opcode: " + op);
            }
        }
    }
}
