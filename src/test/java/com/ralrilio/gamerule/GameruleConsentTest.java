package com.ralrilio.gamerule;

import com.ralrilio.TestStart;
import com.ralrilio.client.screen.GameruleWarningScreen;
import net.minecraft.class_1132;
import net.minecraft.class_1928;
import net.minecraft.class_310;
import net.minecraft.class_5218;
import net.minecraft.class_7196;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The gamerule warning's choice, taken when the integrated server has started with the world. */
class GameruleConsentTest {
    @Test
    void applySetsTheWorldRulesAndTheWorldThenOpensWithoutTheWarning() throws Exception {
        class_310 client = TestStart.ensureStarted();
        Path world = client.method_1586().method_52238("consent-apply");
        // What the warning's Apply stores before the load resumes.
        GameruleJoinDecisionState.setPending(GameruleJoinDecisionState.Choice.APPLY);
        class_1132 server = new class_1132(world, () -> "consent-apply");

        // A new world's rules: the mod's defaults (time and weather stand still, no mob spawning or
        // fire spread, inventories kept, no block drops, random tick speed 20).
        class_1928 rules = server.method_30002().method_64395();
        assertFalse(rules.method_76185(class_1928.field_19396));
        assertFalse(rules.method_76185(class_1928.field_19406));
        assertFalse(rules.method_76185(class_1928.field_19390));
        assertEquals(0, rules.method_76185(class_1928.field_56559));
        assertTrue(rules.method_76185(class_1928.field_19389));
        assertFalse(rules.method_76185(class_1928.field_19392));
        assertEquals(20, rules.method_76185(class_1928.field_19399));
        assertTrue(Files.exists(world.resolve(GameruleJoinDecisionState.APPLIED_MARKER_FILE_NAME)));
        assertFalse(Files.exists(world.resolve(GameruleJoinDecisionState.PROMPT_MARKER_FILE_NAME)));
        assertEquals(GameruleJoinDecisionState.Choice.NONE, GameruleJoinDecisionState.consume());

        // Opening the same world again goes on without the warning.
        new class_7196(client).method_57784("consent-apply", () -> { });
        assertFalse(client.field_1755 instanceof GameruleWarningScreen);
    }

    @Test
    void skipWritesOnlyThePromptedMarkerAndChangesNoRule() {
        class_310 client = TestStart.ensureStarted();
        Path world = client.method_1586().method_52238("consent-skip");
        GameruleJoinDecisionState.setPending(GameruleJoinDecisionState.Choice.SKIP);
        class_1132 server = new class_1132(world, () -> "consent-skip");

        class_1928 rules = server.method_30002().method_64395();
        assertTrue(rules.method_76185(class_1928.field_19396));
        assertFalse(rules.method_76185(class_1928.field_19389));
        assertEquals(3, rules.method_76185(class_1928.field_19399));
        assertTrue(Files.exists(world.resolve(GameruleJoinDecisionState.PROMPT_MARKER_FILE_NAME)));
        assertFalse(Files.exists(world.resolve(GameruleJoinDecisionState.APPLIED_MARKER_FILE_NAME)));
        // The start's own world opened with no choice pending: nothing was recorded for it.
        assertFalse(GameruleJoinDecisionState.hasRecordedChoice(TestStart.server().method_27050(class_5218.field_24188)));
    }
}
