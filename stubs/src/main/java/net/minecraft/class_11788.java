// Stand-in for Minecraft's BatchingRenderCommandQueue (class_11788): keeps the commands submitted
// at one order until the command renderers have replayed them and it is cleared. Each command keeps
// a copy of the matrix entry current at submit time.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_11788 implements class_11785 {
    private final class_11661 orderedQueueImpl;
    private final Map<class_1921, List<class_11661.class_11664>> customCommands = new LinkedHashMap<>();
    private final List<ModelSubmission> modelCommands = new ArrayList<>();
    private final List<class_11661.class_11668> itemCommands = new ArrayList<>();
    private boolean hasCommands;

    public class_11788(class_11661 orderedQueueImpl) {
        this.orderedQueueImpl = orderedQueueImpl;
    }

    @Override
    public void method_73483(class_4587 matrices, class_1921 renderLayer, class_11659.class_11660 customRenderer) {
        customCommands.computeIfAbsent(renderLayer, layer -> new ArrayList<>())
                .add(new class_11661.class_11664(matrices.method_23760().method_56822(), customRenderer));
        hasCommands = true;
    }

    @Override
    public <S> void method_73489(class_3879 model, S state, class_4587 matrices, class_1921 renderLayer, int light,
                                 int overlay, int outlineColor, class_11683.class_11792 crumblingOverlay) {
        modelCommands.add(new ModelSubmission(model, state, matrices.method_23760().method_56822(), renderLayer,
                light, overlay, outlineColor, crumblingOverlay));
        hasCommands = true;
    }

    @Override
    public void method_73480(class_4587 matrices, class_811 displayContext, int light, int overlay, int outlineColors,
                             int[] tintLayers, List<class_777> quads, class_1921 renderLayer,
                             class_10444.class_10445 glintType) {
        itemCommands.add(new class_11661.class_11668(matrices.method_23760().method_56822(), displayContext, light,
                overlay, outlineColors, tintLayers, quads, renderLayer, glintType));
        hasCommands = true;
    }

    public List<class_11661.class_11668> method_73522() {
        return itemCommands;
    }

    public Map<class_1921, List<class_11661.class_11664>> method_73525() {
        return customCommands;
    }

    public boolean method_73526() {
        return hasCommands;
    }

    public void method_73527() {
        customCommands.clear();
        modelCommands.clear();
        itemCommands.clear();
        hasCommands = false;
    }

    public void method_73528() {
    }

    private record ModelSubmission(class_3879 model, Object state, class_4587.class_4665 matricesEntry,
                                   class_1921 renderLayer, int light, int overlay, int outlineColor,
                                   class_11683.class_11792 crumblingOverlay) {
    }
}
