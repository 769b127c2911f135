/*
 * Turns a held stack and an integer state index into a Resolved result for rendering. An empty
 * stack, or an index of 0 or below, yields no context. For certain items, resolve builds a use
 * context on a throwaway DummyLivingEntity configured as mid-use; for one item it instead returns
 * a modified stack with no context. createUsingContext converts a ticks-used count into the
 * dummy's remaining use time, and DummyHeldItemContext exposes the dummy through class_11566.
 * resolveItemUseTime returns the matching use time as a float for the same index.
 */
package com.ralrilio.client.frozen;

import net.minecraft.class_11566;
import net.minecraft.class_12123;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_638;
import net.minecraft.class_9278;
import net.minecraft.class_9334;

/**
 * Bridges NPC Studio's presentation-state ids onto vanilla real-player hand sway.
 *
 * <p>We attempt the richer vanilla hand-animation path for supported items, but all failures
 * collapse back to the same plain held-item render path.
 */
public final class FrozenHeldItemState {

    private FrozenHeldItemState() {
    }

    /**
     * handled records that resolve produced more than the plain stack; the three-argument
     * constructor derives it from whether a context exists.
     */
    public record Resolved(
            class_1799 stack,
            class_11566 context,
            boolean supported,
            boolean handled) {
        public Resolved(class_1799 stack, class_11566 context, boolean supported) {
            this(stack, context, supported, context != null);
        }
    }

    public static Resolved resolve(class_1799 stack, int stateIndex, class_1268 activeHand, class_1306 mainArm) {
        if (stack == null || stack.method_7960()) {
            // Null or empty input is replaced by class_1799.field_8037, with no context.
            return new Resolved(class_1799.field_8037, null, true, false);
        }
        if (stateIndex <= 0) {
            return new Resolved(stack, null, true, false);
        }

        class_1792 item = stack.method_7909();
        if (item == class_1802.field_8102) {
            // bowTicksForState maps state 1 to 5 ticks, state 2 to 14 and anything higher to 20;
            // with no loaded world the context is null and both flags are false.
            class_11566 context = createUsingContext(stack, bowTicksForState(stateIndex), activeHand, mainArm);
            return new Resolved(stack, context, context != null, context != null);
        }

        if (item == class_1802.field_8399) {
            // States above 2 are clamped to 2. State 1 stores one item and state 2 another in
            // field_49649, set on the stack returned by method_7972 rather than on the input.
            int state = Math.min(stateIndex, 2);
            class_1799 copy = stack.method_7972();
            copy.method_57379(class_9334.field_49649,
                    class_9278.method_57439(new class_1799(state == 1 ? class_1802.field_8107 : class_1802.field_8639)));
            return new Resolved(copy, null, true, true);
        }

        if (isSpearStack(stack)) {
            // Charge ticks are the state index clamped to 1 through the item's maximum; state 30
            // with a maximum of 20 gives 20.
            class_11566 context = createUsingContext(stack, spearChargeTicks(stack, stateIndex), activeHand, mainArm);
            return new Resolved(stack, context, context != null, context != null);
        }

        if (item == class_1802.field_8547 || item == class_1802.field_8255 || item == class_1802.field_27070) {
            // Remaining supported items use a fixed 5-tick use context.
            class_11566 context = createUsingContext(stack, 5, activeHand, mainArm);
            return new Resolved(stack, context, context != null, context != null);
        }

        return new Resolved(stack, null, true, false);
    }

    public static float resolveItemUseTime(class_1799 stack, int stateIndex) {
        if (stack == null || stack.method_7960() || stateIndex <= 0) {
            return 0.0f;
        }
        // For field_8399 stacks where class_1764.method_7781 holds, the use time is 0 whatever the
        // state.
        if (stack.method_31574(class_1802.field_8399) && class_1764.method_7781(stack)) {
            return 0.0f;
        }
        if (isSpearStack(stack)) {
            return spearChargeTicks(stack, stateIndex);
        }
        // Matches bowTicksForState: 1 gives 5, 2 gives 14, and 3 or more gives 20.
        return switch (stateIndex) {
            case 1 -> 5.0f;
            case 2 -> 14.0f;
            default -> 20.0f;
        };
    }

    /**
     * Returns null without a loaded world. Remaining use is the stack's maximum use minus
     * ticksUsed, floored at 0: a maximum of 100 with 5 ticks gives 95, and a maximum of 3 with 5
     * ticks gives 0.
     */
    private static class_11566 createUsingContext(class_1799 stack, int ticksUsed, class_1268 activeHand, class_1306 mainArm) {
        class_310 client = class_310.method_1551();
        class_638 world = client != null ? client.field_1687 : null;
        if (world == null || stack == null || stack.method_7960()) {
            return null;
        }

        // A new dummy on every call, so no use state carries over between resolves.
        DummyLivingEntity dummy = new DummyLivingEntity(world);
        int maxUse = stack.method_7935(dummy);
        dummy.configure(stack, Math.max(0, maxUse - ticksUsed), true, activeHand, mainArm);
        return new DummyHeldItemContext(dummy);
    }

    private static int bowTicksForState(int stateIndex) {
        return switch (stateIndex) {
            case 1 -> 5;
            case 2 -> 14;
            default -> 20;
        };
    }

    private static boolean isSpearStack(class_1799 stack) {
        return stack != null
                && !stack.method_7960()
                && (stack.method_31573(class_3489.field_63257) || stack.method_7976() == class_1839.field_8951);
    }

    private static int spearChargeTicks(class_1799 stack, int stateIndex) {
        // Clamps to the range 1 through the maximum; an index below 1 would still yield 1.
        return Math.max(1, Math.min(stateIndex, spearMaxChargeTicks(stack)));
    }

    private static int spearMaxChargeTicks(class_1799 stack) {
        class_12123 kinetic = stack != null ? stack.method_58694(class_9334.field_63632) : null;
        // Without the field_63632 component the maximum defaults to 20; a component value below 1
        // is raised to 1.
        return kinetic != null ? Math.max(1, kinetic.comp_4957()) : 20;
    }

    /**
     * Every method forwards to the wrapped entity, so the context reflects whatever the dummy was
     * configured with.
     */
    private static final class DummyHeldItemContext implements class_11566 {
        private final class_1309 entity;

        private DummyHeldItemContext(class_1309 entity) {
            this.entity = entity;
        }

        @Override
        public class_1937 method_73183() {
            return entity.method_73183();
        }

        @Override
        public class_243 method_73189() {
            return new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321());
        }

        @Override
        public float method_73188() {
            return entity.method_36454();
        }

        @Override
        public class_1309 method_72393() {
            return entity;
        }
    }

    /**
     * Only the use-related overrides carry state; when usingItem is false they report an empty
     * stack and zero time left.
     */
    private static final class DummyLivingEntity extends class_1309 {
        private class_1799 activeItem = class_1799.field_8037;
        private int useTimeLeft;
        private boolean usingItem;
        private class_1268 activeHand = class_1268.field_5808;
        private class_1306 mainArm = class_1306.field_6183;

        private DummyLivingEntity(class_638 world) {
            super(class_1299.field_6131, world);
        }

        private void configure(
                class_1799 stack,
                int useTimeLeft,
                boolean usingItem,
                class_1268 activeHand,
                class_1306 mainArm) {
            this.activeItem = stack;
            this.useTimeLeft = useTimeLeft;
            this.usingItem = usingItem;
            // A null hand or arm falls back to field_5808 or field_6183, the same values the
            // fields start with.
            this.activeHand = activeHand != null ? activeHand : class_1268.field_5808;
            this.mainArm = mainArm != null ? mainArm : class_1306.field_6183;
        }

        @Override
        public class_1306 method_6068() {
            return mainArm;
        }

        @Override
        public class_1268 method_6058() {
            return activeHand;
        }

        @Override
        public class_1799 method_6030() {
            return usingItem ? activeItem : class_1799.field_8037;
        }

        @Override
        public int method_6014() {
            return usingItem ? useTimeLeft : 0;
        }

        @Override
        public boolean method_6115() {
            return usingItem;
        }
    }
}
