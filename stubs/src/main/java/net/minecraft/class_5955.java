// Stand-in for Minecraft's Oxidizable (class_5955): copper blocks that age.
package net.minecraft;

public interface class_5955 {
    // Stand-in for Oxidizable.OxidationLevel (class_5955$class_5811): the stages of copper's aging.
    enum class_5811 implements class_3542 {
        field_28704("unaffected"),
        field_28705("exposed"),
        field_28706("weathered"),
        field_28707("oxidized");

        private final String id;

        class_5811(String id) {
            this.id = id;
        }

        @Override
        public String method_15434() {
            return id;
        }
    }
}
