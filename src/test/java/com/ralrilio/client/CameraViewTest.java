package com.ralrilio.client;

import com.ralrilio.RalriLioMod;
import com.ralrilio.TestStart;
import com.ralrilio.client.batch.BatchScreenshotRunner;
import com.ralrilio.data.CameraState;
import com.ralrilio.network.DeleteCameraPayload;
import com.ralrilio.network.SpawnCameraPayload;
import com.ralrilio.network.SpawnNpcPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4184;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mouse in a camera view (the camera view key, H) and in a batch run, driven from input lines
 * through the game's mouse and key bindings.
 */
class CameraViewTest {
    private static final String INPUT = "\u00a7";
    private final class_310 client = TestStart.ensureStarted();
    private UUID camera;

    @BeforeEach
    void closeTheScreen() {
        client.method_1507(null);
    }

    /** The view is left, the camera deleted and none stays selected (a selected camera's preview needs OpenGL). */
    @AfterEach
    void leaveTheViewAndDeleteTheCamera() {
        if (CameraManager.isViewingCamera()) {
            TestStart.type(INPUT + "key key.keyboard.h");
        }
        CameraManager.setSelectedCameraId(null);
        if (camera != null) {
            ClientPlayNetworking.send(new DeleteCameraPayload(camera, true));
            TestStart.type("");
        }
    }

    /** A camera looking south from above the player, selected (as the wand's click on it does) and viewed. */
    private void viewANewCamera() {
        List<UUID> known = CameraManager.getAllCameras().stream().map(CameraState::uuid).toList();
        ClientPlayNetworking.send(new SpawnCameraPayload(0.5, 70.0, 0.5, 0.0F, 0.0F, CameraState.DEFAULT_FOV));
        TestStart.type("");
        camera = CameraManager.getAllCameras().stream().map(CameraState::uuid).filter(id -> !known.contains(id))
                .findFirst().orElseThrow();
        CameraManager.setSelectedCameraId(camera);
        TestStart.type(INPUT + "key key.keyboard.h");
        assertEquals(camera, CameraManager.getViewedCameraId());
    }

    @Test
    void theCursorTurnsTheViewedCameraAndTheWheelChangesItsFieldOfView() {
        viewANewCamera();
        int slot = client.field_1724.method_31548().method_67532();
        double x = client.field_1729.method_1603();
        double y = client.field_1729.method_1604();
        // 100 pixels to the right: 15 degrees at the default sensitivity.
        TestStart.type(INPUT + "cursor " + (x + 100.0) + " " + y);
        TestStart.type(INPUT + "scroll 1");
        try {
            CameraState viewed = CameraManager.getViewedCamera();
            assertEquals(15.0F, viewed.yaw(), 1.0E-3F);
            assertEquals(CameraState.DEFAULT_FOV - 1.0F, viewed.fov());
            assertEquals(15.0F, TestStart.serverWorld().method_66347(camera).method_36454(), 1.0E-3F);
            class_4184 view = client.field_1773.method_19418();
            assertEquals(15.0F, view.method_19330(), 1.0E-3F);
            assertEquals(70.0, view.method_71156().field_1351, 1.0E-6);
            assertEquals(slot, client.field_1724.method_31548().method_67532(), "the wheel left the hotbar");
        } finally {
            // The player, which the cursor turns too, looks south again.
            TestStart.type(INPUT + "cursor " + x + " " + y);
        }
    }

    @Test
    void theUseKeyUsesNothing() {
        viewANewCamera();
        int cameras = CameraManager.getAllCameras().size();
        client.field_1724.method_6122(class_1268.field_5808, new class_1799(RalriLioMod.NPC_CAMERA));
        TestStart.serverPlayer().method_6122(class_1268.field_5808, new class_1799(RalriLioMod.NPC_CAMERA));
        try {
            TestStart.type(INPUT + "key key.mouse.right");
            assertEquals(cameras, CameraManager.getAllCameras().size(), "the camera tool's use made no camera");
        } finally {
            client.field_1724.method_6122(class_1268.field_5808, class_1799.field_8037);
            TestStart.serverPlayer().method_6122(class_1268.field_5808, class_1799.field_8037);
        }
    }

    @Test
    void aBatchRunHoldsTheMouse() {
        // The player, away from where the other tests stand, looks south at an NPC.
        class_243 start = client.field_1724.method_73189();
        client.field_1724.method_5808(-600.5, 64.0, 0.5, 0.0F, 0.0F);
        TestStart.serverPlayer().method_5808(-600.5, 64.0, 0.5, 0.0F, 0.0F);
        ClientPlayNetworking.send(new SpawnNpcPayload(-600.5, 64.0, 4.5, 0.0F));
        TestStart.type(INPUT + "key key.keyboard.f7");
        class_437 screen = client.field_1755;
        screen.method_25394(new class_332(client), 0, 0, 0.0F);
        ScreenDriver.clickWidget(screen, "Run");
        screen.method_25394(new class_332(client), 0, 0, 0.0F);
        // The confirmation is a card of 440 x 260 in the middle, its Confirm button right of the centre.
        ScreenDriver.click(screen, (screen.field_22789 - 440) / 2 + 288, (screen.field_22790 - 260) / 2 + 235);
        try {
            assertTrue(BatchScreenshotRunner.get().isRunning());
            TestStart.type(INPUT + "cursor " + (client.field_1729.method_1603() + 100.0) + " " + client.field_1729.method_1604());
            assertEquals(0.0F, client.field_1724.method_36454());
        } finally {
            TestStart.type(INPUT + "key key.keyboard.f6");
            client.field_1724.method_5808(start.field_1352, start.field_1351, start.field_1350, 0.0F, 0.0F);
            TestStart.serverPlayer().method_5808(start.field_1352, start.field_1351, start.field_1350, 0.0F, 0.0F);
        }
    }
}
