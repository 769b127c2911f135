package com.ralrilio.client.frozen;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_11659;
import net.minecraft.class_11785;
import net.minecraft.class_1921;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4723;
import net.minecraft.class_630;
import net.minecraft.class_811;
import net.minecraft.class_918;

/**
 * Returns a JDK dynamic proxy of {@link class_11659} that intercepts the submit overloads
 * for model parts, models, items and custom geometry and routes them through the
 * {@link RecordingProvider}. Fluent calls return {@code proxy}; everything else returns
 * {@code null}.
 */
public final class BakingRenderQueue {
    private final RecordingProvider provider = new RecordingProvider();

    public class_11659 asQueue() {
        return (class_11659) Proxy.newProxyInstance(
            class_11659.class.getClassLoader(),
            new Class<?>[] {class_11659.class},
            this::dispatch
        );
    }

    public RecordingProvider getProvider() { return provider; }

    /**
     * Overloads are told apart only by parameter types, checked in this order. A new overload with
     * a matching prefix would be routed to an earlier branch.
     */
    private Object dispatch(Object proxy, Method method, Object[] args) throws Throwable {
        // object identity
        if (method.getDeclaringClass() == Object.class) {
            // Object methods are answered here so the proxy can be logged, hashed and compared
            // without reaching the submit branches; equals is identity.
            return switch (method.getName()) {
                case "toString" -> "BakingRenderQueueProxy";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> null;
            };
        }

        Class<?>[] paramTypes = method.getParameterTypes();

        // model part: (class_630, class_4587, class_1921, int light, int overlay, [class_1058], [boolean sheeted], [boolean glint], ...)
        if (paramTypes.length >= 5
            && paramTypes[0] == class_630.class
            && paramTypes[1] == class_4587.class
            && paramTypes[2] == class_1921.class) {
            class_630 part = (class_630) args[0];
            class_4587 matrices = (class_4587) args[1];
            class_1921 renderLayer = (class_1921) args[2];
            int light = (Integer) args[3];
            int overlay = (Integer) args[4];
            // The optional trailing arguments count only when present and of the right type;
            // otherwise they default to false.
            boolean sheeted = args.length > 6 && args[6] instanceof Boolean b && b;
            boolean hasGlint = args.length > 7 && args[7] instanceof Boolean b1 && b1;
            // The tint follows the glint flag, or directly the sprite in the overload without
            // sheeted and glint; -1 when no tint argument is given.
            int tint = args.length > 8 && args[8] instanceof Integer c ? c
                : args.length > 6 && args[6] instanceof Integer c6 ? c6 : -1;
            // With glint, capture the glint-wrapping consumer so glint vertices are recorded too.
            class_4588 consumer = hasGlint
                ? class_918.method_23181(provider, renderLayer, sheeted, true)
                : provider.method_73477(renderLayer);
            // The sprite wraps whichever consumer was chosen, so its texture mapping also applies
            // to glint vertices.
            if (args.length > 5 && args[5] instanceof class_1058 sprite) {
                consumer = sprite.method_24108(consumer);
            }
            // Start and end are paired through finally, so a throwing render still closes the
            // submission.
            provider.noteSubmissionStart(renderLayer, "modelPart");
            try {
                part.method_22699(matrices, consumer, light, overlay, tint);
            } finally {
                provider.noteSubmissionEnd();
            }
            return null;
        }

        // model: (class_3879, state, class_4587, class_1921, int light, int overlay, [int color], [class_1058], ...)
        if (paramTypes.length >= 6
            && paramTypes[0] == class_3879.class
            && paramTypes[2] == class_4587.class
            && paramTypes[3] == class_1921.class) {
            class_3879 model = (class_3879) args[0];
            Object state = args[1];
            class_4587 matrices = (class_4587) args[2];
            class_1921 renderLayer = (class_1921) args[3];
            int light = (Integer) args[4];
            int overlay = (Integer) args[5];

            class_4588 consumer = provider.method_73477(renderLayer);
            if (args.length > 7 && args[7] instanceof class_1058 sprite) {
                consumer = new class_4723(consumer, sprite);
            }

            try {
                // Poses the model from the state before rendering.
                model.method_2819(state);
            } catch (ClassCastException e) {
                // state does not fit this model; render with its current pose
            }
            // Defaults to -1 when no color argument is given.
            int color = args.length > 6 && args[6] instanceof Integer ? (Integer) args[6] : -1;

            provider.noteSubmissionStart(renderLayer, "model:" + ((Object) model).getClass().getSimpleName());
            try {
                model.method_62100(matrices, consumer, light, overlay, color);
            } finally {
                provider.noteSubmissionEnd();
            }
            return null;
        }

        // item: (class_4587, class_811, int light, int overlay, ?, int[] tints, List quads, class_1921, class_10444.class_10445)
        if (paramTypes.length == 9
            && paramTypes[0] == class_4587.class
            && paramTypes[1] == class_811.class) {
            class_1921 renderLayer = (class_1921) args[7];
            provider.noteSubmissionStart(renderLayer, "item");
            try {
                class_918.method_62476(
                    (class_811) args[1],
                    (class_4587) args[0],
                    provider,
                    (Integer) args[2],
                    (Integer) args[3],
                    (int[]) args[5],
                    (List) args[6],
                    renderLayer,
                    (class_10444.class_10445) args[8]
                );
            } finally {
                provider.noteSubmissionEnd();
            }
            return null;
        }

        // custom geometry: (class_4587, class_1921, class_11659.class_11660)
        if (paramTypes.length == 3
            && paramTypes[0] == class_4587.class
            && paramTypes[1] == class_1921.class) {
            class_4587 matrices = (class_4587) args[0];
            class_1921 renderLayer = (class_1921) args[1];
            class_11659.class_11660 custom = (class_11659.class_11660) args[2];
            class_4588 consumer = provider.method_73477(renderLayer);
            provider.noteSubmissionStart(renderLayer, "custom");
            try {
                // Passes the matrix stack's current entry, so custom geometry sees the transform
                // at submit time.
                custom.render(matrices.method_23760(), consumer);
            } finally {
                provider.noteSubmissionEnd();
            }
            return null;
        }

        // Fluent calls return the proxy itself.
        if (paramTypes.length == 1
            && paramTypes[0] == int.class
            && class_11785.class.isAssignableFrom(method.getReturnType())) {
            return proxy;
        }
        // Any other one-argument call is dropped.
        if (paramTypes.length == 1) return null;
        // No-argument calls returning the queue type also chain on the proxy.
        if (paramTypes.length == 0
            && class_11659.class.isAssignableFrom(method.getReturnType())) {
            return proxy;
        }
        return null;
    }
}
