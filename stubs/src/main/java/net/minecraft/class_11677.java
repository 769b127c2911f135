// Stand-in for Minecraft's EquipmentModelData (class_11677): one value per armour slot (head, chest, legs,
// feet), e.g. the model layers or the models of a set of armour.
package net.minecraft;

import java.util.function.Function;

public record class_11677<T>(T comp_4542, T comp_4543, T comp_4544, T comp_4545) {
    public T method_72959(class_1304 slot) {
        return switch (slot) {
            case field_6169 -> comp_4542;
            case field_6174 -> comp_4543;
            case field_6172 -> comp_4544;
            case field_6166 -> comp_4545;
            default -> throw new IllegalArgumentException("No model data for slot " + slot);
        };
    }

    public <U> class_11677<U> method_72962(Function<? super T, ? extends U> mapper) {
        return new class_11677<>(mapper.apply(comp_4542), mapper.apply(comp_4543), mapper.apply(comp_4544),
                mapper.apply(comp_4545));
    }

    /** Builds the part tree of each layer and turns it into a model. */
    public static <M> class_11677<M> method_72961(class_11677<class_5601> layers, class_5599 models,
            Function<class_630, ? extends M> modelFactory) {
        return layers.method_72962(layer -> modelFactory.apply(models.method_32072(layer)));
    }
}
