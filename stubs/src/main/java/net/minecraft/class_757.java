// Stand-in for Minecraft's GameRenderer (class_757): owns the camera, the world render state, the
// global shader settings and the diffuse lighting. Rendering a frame draws nothing here.
package net.minecraft;

public class class_757 implements AutoCloseable {
    private final class_4184 camera = new class_4184();
    private final class_11658 field_61732 = new class_11658();
    private final class_11284 field_60104 = new class_11284();
    private final class_308 field_60103 = new class_308();

    public class_4184 method_19418() {
        return camera;
    }

    /** The field of view in degrees: the options' value, with none of the game's effects on it. */
    private float method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        class_310 client = class_310.method_1551();
        return client == null || client.field_1690 == null ? 70.0F : client.field_1690.method_41808().method_41753();
    }

    // Updates the camera for the coming frame; with no world view to follow here, the camera keeps
    // what was set on it.
    public void method_76295(class_9779 tickCounter) {
    }

    public void method_3188(class_9779 tickCounter) {
    }

    @Override
    public void close() {
        field_60103.close();
    }
}
