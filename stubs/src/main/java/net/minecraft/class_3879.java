// Stand-in for Minecraft's Model (class_3879): a part tree with its render layer factory. Real: the part
// tree and its reset; drawing walks the tree and writes nothing. method_2819 (setAngles) takes the
// erased state type, as the intermediary descriptor has it, so the mod's bridge-style overrides compile.
package net.minecraft;

import java.util.List;
import java.util.function.Function;

public abstract class class_3879<S> {
    private final class_630 root;
    private final Function<class_2960, class_1921> layerFactory;
    private final List<class_630> parts;

    public class_3879(class_630 root, Function<class_2960, class_1921> layerFactory) {
        this.root = root;
        this.layerFactory = layerFactory;
        this.parts = root.method_32088();
    }

    public final class_1921 method_23500(class_2960 texture) {
        return layerFactory.apply(texture);
    }

    /** Poses the model for a render state; the base only resets every part to its default transform. */
    public void method_2819(Object state) {
        method_63514();
    }

    public final void method_60879(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        method_62100(matrices, vertices, light, overlay, -1);
    }

    public void method_62100(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        root.method_22699(matrices, vertices, light, overlay, color);
    }

    public final class_630 method_63512() {
        return root;
    }

    public final List<class_630> method_63513() {
        return parts;
    }

    public final void method_63514() {
        for (class_630 part : parts) {
            part.method_41923();
        }
    }
}
