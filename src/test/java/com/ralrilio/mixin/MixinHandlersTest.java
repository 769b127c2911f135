package com.ralrilio.mixin;

import com.ralrilio.TestStart;
import com.ralrilio.client.DroppedEntitiesSettings;
import com.ralrilio.client.screen.GameruleWarningScreen;
import com.ralrilio.gamerule.GameruleJoinDecisionState;
import net.minecraft.class_11908;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Injector handlers, called as the injected game code would call them (the stand-in agent applies no injectors). */
class MixinHandlersTest {
    @Test
    void worldLoadAsksForGameruleConsentUntilTheDecisionIsRecorded() throws Exception {
        TestStart.ensureStarted();
        class_310 client = class_310.method_1551();
        Path world = Files.createDirectories(client.method_1586().method_52238("consent"));

        CallbackInfo first = openWorld(client, "consent");
        assertTrue(first.isCancelled());
        GameruleWarningScreen warning = assertInstanceOf(GameruleWarningScreen.class, client.field_1755);
        // Escape cancels: back to the screen before, with no choice pending.
        warning.method_25404(new class_11908(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertFalse(client.field_1755 instanceof GameruleWarningScreen);
        assertEquals(GameruleJoinDecisionState.Choice.NONE, GameruleJoinDecisionState.consume());

        Files.createFile(world.resolve(GameruleJoinDecisionState.APPLIED_MARKER_FILE_NAME));
        assertFalse(openWorld(client, "consent").isCancelled());
    }

    /** The integrated server loader opens the world as the title screen asks, through the consent mixin's handler; cancelled while the warning shows. */
    static CallbackInfo openWorld(class_310 client, String worldName) throws ReflectiveOperationException {
        IntegratedServerLoaderGameruleConsentMixin loader = new IntegratedServerLoaderGameruleConsentMixin() {
        };
        Field clientField = IntegratedServerLoaderGameruleConsentMixin.class.getDeclaredField("field_37914");
        clientField.setAccessible(true);
        clientField.set(loader, client);
        Method start = IntegratedServerLoaderGameruleConsentMixin.class.getDeclaredMethod(
                "ralrilio$confirmGameruleApplication", String.class, Runnable.class, CallbackInfo.class);
        start.setAccessible(true);
        CallbackInfo info = new CallbackInfo("method_57784", true);
        start.invoke(loader, worldName, (Runnable) () -> { }, info);
        return info;
    }

    @Test
    void itemPickupIsRefusedWhileDisabled() throws Exception {
        ItemEntityPickupMixin item = new ItemEntityPickupMixin() {
        };
        Method pickup = ItemEntityPickupMixin.class.getDeclaredMethod("ralrilio$blockPickup", class_1657.class, CallbackInfo.class);
        pickup.setAccessible(true);
        try {
            DroppedEntitiesSettings.setDisablePickup(true);
            CallbackInfo refused = new CallbackInfo("method_5694", true);
            pickup.invoke(item, null, refused);
            assertTrue(refused.isCancelled());

            DroppedEntitiesSettings.setDisablePickup(false);
            CallbackInfo allowed = new CallbackInfo("method_5694", true);
            pickup.invoke(item, null, allowed);
            assertFalse(allowed.isCancelled());
        } finally {
            DroppedEntitiesSettings.setDisablePickup(false);
        }
    }
}
