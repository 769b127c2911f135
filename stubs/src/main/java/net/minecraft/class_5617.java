// Stand-in for Minecraft's EntityRendererFactory (class_5617): builds an entity renderer from a context.
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T, ?> create(class_5618 context);

    // Stand-in for EntityRendererFactory.Context (class_5617$class_5618): what a renderer is built from
    // (the dispatcher, the baked entity model layers, the equipment renderer, the player skin cache).
    class class_5618 {
        private final class_898 dispatcher;
        private final class_5599 entityModels;
        private final class_10197 equipmentRenderer;
        private final class_11786 playerSkinCache;

        public class_5618(class_898 dispatcher, class_5599 entityModels, class_10197 equipmentRenderer,
                class_11786 playerSkinCache) {
            this.dispatcher = dispatcher;
            this.entityModels = entityModels;
            this.equipmentRenderer = equipmentRenderer;
            this.playerSkinCache = playerSkinCache;
        }

        public class_898 method_32166() {
            return dispatcher;
        }

        public class_5599 method_32170() {
            return entityModels;
        }

        public class_630 method_32167(class_5601 layer) {
            return entityModels.method_32072(layer);
        }

        public class_10197 method_64072() {
            return equipmentRenderer;
        }

        public class_11786 method_73540() {
            return playerSkinCache;
        }
    }
}
