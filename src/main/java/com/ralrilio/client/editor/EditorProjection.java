/*
 * Converts between world positions and pixel coordinates on the editor's scaled screen, using a
 * perspective model built from the camera position, camera rotation and field of view.
 * projectToScreen and screenToWorldRay use the same focal factor and the same aspect ratio from
 * RalriLioEditorScreen, so a pixel produced by one maps back to a ray through the same point.
 * worldPerPixel uses the same field of view. fovRadians reads the field of view through
 * GameRendererAccessor and falls back to the options value or 70 degrees.
 */
package com.ralrilio.client.editor;

import com.ralrilio.mixin.GameRendererAccessor;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-only projection helpers between world positions and editor GUI pixels.
 */
public final class EditorProjection {

    /**
     * Used when neither the game renderer nor the options provide a field of view.
     */
    private static final double FALLBACK_FOV_DEGREES = 70.0D;

    private EditorProjection() {
    }

    public static float renderTickDelta(class_310 client) {
        // 1.0 is returned when there is no client or method_61966 gives null.
        if (client == null || client.method_61966() == null) {
            return 1.0F;
        }

        return client.method_61966().method_60637(true);
    }

    public static double fovRadians(class_310 client) {
        float fov = Float.NaN;
        if (client != null && client.field_1773 != null && client.field_1773.method_19418() != null) {
            fov = ((GameRendererAccessor) client.field_1773).ralrilio$invokeGetFov(
                client.field_1773.method_19418(),
                renderTickDelta(client),
                true
            );
        }

        // A NaN, infinite or non-positive field of view is replaced by the fallback.
        if (!Float.isFinite(fov) || fov <= 0.0F) {
            fov = fallbackFovDegrees(client);
        }

        return Math.toRadians(fov);
    }

    /**
     * @return {x, y} in GUI pixels, or null if the position cannot be projected (e.g. behind the camera).
     */
    public static double[] projectToScreen(class_310 client, class_243 worldPos) {
        if (client == null || client.field_1773 == null || client.field_1773.method_19418() == null || worldPos == null) {
            return null;
        }

        class_4184 camera = client.field_1773.method_19418();
        class_243 cameraPos = camera.method_71156();

        // Rotating by the conjugate undoes the camera rotation, giving coordinates in which the
        // camera looks down negative Z.
        Quaternionf rotation = new Quaternionf(camera.method_23767()).conjugate();
        Vector3f cameraSpace = new Vector3f(
            (float) (worldPos.field_1352 - cameraPos.field_1352),
            (float) (worldPos.field_1351 - cameraPos.field_1351),
            (float) (worldPos.field_1350 - cameraPos.field_1350)
        );
        rotation.transform(cameraSpace);

        // Points at or behind the camera, or within 0.001 of its plane, cannot be projected.
        if (cameraSpace.z >= -0.001F) {
            return null;
        }

        int width = RalriLioEditorScreen.getEditorScaledWidth(client);
        int height = RalriLioEditorScreen.getEditorScaledHeight(client);
        if (width <= 0 || height <= 0) {
            return null;
        }

        // Focal factor 1 / tan(fov / 2): a 70 degree view gives about 1.43. X is also divided by
        // the aspect ratio so that both axes map the visible area to -1..1.
        double f = 1.0D / Math.tan(fovRadians(client) * 0.5D);
        double aspect = (double) width / (double) height;
        double ndcX = (cameraSpace.x * f / aspect) / (-cameraSpace.z);
        double ndcY = (cameraSpace.y * f) / (-cameraSpace.z);
        if (!Double.isFinite(ndcX) || !Double.isFinite(ndcY)) {
            return null;
        }

        double screenX = (ndcX * 0.5D + 0.5D) * width;
        // Y is flipped because pixel rows grow downward; a point straight ahead has ndc (0, 0) and
        // lands at the centre (width / 2, height / 2).
        double screenY = (1.0D - (ndcY * 0.5D + 0.5D)) * height;
        return new double[]{screenX, screenY};
    }

    /**
     * World-space ray direction from camera through the given GUI pixel.
     */
    public static class_243 screenToWorldRay(class_310 client, double mouseX, double mouseY) {
        if (client == null || client.field_1773 == null || client.field_1773.method_19418() == null) {
            return null;
        }

        return screenToWorldRay(client, client.field_1773.method_19418(), mouseX, mouseY);
    }

    /**
     * World-space ray direction through a supplied camera snapshot.
     */
    public static class_243 screenToWorldRay(class_310 client, class_4184 camera, double mouseX, double mouseY) {
        if (client == null || camera == null) {
            return null;
        }

        int width = RalriLioEditorScreen.getEditorScaledWidth(client);
        int height = RalriLioEditorScreen.getEditorScaledHeight(client);
        if (width <= 0 || height <= 0) {
            return null;
        }

        // Inverse of the mapping in projectToScreen: the centre pixel gives ndc (0, 0), so the
        // direction (0, 0, -1) becomes the camera's forward vector after rotation.
        double ndcX = (mouseX / (double) width - 0.5D) * 2.0D;
        double ndcY = (1.0D - mouseY / (double) height - 0.5D) * 2.0D;

        double f = 1.0D / Math.tan(fovRadians(client) * 0.5D);
        double aspect = (double) width / (double) height;

        Vector3f dir = new Vector3f(
            (float) (ndcX * aspect / f),
            (float) (ndcY / f),
            -1.0F
        );
        dir.normalize();
        // Rotated by the camera rotation itself, not its conjugate, to go from camera space back
        // to world space.
        camera.method_23767().transform(dir);
        return new class_243(dir.x(), dir.y(), dir.z());
    }

    /**
     * World units per screen pixel at the given position's distance from the camera.
     */
    public static double worldPerPixel(class_310 client, class_243 worldPos) {
        if (client == null || client.field_1773 == null || client.field_1773.method_19418() == null || worldPos == null) {
            return 0.0D;
        }

        int screenHeight = RalriLioEditorScreen.getEditorScaledHeight(client);
        if (screenHeight <= 0) {
            return 0.0D;
        }

        class_4184 camera = client.field_1773.method_19418();
        double distance = camera.method_71156().method_1022(worldPos);
        // Height of the visible slice at that distance divided by the pixel rows: at 10 blocks
        // with a 90 degree view and 240 rows, 2 * 10 * 1 / 240 is about 0.083 per pixel.
        return (2.0D * distance * Math.tan(fovRadians(client) * 0.5D)) / (double) screenHeight;
    }

    private static float fallbackFovDegrees(class_310 client) {
        if (client == null || client.field_1690 == null || client.field_1690.method_41808() == null) {
            return (float) FALLBACK_FOV_DEGREES;
        }

        return client.field_1690.method_41808().method_41753();
    }
}
