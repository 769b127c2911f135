package com.ralrilio.client;

import com.ralrilio.RalriLioMod;
import com.ralrilio.TestStart;
import com.ralrilio.network.DeleteCameraPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_746;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The player walks with the movement keys, typed as the start's input lines, and is held still while a camera is viewed. */
class PlayerMovementTest {
    private static class_746 player() {
        return TestStart.client().field_1724;
    }

    private static void holdInMainHand(class_1792 item) {
        player().method_6122(class_1268.field_5808, new class_1799(item));
        TestStart.serverPlayer().method_6122(class_1268.field_5808, new class_1799(item));
    }

    /** The player stands where the start put it, facing south, with an empty hand, before each test and after it (for the other tests). */
    @BeforeEach
    @AfterEach
    void backToTheStart() {
        player().method_18799(class_243.field_1353);
        player().method_5808(0.5, 64.0, 0.5, 0.0F, 0.0F);
        TestStart.serverPlayer().method_6122(class_1268.field_5808, class_1799.field_8037);
        TestStart.type("");
    }

    @Test
    void forwardKeyWalksThePlayerAlongItsFacingAtWalkingSpeed() {
        TestStart.type("§press key.keyboard.w");
        double afterOneSecond = player().method_23321();
        TestStart.type("");
        double afterTwoSeconds = player().method_23321();
        TestStart.type("§release key.keyboard.w");
        double released = player().method_23321();
        TestStart.type("");

        // Facing south (+Z), up to speed in the first second: Minecraft's 4.317 blocks a second.
        assertEquals(4.317, afterTwoSeconds - afterOneSecond, 0.001);
        assertEquals(0.5, player().method_23317(), 1e-9);
        assertEquals(64.0, player().method_23318(), 1e-9);
        assertEquals(released, player().method_23321(), 0.001, "let go, the player stops");
        assertEquals(player().method_23321(), TestStart.serverPlayer().method_23321(), 1e-9, "the server has the player where it walked");
    }

    @Test
    void playerIsHeldStillWhileACameraIsViewed() {
        String display = System.getenv("DISPLAY");
        // The wand opens the editor on the camera, which renders its preview through OpenGL.
        assumeTrue(display != null && !display.isEmpty(), "no display, so the start has no OpenGL context");
        // Backward first, away from what other tests may have left where the player started.
        TestStart.type("§press key.keyboard.s");
        TestStart.type("§release key.keyboard.s");
        holdInMainHand(RalriLioMod.NPC_CAMERA);
        TestStart.type("§key key.mouse.right");
        // The wand on the camera (at the player's eyes) selects it; the editor it opens is closed.
        holdInMainHand(RalriLioMod.NPC_WAND);
        TestStart.type("§key key.mouse.right");
        TestStart.type("§key key.keyboard.escape");
        TestStart.type("§key key.keyboard.h");
        UUID viewed = CameraManager.getViewedCameraId();
        assertTrue(viewed != null, "the camera view key views the selected camera");
        double z = player().method_23321();
        try {
            TestStart.type("§press key.keyboard.w");
            TestStart.type("§release key.keyboard.w");
            assertEquals(z, player().method_23321(), "held still in the camera view");
        } finally {
            TestStart.type("§key key.keyboard.h");
            CameraManager.deleteCameraLocally(viewed);
            ClientPlayNetworking.send(new DeleteCameraPayload(viewed));
        }

        TestStart.type("§press key.keyboard.w");
        TestStart.type("§release key.keyboard.w");
        assertTrue(player().method_23321() > z + 4.0, "out of the view, the forward key walks it again");
    }
}
