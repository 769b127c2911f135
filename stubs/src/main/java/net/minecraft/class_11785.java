// Stand-in for Minecraft's RenderCommandQueue (class_11785): where renderers submit what they draw
// (custom geometry, models, items), to be replayed later by the command renderers.
package net.minecraft;

import java.util.List;

public interface class_11785 {
    void method_73483(class_4587 matrices, class_1921 renderLayer, class_11659.class_11660 customRenderer);

    <S> void method_73489(class_3879 model, S state, class_4587 matrices, class_1921 renderLayer, int light,
                          int overlay, int outlineColor, class_11683.class_11792 crumblingOverlay);

    void method_73480(class_4587 matrices, class_811 displayContext, int light, int overlay, int outlineColors,
                      int[] tintLayers, List<class_777> quads, class_1921 renderLayer, class_10444.class_10445 glintType);
}
