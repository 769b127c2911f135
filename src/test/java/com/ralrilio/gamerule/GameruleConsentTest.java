package com.ralrilio.gamerule;

import com.ralrilio.TestStart;
import com.ralrilio.client.screen.GameruleWarningScreen;
import net.minecraft.class_1928;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_442;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The gamerule warning, shown by the integrated server loader when the quick play start opens a world
 * with no recorded choice, and answered by a click on its buttons; the choice is taken when the
 * integrated server has started with the world.
 */
class GameruleConsentTest {
    /** As the start leaves it: the start's world open, and a second of the game run (the player has told the server where it is). */
    @AfterAll
    static void backToTheStartsWorld() {
        Main.stop(TestStart.client());
        Main.openWorld(TestStart.client(), "world");
        TestStart.type("");
    }

    @Test
    void applySetsTheWorldRulesAndTheWorldThenOpensWithoutTheWarning() {
        class_310 client = quickPlay("consent-apply");
        assertInstanceOf(GameruleWarningScreen.class, client.field_1755);
        assertNull(client.method_1576());
        click("screen.ralrilio.gamerules_warning.apply");

        // A new world's rules: the mod's defaults (time and weather stand still, no mob spawning or
        // fire spread, inventories kept, no block drops, random tick speed 20).
        Path world = client.method_1586().method_52238("consent-apply");
        class_1928 rules = client.method_1576().method_30002().method_64395();
        assertFalse(rules.method_76185(class_1928.field_19396));
        assertFalse(rules.method_76185(class_1928.field_19406));
        assertFalse(rules.method_76185(class_1928.field_19390));
        assertEquals(0, rules.method_76185(class_1928.field_56559));
        assertTrue(rules.method_76185(class_1928.field_19389));
        assertFalse(rules.method_76185(class_1928.field_19392));
        assertEquals(20, rules.method_76185(class_1928.field_19399));
        assertTrue(Files.exists(world.resolve(GameruleJoinDecisionState.APPLIED_MARKER_FILE_NAME)));
        assertFalse(Files.exists(world.resolve(GameruleJoinDecisionState.PROMPT_MARKER_FILE_NAME)));
        assertNull(client.field_1755);

        // Opening the same world again goes on without the warning.
        quickPlay("consent-apply");
        assertNull(client.field_1755);
        assertNotNull(client.method_1562());
    }

    @Test
    void skipWritesOnlyThePromptedMarkerAndChangesNoRule() {
        class_310 client = quickPlay("consent-skip");
        click("screen.ralrilio.gamerules_warning.skip");

        Path world = client.method_1586().method_52238("consent-skip");
        class_1928 rules = client.method_1576().method_30002().method_64395();
        assertTrue(rules.method_76185(class_1928.field_19396));
        assertFalse(rules.method_76185(class_1928.field_19389));
        assertEquals(3, rules.method_76185(class_1928.field_19399));
        assertTrue(Files.exists(world.resolve(GameruleJoinDecisionState.PROMPT_MARKER_FILE_NAME)));
        assertFalse(Files.exists(world.resolve(GameruleJoinDecisionState.APPLIED_MARKER_FILE_NAME)));
    }

    @Test
    void cancelStaysOnTheTitleScreenWithNoWorld() {
        class_310 client = quickPlay("consent-cancel");
        click("screen.ralrilio.gamerules_warning.cancel");

        assertInstanceOf(class_442.class, client.field_1755);
        assertNull(client.method_1576());
        assertFalse(Files.exists(client.method_1586().method_52238("consent-cancel")));
    }

    /** The game leaves its world and the quick play start opens that one, as with --quickPlaySingleplayer. */
    private static class_310 quickPlay(String levelName) {
        class_310 client = TestStart.client();
        Main.stop(client);
        Main.quickPlay(client, levelName);
        return client;
    }

    /** The cursor moves onto the open screen's button and the left button clicks it, as input lines do. */
    private static void click(String message) {
        for (class_364 child : TestStart.client().field_1755.method_25396()) {
            if (child instanceof class_339 button && button.method_25369().getString().equals(message)) {
                TestStart.type("\u00a7cursor " + (button.method_46426() + button.method_25368() / 2) + " " + (button.method_46427() + button.method_25364() / 2));
                TestStart.type("\u00a7key key.mouse.left");
                return;
            }
        }
        throw new AssertionError("no button " + message);
    }
}
