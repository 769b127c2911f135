// Stand-in for Minecraft's GameRenderer (class_757): owns the camera, the world render state, the
// global shader settings and the diffuse lighting, and finds the crosshair target. A frame updates
// the crosshair target and the camera, renders the world (its entities and Fabric's world render
// events), then the HUD; nothing is drawn.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class class_757 implements AutoCloseable {
    /** viewDistanceBlocks: the options' default render distance of 12 chunks */
    private final float field_4025 = 12 * 16;
    private final class_4184 camera = new class_4184();
    private final class_11658 field_61732 = new class_11658();
    private final class_11284 field_60104 = new class_11284();
    private final class_308 field_60103 = new class_308();
    private final class_11684 entityRenderDispatcher = new class_11684();

    public class_4184 method_19418() {
        return camera;
    }

    /** getDiffuseLighting */
    public class_308 method_71114() {
        return field_60103;
    }

    /** getEntityRenderDispatcher */
    public class_11684 method_72911() {
        return entityRenderDispatcher;
    }

    /** getBasicProjectionMatrix: the perspective for the window's aspect, from 0.05 to the far plane. */
    public Matrix4f method_22973(float fovDegrees) {
        class_1041 window = class_310.method_1551().method_22683();
        return new Matrix4f().perspective(fovDegrees * (float) (Math.PI / 180.0),
                (float) window.method_4489() / (float) window.method_4506(), 0.05F, method_32796());
    }

    /** getFarPlaneDistance */
    public float method_32796() {
        return field_4025 * 4.0F;
    }

    /** Updates the camera state of the coming frame: it follows the camera entity (the player unless another is set). */
    private void method_74920(float tickDelta) {
        class_310 client = class_310.method_1551();
        class_1297 focused = client.method_1560() != null ? client.method_1560() : client.field_1724;
        if (client.field_1687 != null && focused != null) {
            camera.method_19321(client.field_1687, focused, false, false, tickDelta);
        }
    }

    /** tick: once a client tick in a world, the camera's height eases toward its entity's eyes. */
    public void method_3182() {
        camera.method_19317();
    }

    /** render: the world, then the HUD, then the open screen (under the cursor's scaled position). */
    public void method_3192(class_9779 tickCounter, boolean tick) {
        class_310 client = class_310.method_1551();
        method_3188(tickCounter);
        class_332 context = new class_332(client);
        client.field_1705.method_1753(context, tickCounter);
        if (client.field_1755 != null) {
            int scale = client.method_22683().method_4495();
            client.field_1755.method_25394(context, (int) (client.field_1729.method_1603() / scale),
                    (int) (client.field_1729.method_1604() / scale), tickCounter.method_60637(false));
        }
    }

    /** bobView */
    private void method_3186(class_4587 matrices, float tickDelta) {
    }

    /** tiltViewWhenHurt */
    private void method_3198(class_4587 matrices, float tickDelta) {
    }

    /** renderHand */
    private void method_3172(float tickDelta, boolean sleeping, Matrix4f projectionMatrix) {
    }

    /** The field of view in degrees: the options' value, with none of the game's effects on it. */
    private float method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        class_310 client = class_310.method_1551();
        return client == null || client.field_1690 == null ? 70.0F : client.field_1690.method_41808().method_41753();
    }

    // Updates the camera for the coming frame.
    public void method_76295(class_9779 tickCounter) {
        method_74920(tickCounter.method_60637(true));
    }

    /**
     * updateCrosshairTarget: what the camera entity looks at within the player's reach becomes the
     * client's crosshair target (and its targeted entity when that is an entity).
     */
    public void method_3190(float tickDelta) {
        class_310 client = class_310.method_1551();
        class_1297 camera = client.method_1560();
        if (camera != null && client.field_1687 != null && client.field_1724 != null) {
            class_239 target = method_56153(camera, client.field_1724.method_55754(), client.field_1724.method_55755(), tickDelta);
            client.field_1765 = target;
            client.field_1692 = target instanceof class_3966 entityHit ? entityHit.method_17782() : null;
        }
    }

    /**
     * findCrosshairTarget: the first block along the look within the longer reach, or a hittable
     * entity that the look meets nearer than that block; each only within its own reach, else a miss.
     */
    private class_239 method_56153(class_1297 camera, double blockInteractionRange, double entityInteractionRange, float tickDelta) {
        double range = Math.max(blockInteractionRange, entityInteractionRange);
        class_243 eye = camera.method_31166(tickDelta);
        class_243 look = camera.method_5828(tickDelta);
        class_239 blockHit = camera.method_73183().method_17742(new class_3959(eye, eye.method_1019(look.method_1021(range)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, camera));
        double blockDistance = blockHit.method_17784().method_1025(eye);
        if (blockHit.method_17783() != class_239.class_240.field_1333) {
            range = Math.sqrt(blockDistance);
        } else {
            blockDistance = range * range;
        }
        class_243 end = eye.method_1019(look.method_1021(range));
        class_238 box = camera.method_5829().method_18804(look.method_1021(range)).method_1014(1.0);
        class_3966 entityHit = class_1675.method_18075(camera, eye, end, box, entity -> !entity.method_7325() && entity.method_5863(), blockDistance);
        return entityHit != null && entityHit.method_17784().method_1025(eye) < blockDistance
                ? method_56154(entityHit, eye, entityInteractionRange)
                : method_56154(blockHit, eye, blockInteractionRange);
    }

    /** ensureTargetInRange: a target beyond the reach is a miss where the ray met it. */
    private static class_239 method_56154(class_239 hitResult, class_243 cameraPos, double interactionRange) {
        class_243 pos = hitResult.method_17784();
        if (pos.method_1025(cameraPos) <= interactionRange * interactionRange) {
            return hitResult;
        }
        class_243 toward = pos.method_1020(cameraPos);
        return class_3965.method_17778(pos, class_2350.method_10142(toward.field_1352, toward.field_1351, toward.field_1350),
                class_2338.method_49638(pos));
    }

    /** renderWorld: the crosshair target and the camera are updated, then the world renderer renders the world from the camera. */
    public void method_3188(class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        method_3190(tickCounter.method_60637(true));
        method_76295(tickCounter);
        Matrix4f projection = method_22973(method_3196(camera, tickCounter.method_60637(true), true));
        client.field_1769.method_22710(null, tickCounter, true, camera, new Matrix4f(), projection, projection, null,
                new Vector4f(), true);
    }

    @Override
    public void close() {
        field_60103.close();
    }
}
