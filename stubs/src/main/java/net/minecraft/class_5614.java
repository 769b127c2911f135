// Stand-in for Minecraft's BlockEntityRendererFactory (class_5614): builds a block entity renderer.
package net.minecraft;

@FunctionalInterface
public interface class_5614<T extends class_2586, S extends class_11954> {
    class_827<T, S> create(class_5615 context);

    // Stand-in for BlockEntityRendererFactory.Context (class_5614$class_5615): what a block entity
    // renderer is built from (the baked entity model layers).
    class class_5615 {
        private final class_5599 entityModels;

        public class_5615(class_5599 entityModels) {
            this.entityModels = entityModels;
        }
    }
}
