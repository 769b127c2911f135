package com.ralrilio.client.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.TestStart;
import com.ralrilio.client.CameraGuideConfig;
import com.ralrilio.client.CameraGuideOverlay;
import com.ralrilio.client.CameraManager;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.data.CameraState;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.DeleteCameraPayload;
import com.ralrilio.network.SpawnCameraPayload;
import com.ralrilio.network.SpawnNpcPayload;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_746;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The editor's toolbar snap, the Camera tab's guide and the Go to buttons, driven through their
 * controls in the running game.
 */
class EditorToolbarCameraTest {
    private class_310 client;
    private RalriLioEntity npc;
    private UUID camera;
    private EditorDriver ui;

    /** An NPC four blocks ahead of the player, in view, and the editor opened on it. */
    @BeforeEach
    void openTheEditorOnAnNpcInView() {
        client = TestStart.ensureStarted();
        class_243 spot = new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(),
                client.field_1724.method_23321() + 4.0);
        ClientPlayNetworking.send(new SpawnNpcPayload(spot.field_1352, spot.field_1351, spot.field_1350, 0.0F));
        TestStart.type("");
        npc = RalriLioClientUtil.getAllLoadedNpcs(client.field_1687).stream()
                .filter(candidate -> candidate.method_73189().method_1022(spot) < 0.5).findFirst().orElseThrow();
        RalriLioEditorState.openEditorFor(npc);
        ui = new EditorDriver(client, assertInstanceOf(RalriLioEditorScreen.class, client.field_1755));
        ui.frame();
    }

    /**
     * The camera made here goes again, and none stays selected: with the editor open, the selected
     * camera's live preview needs an OpenGL context.
     */
    @AfterEach
    void closeTheEditorAndRemoveTheCamera() {
        client.method_1507(null);
        CameraManager.setSelectedCameraId(null);
        if (camera != null) {
            ClientPlayNetworking.send(new DeleteCameraPayload(camera, true));
            TestStart.type("");
        }
        RalriLioEditorState.setGizmoSnapEnabled(false);
    }

    @Test
    void withSnapOnAtHalfABlockFromTheToolbarAGizmoDragLandsOnHalfBlocks() {
        ui.clickWidget("Snap");
        ui.enter("Snap step", "0.5");

        RalriLioGizmoController.GizmoFrame frame = RalriLioGizmoController.computeGizmoFrame(npc,
                RalriLioGizmoController.TargetType.GLOBAL, "", 1.0F);
        class_243 axisX = frame.axisX().method_1029();
        // The move gizmo's X arrow is grabbed half a block out, dragged 2.3 blocks further along
        // it, the frames follow the cursor, and the button is let go.
        double[] grab = EditorProjection.projectToScreen(client, frame.pivot().method_1019(axisX.method_1021(0.5)));
        double[] to = EditorProjection.projectToScreen(client, frame.pivot().method_1019(axisX.method_1021(2.8)));
        class_1297 onServer = TestStart.serverWorld().method_66347(npc.method_5667());
        class_243 before = onServer.method_73189();
        ui.press(grab[0], grab[1]);
        moveCursor(to[0], to[1]);
        TestStart.type("");
        ui.release(to[0], to[1]);
        TestStart.type("");

        class_243 moved = onServer.method_73189().method_1020(before);
        // 2.3 blocks along X land on 2.5. Snap turns floating off, so the NPC is also set down on
        // the ground below it (the empty stand-in world's floor).
        assertEquals(2.5, moved.field_1352, 1.0E-6, "moved " + moved);
        assertEquals(0.0, moved.field_1350, 1.0E-6, "moved " + moved);
    }

    @Test
    void theGuideChosenInTheCameraTabIsSavedAndDrawn() throws Exception {
        List<UUID> known = CameraManager.getAllCameras().stream().map(CameraState::uuid).toList();
        ClientPlayNetworking.send(new SpawnCameraPayload(npc.method_23317(), npc.method_23318() + 1.0, npc.method_23321() - 3.0,
                0.0F, 0.0F, CameraState.DEFAULT_FOV));
        TestStart.type("");
        List<CameraState> cameras = CameraManager.getAllCameras();
        camera = cameras.stream().map(CameraState::uuid).filter(id -> !known.contains(id)).findFirst().orElseThrow();
        Path image = client.field_1697.toPath().resolve("guides/grid.png");
        Files.createDirectories(image.getParent());
        ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB), "png", image.toFile());

        ui.clickTab(EditorDriver.CAMERA_TAB);
        // The camera list ends just above "Go to camera", one 12-unit row a camera.
        class_339 goTo = ui.widget("Go to camera");
        int row = cameras.indexOf(CameraManager.findCameraByUuid(camera));
        ui.click(goTo.method_46426() + 10, goTo.method_46427() - 3 - (Math.min(7, cameras.size()) - row) * 12 + 6);
        ui.clickWidget("Guide: Off");
        ui.clickWidget("Custom Image: Off");
        ui.enter("Image", "guides/grid.png");
        ui.enter("Opacity", "0.5");

        JsonObject saved = JsonParser.parseString(Files.readString(CameraGuideConfig.getConfigFile())).getAsJsonObject()
                .getAsJsonObject("cameras").getAsJsonObject(camera.toString());
        assertEquals("[\"RULE_OF_THIRDS\",\"CUSTOM_IMAGE\"]", saved.get("modes").toString());
        assertEquals("guides/grid.png", saved.get("image").getAsString());
        assertEquals(0.5, saved.get("opacity").getAsDouble());

        List<String> drawn = new ArrayList<>();
        class_332 context = new class_332(client) {
            @Override
            public void method_25294(int x1, int y1, int x2, int y2, int color) {
                drawn.add(String.format("fill %d,%d %d,%d %08X", x1, y1, x2, y2, color));
            }

            @Override
            public void method_25293(RenderPipeline pipeline, class_2960 sprite, int x, int y, float u, float v, int width,
                    int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
                drawn.add(String.format("image %dx%d at %d,%d of %dx%d %08X", width, height, x, y, textureWidth, textureHeight, color));
            }
        };
        CameraGuideOverlay.renderForCamera(context, client, camera, 0, 0, 300, 120);
        // The rule of thirds' lines, then the image fitted into the view, each at half opacity.
        assertEquals(List.of("fill 100,0 101,120 80E6ECF3", "fill 200,0 201,120 80E6ECF3", "fill 0,40 300,41 80E6ECF3",
                "fill 0,80 300,81 80E6ECF3", "image 240x120 at 30,0 of 2x1 80E6ECF3"), drawn);
    }

    @Test
    void goToCameraAndGoToNpcMoveThePlayerThereOnBothSidesAndTheViewWithIt() {
        String display = System.getenv("DISPLAY");
        // The camera selected with the editor open renders its live preview through OpenGL.
        assumeTrue(display != null && !display.isEmpty(), "no display, so the start has no OpenGL context");
        class_746 player = client.field_1724;
        class_243 start = player.method_73189();
        float yaw = player.method_36454();
        float pitch = player.method_36455();
        List<UUID> known = CameraManager.getAllCameras().stream().map(CameraState::uuid).toList();
        ClientPlayNetworking.send(new SpawnCameraPayload(start.field_1352 - 6.0, start.field_1351 + 1.62, start.field_1350 + 2.0,
                0.0F, 0.0F, CameraState.DEFAULT_FOV));
        TestStart.type("");
        camera = CameraManager.getAllCameras().stream().map(CameraState::uuid).filter(id -> !known.contains(id))
                .findFirst().orElseThrow();
        CameraManager.setSelectedCameraId(camera);
        try {
            ui.clickTab(EditorDriver.CAMERA_TAB);
            clickInTheWindow(ui.widget("Go to camera"));
            TestStart.type("");
            CameraState at = CameraManager.findCameraByUuid(camera);
            assertPlayerAndViewAt(new class_243(at.x(), at.y(), at.z()));

            ui.clickTab(0);
            clickInTheWindow(ui.widget("Go to NPC"));
            TestStart.type("");
            assertPlayerAndViewAt(npc.method_73189());
        } finally {
            client.method_1507(null);
            player.method_5808(start.field_1352, start.field_1351, start.field_1350, yaw, pitch);
            TestStart.type("");
        }
    }

    /** The player stands there on the client and on the server, and the editor's view looks from its eyes. */
    private void assertPlayerAndViewAt(class_243 spot) {
        class_243 eye = spot.method_1031(0.0, client.field_1724.method_5751(), 0.0);
        assertEquals(0.0, client.field_1724.method_73189().method_1022(spot), 1.0E-6, "client player at " + client.field_1724.method_73189());
        assertEquals(0.0, TestStart.serverPlayer().method_73189().method_1022(spot), 1.0E-6, "server player at " + TestStart.serverPlayer().method_73189());
        assertEquals(0.0, OrbitController.getDesiredCameraPos().method_1022(eye), 1.0E-6, "view at " + OrbitController.getDesiredCameraPos());
    }

    /** The cursor moves onto the widget, in the window's pixels, and the left button clicks it, as input lines do. */
    private void clickInTheWindow(class_339 widget) {
        double pixels = windowPixelsPerEditorUnit();
        TestStart.type("\u00a7cursor " + (widget.method_46426() + widget.method_25368() / 2.0) * pixels + " "
                + (widget.method_46427() + widget.method_25364() / 2.0) * pixels);
        TestStart.type("\u00a7key key.mouse.left");
    }

    /** The window's cursor callback, in the window's pixels, for a point in the editor's units. */
    private void moveCursor(double x, double y) {
        double pixels = windowPixelsPerEditorUnit();
        client.field_1729.method_1600(client.method_22683().method_4490(), x * pixels, y * pixels);
    }

    private double windowPixelsPerEditorUnit() {
        return client.method_22683().method_4495() * RalriLioEditorScreen.getEditorUiRenderScale(client);
    }
}
