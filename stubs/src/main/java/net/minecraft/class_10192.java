// Stand-in for Minecraft's EquippableComponent (class_10192): the slot an item is worn in and the
// equipment asset it shows.
package net.minecraft;

import java.util.Optional;

public record class_10192(class_1304 comp_3174, Optional<class_5321<class_10394>> comp_3176, boolean comp_3181) {
    public static class_10217 method_64202(class_1304 slot) {
        return new class_10217(slot);
    }

    // Stand-in for EquippableComponent.Builder (class_10192$class_10217).
    public static final class class_10217 {
        private final class_1304 slot;
        private boolean damageOnHurt = true;

        private class_10217(class_1304 slot) {
            this.slot = slot;
        }

        public class_10217 method_64210(boolean damageOnHurt) {
            this.damageOnHurt = damageOnHurt;
            return this;
        }

        public class_10192 method_64203() {
            return new class_10192(slot, Optional.empty(), damageOnHurt);
        }
    }
}
