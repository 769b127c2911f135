// Stand-in for Fabric API's EntityModelLayerRegistry: the model data of the mods' entity model layers,
// added to the client's entity models when it loads them.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_5601;
import net.minecraft.class_5607;

public final class EntityModelLayerRegistry {
    private static final Map<class_5601, TexturedModelDataProvider> PROVIDERS = new LinkedHashMap<>();

    private EntityModelLayerRegistry() {
    }

    public static void registerModelLayer(class_5601 modelLayer, TexturedModelDataProvider provider) {
        PROVIDERS.put(modelLayer, provider);
    }

    /** The model data of every registered layer (stand-in host only). */
    public static Map<class_5601, class_5607> createModels() {
        Map<class_5601, class_5607> models = new LinkedHashMap<>();
        PROVIDERS.forEach((layer, provider) -> models.put(layer, provider.createModelData()));
        return models;
    }

    @FunctionalInterface
    public interface TexturedModelDataProvider {
        class_5607 createModelData();
    }
}
