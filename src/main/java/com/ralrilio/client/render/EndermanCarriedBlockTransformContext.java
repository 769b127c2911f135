/*
 * Keeps a per-thread stack of TransformF values, so nested code can push a transform, read the
 * innermost one through current, and pop it afterward. Reads fall back to TransformF.DEFAULT when
 * nothing is pushed, and the thread-local is cleared once the stack empties.
 */
package com.ralrilio.client.render;

import com.ralrilio.data.TransformF;

import java.util.ArrayDeque;
import java.util.Deque;

public final class EndermanCarriedBlockTransformContext {
    private static final ThreadLocal<Deque<TransformF>> TRANSFORMS = new ThreadLocal<Deque<TransformF>>();

    private EndermanCarriedBlockTransformContext() {
    }

    public static void push(TransformF transform) {
        Deque<TransformF> transforms = TRANSFORMS.get();
        if (transforms == null) {
            transforms = new ArrayDeque<TransformF>();
            TRANSFORMS.set(transforms);
        }
        // Null is stored as DEFAULT because ArrayDeque rejects null elements.
        transforms.push(transform != null ? transform : TransformF.DEFAULT);
    }

    public static void pop() {
        Deque<TransformF> transforms = TRANSFORMS.get();
        // An unmatched pop is tolerated and just clears the thread-local.
        if (transforms == null || transforms.isEmpty()) {
            TRANSFORMS.remove();
            return;
        }
        transforms.pop();
        if (transforms.isEmpty()) {
            TRANSFORMS.remove();
        }
    }

    public static TransformF current() {
        Deque<TransformF> transforms = TRANSFORMS.get();
        if (transforms == null || transforms.isEmpty()) {
            return TransformF.DEFAULT;
        }
        TransformF transform = transforms.peek();
        return transform != null ? transform : TransformF.DEFAULT;
    }
}
