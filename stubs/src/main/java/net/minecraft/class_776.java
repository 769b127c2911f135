// Stand-in for Minecraft's BlockRenderManager (class_776): the block models by state, and block
// drawing. No block models are loaded here, so every state has an empty model (no parts, no particle
// sprite) and drawing a block emits nothing.
package net.minecraft;

import java.util.List;

public class class_776 {
    private static final class_1087 EMPTY_MODEL = new class_1087() {
        @Override
        public void method_68513(class_5819 random, List<class_10889> parts) {
        }

        @Override
        public class_1058 method_68511() {
            return null;
        }
    };

    public class_1087 method_3349(class_2680 state) {
        return EMPTY_MODEL;
    }

    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
    }
}
