package com.ralrilio.client;

import com.ralrilio.RalriLioMod;
import com.ralrilio.TestStart;
import com.ralrilio.entity.CameraEntity;
import com.ralrilio.network.DeleteCameraPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The two jobs that call OpenGL themselves, run in the start's window (a display is needed: .ci/run starts Xvfb). */
class GlContextTest {
    @BeforeAll
    static void needsADisplay() {
        String display = System.getenv("DISPLAY");
        boolean hasDisplay = display != null && !display.isEmpty();
        assertTrue(hasDisplay || System.getenv("CI") == null, "CI runs the tests with a display (.ci/run starts Xvfb)");
        assumeTrue(hasDisplay, "no display, so the start opens no window and has no OpenGL context");
    }

    /** Types the line as the start does and returns what the game printed meanwhile (the chat and the log). */
    private static String typeAndRead(String line) {
        TestStart.ensureStarted();
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            TestStart.type(line);
        } finally {
            System.setErr(err);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static void holdInMainHand(class_1792 item) {
        TestStart.client().field_1724.method_6122(class_1268.field_5808, new class_1799(item));
        TestStart.serverPlayer().method_6122(class_1268.field_5808, new class_1799(item));
    }

    @Test
    void atlasBenchmarkReportsTheContextsMaximumTextureSize() {
        String printed = typeAndRead("/ralrilio_atlas_benchmark");

        assertTrue(printed.contains("=== NPC studio Atlas Benchmark ==="), printed);
        Matcher size = Pattern.compile("Atlas: .* \\(GL_MAX_TEXTURE_SIZE (\\d+)\\)").matcher(printed);
        assertTrue(size.find(), printed);
        // OpenGL 3 guarantees at least 1024.
        assertTrue(Integer.parseInt(size.group(1)) >= 1024, size.group());
    }

    @Test
    void cameraToolHeldWithASelectedCameraRendersItsLivePreview() {
        class_310 client = TestStart.client();
        holdInMainHand(RalriLioMod.NPC_CAMERA);
        client.field_1761.method_2919(client.field_1724, class_1268.field_5808);
        TestStart.type("");
        CameraEntity camera = null;
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (entity instanceof CameraEntity spawned) {
                camera = spawned;
            }
        }
        assertNotNull(camera, "the camera tool spawned a camera");
        // The wand's right click on the camera selects it (and opens the editor on it, which is closed again).
        holdInMainHand(RalriLioMod.NPC_WAND);
        client.field_1761.method_2905(client.field_1724, camera, class_1268.field_5808);
        client.method_1507(null);
        holdInMainHand(RalriLioMod.NPC_CAMERA);

        AtomicInteger previewPasses = new AtomicInteger();
        WorldRenderEvents.START_MAIN.register(context -> {
            if (RalriLioCameraToolState.isRenderingPreviewPass() && RalriLioCameraToolState.getPreviewRenderTarget() != null) {
                previewPasses.incrementAndGet();
            }
        });
        String printed;
        try {
            printed = typeAndRead("");
        } finally {
            // The camera is deleted again, as the camera delete key does, so that no later test finds it,
            // and the hand is emptied (the client's follows the server's).
            CameraManager.deleteCameraLocally(camera.method_5667());
            ClientPlayNetworking.send(new DeleteCameraPayload(camera.method_5667()));
            TestStart.serverPlayer().method_6122(class_1268.field_5808, class_1799.field_8037);
            TestStart.type("");
        }

        assertTrue(previewPasses.get() > 0, "the world was rendered into the preview's framebuffer");
        assertFalse(printed.contains("Camera preview render failed"), printed);
    }
}
