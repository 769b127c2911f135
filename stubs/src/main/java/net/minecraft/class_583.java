// Stand-in for Minecraft's EntityModel (class_583): a model posed from an entity render state.
package net.minecraft;

import java.util.function.Function;

public abstract class class_583<S extends class_10017> extends class_3879<S> {
    protected class_583(class_630 root) {
        this(root, texture -> null);
    }

    protected class_583(class_630 root, Function<class_2960, class_1921> layerFactory) {
        super(root, layerFactory);
    }
}
