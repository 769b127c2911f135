// Stand-in for Minecraft's WorldRenderer (class_761): draws the world. It keeps the camera-tracking
// fields and parts the mod reads and restores. A frame extracts and submits each entity's render
// state through its renderer (all but the camera's own entity in first person), between Fabric's
// start-main and after-entities events, then each block entity's; drawing the submitted commands is
// a no-op here.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public class class_761 implements AutoCloseable {
    private final class_11658 field_61737 = new class_11658();
    private final class_769 field_4112 = new class_769();
    private final class_846 field_45614 = new class_846();
    private double field_4069 = Double.MIN_VALUE;
    private double field_4081 = Double.MIN_VALUE;
    private double field_4096 = Double.MIN_VALUE;
    private double field_4115 = Double.MIN_VALUE;
    private double field_4064 = Double.MIN_VALUE;
    private int field_4084 = Integer.MIN_VALUE;
    private int field_4105 = Integer.MIN_VALUE;
    private int field_4121 = Integer.MIN_VALUE;
    private class_2338 field_54160;
    private final class_9955 cloudRenderer = new class_9955();

    // The stand-in world has no light engine, so every position is fully lit (block and sky 15).
    public static int method_23794(class_1920 world, class_2338 pos) {
        return class_765.method_23687(15, 15);
    }

    public void method_3254() {
    }

    /** reload: rebuilds the chunk meshes; none are built here. */
    public void method_3279() {
    }

    /** render: the world's frame. */
    public void method_22710(class_9922 allocator, class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
                             Matrix4f positionMatrix, Matrix4f basicProjectionMatrix, Matrix4f projectionMatrix,
                             GpuBufferSlice fogBuffer, Vector4f fogColor, boolean renderSky) {
        method_74752(camera, new class_4604(), false);
        method_62218(fogColor);
        class_310 client = class_310.method_1551();
        class_4587 matrices = new class_4587();
        WorldRenderContext context = new WorldRenderContext() {
            @Override
            public class_757 gameRenderer() {
                return client.field_1773;
            }

            @Override
            public class_4587 matrices() {
                return matrices;
            }

            @Override
            public class_4597 consumers() {
                return client.method_22940().method_23000();
            }
        };
        WorldRenderEvents.START_MAIN.invoker().startMain(context);
        class_12075 cameraState = new class_12075();
        cameraState.field_63078 = camera.method_71156();
        cameraState.field_63081 = camera.method_23767();
        class_11661 queue = client.field_1773.method_72911().method_73003();
        float tickDelta = tickCounter.method_60637(true);
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (entity != camera.method_19331() || camera.method_19333()) {
                renderEntity(client.method_1561(), entity, tickDelta, camera.method_71156(), matrices, queue, cameraState);
            }
        }
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
        class_243 cameraPos = camera.method_71156();
        for (class_2586 blockEntity : List.copyOf(client.field_1687.blockEntities().values())) {
            class_11954 state = client.method_31975().method_74348(blockEntity, tickDelta, null);
            if (state != null) {
                matrices.method_22903();
                matrices.method_22904(state.field_62673.method_10263() - cameraPos.field_1352,
                        state.field_62673.method_10264() - cameraPos.field_1351, state.field_62673.method_10260() - cameraPos.field_1350);
                client.method_31975().method_3555(state, matrices, queue, cameraState);
                matrices.method_22909();
            }
        }
        client.field_1773.method_72911().method_73002();
    }

    private static <E extends class_1297> void renderEntity(class_898 dispatcher, E entity, float tickDelta, class_243 cameraPos,
            class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        renderState(dispatcher.method_3953(entity), entity, tickDelta, cameraPos, matrices, queue, cameraState);
    }

    private static <E extends class_1297, S extends class_10017> void renderState(class_897<? super E, S> renderer, E entity,
            float tickDelta, class_243 cameraPos, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        if (renderer == null) {
            return;
        }
        S state = renderer.method_62425(entity, tickDelta);
        matrices.method_22903();
        matrices.method_22904(state.field_53325 - cameraPos.field_1352, state.field_53326 - cameraPos.field_1351,
                state.field_53327 - cameraPos.field_1350);
        renderer.method_3936(state, matrices, queue, cameraState);
        matrices.method_22909();
    }

    /** Sets up the visible chunk sections for the camera and frustum; none are built here. */
    private void method_74752(class_4184 camera, class_4604 frustum, boolean hasForcedFrustum) {
    }

    /** Clears the main framebuffer to the fog colour; there is no framebuffer to clear here. */
    private void method_62218(Vector4f fogColor) {
    }

    // Marks every chunk section for rebuilding; none are built here.
    public void method_3292() {
    }

    public class_9955 method_62196() {
        return cloudRenderer;
    }

    @Override
    public void close() {
        cloudRenderer.close();
    }

    /** Schedules a chunk section to be rebuilt; the stand-in builds no chunk meshes. */
    private void method_16037(class_2338 pos, boolean important) {
    }
}
