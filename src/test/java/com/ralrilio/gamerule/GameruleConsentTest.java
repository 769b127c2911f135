package com.ralrilio.gamerule;

import com.ralrilio.TestStart;
import com.ralrilio.client.screen.GameruleWarningScreen;
import net.minecraft.class_1928;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_442;
import net.minecraft.class_525;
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
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The gamerule warning, shown by the integrated server loader when the quick play start opens a world
 * with no recorded choice, and by the create-world screen's Create New World button when it names a
 * world that saves/ does not hold, and answered by a click on its buttons; the choice is taken when the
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
        makeWorld("consent-apply");
        class_310 client = quickPlay("consent-apply");
        assertInstanceOf(GameruleWarningScreen.class, client.field_1755);
        assertNull(client.method_1576());
        click("screen.ralrilio.gamerules_warning.apply");

        assertAppliedTheWorldTabsRules(client, "consent-apply");

        // Opening the same world again goes on without the warning.
        quickPlay("consent-apply");
        assertNull(client.field_1755);
        assertNotNull(client.method_1562());
    }

    @Test
    void skipWritesOnlyThePromptedMarkerAndChangesNoRule() {
        makeWorld("consent-skip");
        class_310 client = quickPlay("consent-skip");
        click("screen.ralrilio.gamerules_warning.skip");

        assertSkippedWithNoRule(client, "consent-skip");
    }

    @Test
    void cancelStaysOnTheTitleScreenWithNoWorld() {
        makeWorld("consent-cancel");
        class_310 client = quickPlay("consent-cancel");
        click("screen.ralrilio.gamerules_warning.cancel");

        assertInstanceOf(class_442.class, client.field_1755);
        assertNull(client.method_1576());
        assertFalse(GameruleJoinDecisionState.hasRecordedChoice(client.method_1586().method_52238("consent-cancel")));
    }

    @Test
    void createApplyCreatesTheWorldWithTheWorldTabsRules() {
        class_310 client = quickPlay("consent-create-apply");
        assertInstanceOf(class_525.class, client.field_1755);
        click("selectWorld.create");
        assertInstanceOf(GameruleWarningScreen.class, client.field_1755);
        assertFalse(Files.exists(client.method_1586().method_52238("consent-create-apply")));
        click("screen.ralrilio.gamerules_warning.apply");

        assertAppliedTheWorldTabsRules(client, "consent-create-apply");
    }

    @Test
    void createSkipCreatesTheWorldWithOnlyThePromptedMarker() {
        class_310 client = quickPlay("consent-create-skip");
        click("selectWorld.create");
        click("screen.ralrilio.gamerules_warning.skip");

        assertSkippedWithNoRule(client, "consent-create-skip");
    }

    @Test
    void createCancelShowsTheCreateWorldScreenAgainWithNoWorld() {
        class_310 client = quickPlay("consent-create-cancel");
        class_525 createWorld = (class_525) client.field_1755;
        click("selectWorld.create");
        click("screen.ralrilio.gamerules_warning.cancel");

        assertSame(createWorld, client.field_1755);
        assertNull(client.method_1576());
        assertFalse(Files.exists(client.method_1586().method_52238("consent-create-cancel")));
    }

    /**
     * Apply set a new world's rules, the World tab's defaults (time and weather stand still, no mob
     * spawning or fire spread, inventories kept, no block drops, random tick speed 20), recorded its
     * choice and opened it.
     */
    private static void assertAppliedTheWorldTabsRules(class_310 client, String levelName) {
        Path world = client.method_1586().method_52238(levelName);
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
    }

    /** Skip opened the world with Minecraft's rules and recorded only that the warning was shown. */
    private static void assertSkippedWithNoRule(class_310 client, String levelName) {
        Path world = client.method_1586().method_52238(levelName);
        class_1928 rules = client.method_1576().method_30002().method_64395();
        assertTrue(rules.method_76185(class_1928.field_19396));
        assertFalse(rules.method_76185(class_1928.field_19389));
        assertEquals(3, rules.method_76185(class_1928.field_19399));
        assertTrue(Files.exists(world.resolve(GameruleJoinDecisionState.PROMPT_MARKER_FILE_NAME)));
        assertFalse(Files.exists(world.resolve(GameruleJoinDecisionState.APPLIED_MARKER_FILE_NAME)));
    }

    /** A world made by a start without the option: it opens with no warning and records no choice. */
    private static void makeWorld(String levelName) {
        class_310 client = TestStart.client();
        Main.stop(client);
        Main.openWorld(client, levelName);
        assertNull(client.field_1755);
        assertFalse(GameruleJoinDecisionState.hasRecordedChoice(client.method_1586().method_52238(levelName)));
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
