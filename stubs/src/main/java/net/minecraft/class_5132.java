// Stand-in for Minecraft's DefaultAttributeContainer (class_5132): the base values of an entity
// type's attributes.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5132 {
    private final Map<class_6880<class_1320>, Double> baseValues;

    private class_5132(Map<class_6880<class_1320>, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public static class_5133 method_26861() {
        return new class_5133();
    }

    // Stand-in for DefaultAttributeContainer.Builder (class_5132.class_5133).
    public static class class_5133 {
        private final Map<class_6880<class_1320>, Double> baseValues = new LinkedHashMap<>();

        public class_5133 method_26868(class_6880<class_1320> attribute, double baseValue) {
            // Adding after method_26866 still works in this stub, unlike Minecraft's builder,
            // which throws once it is built.
            baseValues.put(attribute, baseValue);
            return this;
        }

        public class_5132 method_26866() {
            return new class_5132(baseValues);
        }
    }
}
