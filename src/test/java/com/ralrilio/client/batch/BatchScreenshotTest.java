package com.ralrilio.client.batch;

import com.ralrilio.TestStart;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.RalriLioKeybinds;
import com.ralrilio.client.ScreenDriver;
import com.ralrilio.client.editor.BatchScreenshotScreen;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.SpawnNpcPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Batch screenshots as a user takes them: the hotkey opens the screen, Run and Confirm start the runner. */
class BatchScreenshotTest {
    @Test
    void runHandsTheRunnerTheChosenShotsAtTheWindowSize() throws Exception {
        class_310 client = TestStart.ensureStarted();
        TestStart.type("/ralrilio spawn minecraft:zombie");
        // The key opens the screen only while no other screen is open.
        client.method_1507(null);
        class_304.method_1420(RalriLioKeybinds.batchOpen.method_1429());
        client.method_1574();
        BatchScreenshotScreen screen = assertInstanceOf(BatchScreenshotScreen.class, client.field_1755);
        screen.method_25394(new class_332(client), 0, 0, 0.0F);

        // The viewport and the merged group of the visible NPCs are chosen by default; the NPC drawer's
        // first row adds the background-only shot.
        click(client, screen, widget(screen, "NPC Groups >"), 5, 5);
        class_339 selectAll = widget(screen, "Select All");
        click(client, screen, selectAll, 6, selectAll.method_25364() + 8 + 10);
        click(client, screen, widget(screen, "Run"), 5, 5);
        // The confirmation is a card of 440 x 260 in the middle, its Confirm button right of the centre.
        int cardX = (screen.field_22789 - 440) / 2;
        int cardY = (screen.field_22790 - 260) / 2;
        clickAt(client, screen, cardX + 220 + 8 + 60, cardY + 260 - 14 - 11);

        BatchScreenshotRunner runner = BatchScreenshotRunner.get();
        assertTrue(runner.isRunning());
        assertEquals(2, runner.totalShots());
        assertNull(client.field_1755);
        for (int second = 0; second < 60 && runner.isRunning(); second++) {
            TestStart.type("");
            Thread.sleep(100);
        }
        assertFalse(runner.isRunning());
        List<String> shots;
        try (Stream<Path> files = Files.list(client.field_1697.toPath().resolve("screenshots"))) {
            shots = files.map(file -> file.getFileName().toString().replaceFirst("^[0-9._-]+_", "")).sorted().toList();
        }
        String size = client.method_22683().method_4489() + "x" + client.method_22683().method_4506();
        assertEquals(List.of("no-shader_" + size + "_viewport_bg.png", "no-shader_" + size + "_viewport_remaining-visible.png"), shots);
    }

    /** A shot that cannot be written to the chosen folder (one that no one may write to) is skipped, not counted as captured. */
    @Test
    void aShotThatCannotBeWrittenIsSkipped() {
        TestStart.ensureStarted();
        BatchScreenshotRunner runner = BatchScreenshotRunner.get();
        assertTrue(runner.start(new BatchScreenshotRunner.Plan(List.of(new BatchScreenshotRunner.ShaderSelection("__none__", "No shader")),
                List.of(BatchScreenshotRunner.SourceSelection.viewport()),
                List.of(new BatchScreenshotRunner.GroupSelection("bg", List.of(), List.of(), Set.of("__none__"))),
                BatchScreenshotConfig.ResolutionPreset.WINDOW, 0, 0, 0, 0, Map.of(), "/proc", null)));
        for (int second = 0; second < 60 && runner.isRunning(); second++) {
            TestStart.type("");
        }
        assertFalse(runner.isRunning());
        assertEquals(0, runner.completedShots());
        assertEquals(1, runner.skippedShots());
    }

    @Test
    void aShiftClickAfterWalkingSelectsTheRowsFromTheAnchorNpcToTheClickedOne() {
        class_310 client = TestStart.ensureStarted();
        client.method_1507(null);
        // Three NPCs in a row away from the others; the player stands before them, then past them.
        for (int i = 0; i < 3; i++) {
            ClientPlayNetworking.send(new SpawnNpcPayload(3000.5, 64.0, 3010.5 + i, 0.0F));
        }
        TestStart.serverPlayer().method_5859(3000.5, 64.0, 3009.5);
        TestStart.type("");
        String[] labels = new String[3];
        for (RalriLioEntity npc : RalriLioClientUtil.getAllLoadedNpcs(client.field_1687)) {
            if (npc.method_23317() == 3000.5) {
                labels[(int) (npc.method_23321() - 3010.5)] = NpcIconProvider.labelFor(npc);
            }
        }
        try {
            class_304.method_1420(RalriLioKeybinds.batchOpen.method_1429());
            client.method_1574();
            BatchScreenshotScreen screen = assertInstanceOf(BatchScreenshotScreen.class, client.field_1755);
            screen.method_25394(new class_332(client), 0, 0, 0.0F);
            ScreenDriver.clickWidget(screen, "NPC Groups >");
            ScreenDriver.clickWidget(screen, "Clear");
            // The farthest NPC is the anchor; past the three, it is the nearest.
            ScreenDriver.clickRow(screen, labels[2]);
            TestStart.serverPlayer().method_5859(3000.5, 64.0, 3013.5);
            TestStart.type("");
            TestStart.type("\u00a7press key.keyboard.left.shift");
            ScreenDriver.clickRow(screen, labels[1]);
            TestStart.type("\u00a7release key.keyboard.left.shift");
            assertTrue(ScreenDriver.drawnTexts(screen).containsKey("Selection (2)"), () -> ScreenDriver.drawnTexts(screen).keySet().toString());
            ScreenDriver.clickWidget(screen, "Clear");
        } finally {
            client.method_1507(null);
            TestStart.serverPlayer().method_5859(0.5, 64.0, 0.5);
            TestStart.type("");
        }
    }

    private static class_339 widget(class_437 screen, String label) {
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget && widget.method_25369().getString().equals(label)) {
                return widget;
            }
        }
        throw new AssertionError("no widget " + label);
    }

    private static void click(class_310 client, class_437 screen, class_339 widget, int dx, int dy) {
        clickAt(client, screen, widget.method_46426() + dx, widget.method_46427() + dy);
    }

    /** A left click at a point of the screen's layout, which the screen scales to fit the window; then a frame is drawn. */
    private static void clickAt(class_310 client, class_437 screen, int x, int y) {
        double scale = client.method_22683().method_4502() / (double) screen.field_22790;
        screen.method_25402(new class_11909(x * scale, y * scale, new class_11910(0, 0)), false);
        screen.method_25394(new class_332(client), 0, 0, 0.0F);
    }
}
