// Stand-in for Minecraft's Item (class_1792): a kind of item, with the default data components its
// settings give it. As in Minecraft since 1.21.2, the settings must name the item's registry key.
// The use action and use time stand for the use behaviour that Minecraft's item subclasses carry.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class class_1792 implements class_1935 {
    private final class_5321<class_1792> key;
    private final class_9335 components;
    final class_1839 useAction;
    final int maxUseTime;

    public class_1792(class_1793 settings) {
        this.key = Objects.requireNonNull(settings.key, "Item id not set");
        this.components = new class_9335(null);
        settings.components.forEach(this::setDefault);
        this.useAction = settings.useAction;
        this.maxUseTime = settings.maxUseTime;
    }

    @SuppressWarnings("unchecked")
    private <T> void setDefault(class_9331<?> type, Object value) {
        components.set((class_9331<T>) type, (T) value);
    }

    public class_9323 method_57347() {
        return components;
    }

    /** The slot the item is worn in (its equippable component), or null. */
    class_1304 equipSlot() {
        class_10192 equippable = components.method_57829(class_9334.field_54196);
        return equippable == null ? null : equippable.comp_3174();
    }

    /** useOnBlock: a plain item does nothing on a block. */
    public class_1269 method_7884(class_1838 context) {
        return class_1269.field_5811;
    }

    /** useOnEntity: a plain item does nothing on an entity. */
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 entity, class_1268 hand) {
        return class_1269.field_5811;
    }

    /** use: a plain item does nothing when used in the air. */
    public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return class_1269.field_5811;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    @Override
    public String toString() {
        return key.method_29177().toString();
    }

    // Stand-in for Item.Settings (class_1792$class_1793).
    public static class class_1793 {
        private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();
        private class_5321<class_1792> key;
        class_1839 useAction = class_1839.field_8952;
        int maxUseTime;

        public class_1793 method_63686(class_5321<class_1792> key) {
            this.key = key;
            return this;
        }

        public <T> class_1793 method_57349(class_9331<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public class_1793 method_7889(int maxCount) {
            return method_57349(class_9334.field_50071, maxCount);
        }
    }
}
