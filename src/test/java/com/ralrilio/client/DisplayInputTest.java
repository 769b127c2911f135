package com.ralrilio.client;

import com.ralrilio.RalriLioMod;
import com.ralrilio.TestStart;
import com.ralrilio.client.editor.EditorProjection;
import com.ralrilio.client.editor.OrbitController;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.RalriLioGizmoController;
import com.ralrilio.data.CameraState;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.DeleteCameraPayload;
import com.ralrilio.network.SpawnNpcPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeX11;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Keys held on the display (xdotool on Xvfb: .ci/run starts both) reach the game's window, whose
 * frames poll them, and the mod's own GLFW reads, while the start runs the game on.
 */
class DisplayInputTest {
    private static final String INPUT = "\u00a7";
    private static long window;

    @BeforeAll
    static void needsADisplayWithXdotool() throws IOException, InterruptedException {
        String display = System.getenv("DISPLAY");
        boolean hasDisplay = display != null && !display.isEmpty();
        assertTrue(hasDisplay || System.getenv("CI") == null, "CI runs the tests with a display (.ci/run starts Xvfb)");
        assumeTrue(hasDisplay, "no display, so the start opens no window");
        window = TestStart.ensureStarted().method_22683().method_4490();
        // The keys xdotool presses go to the window that has the display's focus. The game's window
        // takes it when it opens, but another game's window (a test's second start) may have taken
        // it since: it is focused again, as a user's click on it does.
        xdotool("windowfocus", "--sync", String.valueOf(GLFWNativeX11.glfwGetX11Window(window)));
    }

    /** Runs xdotool with these arguments on the display (for at most 10 seconds). */
    private static void xdotool(String... arguments) throws IOException, InterruptedException {
        String[] command = new String[arguments.length + 1];
        command[0] = "xdotool";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        boolean ended = process.waitFor(10, TimeUnit.SECONDS);
        if (!ended) {
            process.destroyForcibly().waitFor();
        }
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(ended && process.exitValue() == 0, "xdotool " + String.join(" ", arguments) + ": " + printed);
    }

    /**
     * The game runs on, a second at a time, until the condition holds (the display's events come in
     * its frames); for at most about two seconds of real time.
     */
    private static void runUntil(BooleanSupplier condition, String what) throws InterruptedException {
        for (int tries = 0; tries < 40 && !condition.getAsBoolean(); tries++) {
            TestStart.type("");
            if (!condition.getAsBoolean()) {
                Thread.sleep(50);
            }
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    private static boolean held(int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    /** The key is held down on the display until the game sees it, then for one second of the game. */
    private static void holdForASecond(String key, int glfwKey) throws IOException, InterruptedException {
        xdotool("keydown", key);
        try {
            runUntil(() -> held(glfwKey), key + " is down");
            TestStart.type("");
        } finally {
            xdotool("keyup", key);
        }
        runUntil(() -> !held(glfwKey), key + " is up");
    }

    @Test
    void inACameraViewWMovesTheCameraForwardZRollsItAndAfterLWNoLongerMovesIt() throws Exception {
        class_310 client = TestStart.ensureStarted();
        List<UUID> known = CameraManager.getAllCameras().stream().map(CameraState::uuid).toList();
        // The camera tool's use makes a camera at the player's eyes, looking south (+Z), which is then
        // selected; the camera view key (H) views it.
        class_1661 inventory = client.field_1724.method_31548();
        int slotBefore = inventory.method_67532();
        TestStart.type("/give @s ralrilio:npc_camera");
        int slot = IntStream.range(0, 9).filter(index -> inventory.method_5438(index).method_7909() == RalriLioMod.NPC_CAMERA)
                .findFirst().orElseThrow();
        TestStart.type(INPUT + "key key.keyboard." + (slot + 1));
        TestStart.type(INPUT + "key key.mouse.right");
        UUID camera = CameraManager.getAllCameras().stream().map(CameraState::uuid).filter(id -> !known.contains(id))
                .findFirst().orElseThrow();
        assertEquals(camera, CameraManager.getSelectedCameraId());
        TestStart.type(INPUT + "key key.keyboard.h");
        try {
            assertEquals(camera, CameraManager.getViewedCameraId());
            CameraState start = CameraManager.getViewedCamera();

            holdForASecond("w", GLFW.GLFW_KEY_W);
            CameraState moved = CameraManager.getViewedCamera();
            assertTrue(moved.z() > start.z() + 0.01, "moved from " + start + " to " + moved);
            assertEquals(start.x(), moved.x(), 1.0E-6);

            holdForASecond("z", GLFW.GLFW_KEY_Z);
            CameraState rolled = CameraManager.getViewedCamera();
            assertTrue(rolled.roll() < moved.roll(), "rolled from " + moved.roll() + " to " + rolled.roll());

            holdForASecond("l", GLFW.GLFW_KEY_L);
            assertTrue(CameraManager.getViewedCamera().locked());
            holdForASecond("w", GLFW.GLFW_KEY_W);
            assertEquals(rolled.z(), CameraManager.getViewedCamera().z());
        } finally {
            TestStart.type(INPUT + "key key.keyboard.h");
            TestStart.type(INPUT + "key key.keyboard." + (slotBefore + 1));
            CameraManager.setSelectedCameraId(null);
            ClientPlayNetworking.send(new DeleteCameraPayload(camera, true));
            // The camera tool given goes again (the client's inventory follows the server's).
            class_1661 onServer = TestStart.serverPlayer().method_31548();
            onServer.method_5447(slot, onServer.method_5438(slot).method_46651(onServer.method_5438(slot).method_7947() - 1));
            TestStart.type("");
        }
    }

    @Test
    void aGizmoMoveDraggedWithShiftHeldLandsOnTheSnapStep() throws Exception {
        class_310 client = TestStart.ensureStarted();
        class_243 spot = client.field_1724.method_73189().method_1031(0.0, 0.0, 4.0);
        ClientPlayNetworking.send(new SpawnNpcPayload(spot.field_1352, spot.field_1351, spot.field_1350, 0.0F));
        TestStart.type("");
        RalriLioEntity npc = RalriLioClientUtil.getAllLoadedNpcs(client.field_1687).stream()
                .filter(candidate -> candidate.method_73189().method_1022(spot) < 0.5).findFirst().orElseThrow();
        // Snapping is off in the editor's settings: only Shift turns it on.
        RalriLioEditorState.setGizmoSnapEnabled(false);
        RalriLioEditorState.setGizmoSnapStep(1.0);
        RalriLioEditorState.openEditorFor(npc);
        try {
            assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
            RalriLioGizmoController.GizmoFrame frame = RalriLioGizmoController.computeGizmoFrame(npc,
                    RalriLioGizmoController.TargetType.GLOBAL, "", 1.0F);
            class_243 axisX = frame.axisX().method_1029();
            // The move gizmo's X arrow is grabbed half a block out and dragged 2.3 blocks further
            // along it with Shift held, all on the display (whose pixels are the window's).
            long[] grab = windowPixels(client, frame.pivot().method_1019(axisX.method_1021(0.5)));
            long[] to = windowPixels(client, frame.pivot().method_1019(axisX.method_1021(2.8)));
            class_1297 onServer = TestStart.serverWorld().method_66347(npc.method_5667());
            class_243 before = onServer.method_73189();
            moveCursor(client, grab);
            xdotool("mousedown", "1");
            try {
                runUntil(() -> GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS, "the button is down");
                xdotool("keydown", "shift");
                try {
                    runUntil(() -> held(GLFW.GLFW_KEY_LEFT_SHIFT), "Shift is down");
                    moveCursor(client, to);
                } finally {
                    xdotool("mouseup", "1");
                }
                runUntil(() -> GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_RELEASE, "the button is up");
            } finally {
                xdotool("keyup", "shift");
            }
            runUntil(() -> !held(GLFW.GLFW_KEY_LEFT_SHIFT), "Shift is up");

            // Unsnapped, the NPC would follow the cursor, off the whole blocks.
            assertEquals(2.0, onServer.method_73189().method_1020(before).field_1352, 1.0E-6);
        } finally {
            pointerBackToTheCentre(client);
            client.method_1507(null);
        }
    }

    @Test
    void aMiddleButtonDragInTheEditorsViewportTurnsItsOrbitCamera() throws Exception {
        class_310 client = TestStart.ensureStarted();
        TestStart.type("/ralrilio spawn minecraft:zombie");
        TestStart.type("/ralrilio_editor_open_nearest");
        assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
        // The orbit turns (and moves) the player: it is put back (and the server told) for the other tests.
        class_243 at = client.field_1724.method_73189();
        float yawBefore = client.field_1724.method_36454();
        float pitchBefore = client.field_1724.method_36455();
        try {
            moveCursor(client, new long[] {600, 240});
            float yaw = client.field_1724.method_36454();
            xdotool("mousedown", "2");
            try {
                runUntil(OrbitController::isViewportDragActive, "the orbit drag started");
                moveCursor(client, new long[] {700, 240});
            } finally {
                xdotool("mouseup", "2");
            }
            runUntil(() -> !OrbitController.isViewportDragActive(), "the orbit drag ended");
            // 0.35 degrees a pixel.
            assertEquals(yaw + 35.0F, client.field_1724.method_36454(), 1.0E-3F);
        } finally {
            pointerBackToTheCentre(client);
            client.method_1507(null);
            client.field_1724.method_5808(at.field_1352, at.field_1351, at.field_1350, yawBefore, pitchBefore);
            TestStart.type("");
        }
    }

    /**
     * The pointer goes back to the window's centre, where the game's cursor lock puts it, before the
     * editor closes: the cursor's lock keeps where the pointer was, and its next free puts it back there
     * (a late motion that would move the cursor of the tests that give it by input lines).
     */
    private static void pointerBackToTheCentre(class_310 client) throws IOException, InterruptedException {
        xdotool("mousemove", String.valueOf(client.method_22683().method_4489() / 2), String.valueOf(client.method_22683().method_4506() / 2));
    }

    /** Where a point of the world shows in the editor, in the window's whole pixels (the cursor's units). */
    private static long[] windowPixels(class_310 client, class_243 point) {
        double[] inEditorUnits = EditorProjection.projectToScreen(client, point);
        double pixelsPerUnit = client.method_22683().method_4495() * RalriLioEditorScreen.getEditorUiRenderScale(client);
        return new long[] {Math.round(inEditorUnits[0] * pixelsPerUnit), Math.round(inEditorUnits[1] * pixelsPerUnit)};
    }

    /** The pointer moves there on the display, and the game runs on until its cursor is there. */
    private static void moveCursor(class_310 client, long[] to) throws IOException, InterruptedException {
        xdotool("mousemove", String.valueOf(to[0]), String.valueOf(to[1]));
        runUntil(() -> client.field_1729.method_1603() == to[0] && client.field_1729.method_1604() == to[1], "the cursor is at " + to[0] + " " + to[1]);
    }
}
