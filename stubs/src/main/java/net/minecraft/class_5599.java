// Stand-in for Minecraft's LoadedEntityModels (class_5599): the model description of every entity model
// layer; method_32072 builds a fresh part tree for a layer.
package net.minecraft;

import java.util.Map;

public class class_5599 {
    private final Map<class_5601, class_5607> modelParts;

    public class_5599(Map<class_5601, class_5607> modelParts) {
        this.modelParts = Map.copyOf(modelParts);
    }

    public class_630 method_32072(class_5601 layer) {
        class_5607 data = modelParts.get(layer);
        if (data == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return data.method_32109();
    }
}
