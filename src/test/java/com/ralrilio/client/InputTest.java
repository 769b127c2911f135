/*
 * Checks the input path end to end: a key binding written to the options file is read back and
 * opens the batch screenshot screen when its key is typed, and a left-button gizmo drag in the
 * editor moves an NPC by the cursor's offset on client and server. Each test closes the screen in
 * a finally block, and the rebinding test also restores the default and deletes the file it wrote.
 */
package com.ralrilio.client;

import com.ralrilio.TestStart;
import com.ralrilio.client.editor.BatchScreenshotScreen;
import com.ralrilio.client.editor.EditorProjection;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.RalriLioGizmoController;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.SpawnNpcPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * The host's input path: input lines of the start, as the window's callbacks, through the game's
 * keyboard, mouse and key bindings to the mod.
 */
class InputTest {
    /**
     * Prefixed to a line so that TestStart.type takes it as an input line (cursor, press, release,
     * key).
     */
    private static final String INPUT = "\u00a7";

    @Test
    void aKeyReboundInTheOptionsIsReadBackAndActs() throws IOException {
        class_310 client = TestStart.ensureStarted();
        Path options = client.field_1697.toPath().resolve("options.txt");
        Files.writeString(options, "key_key.ralrilio.batch.open:key.keyboard.k\n");
        try {
            // Re-read after the write, or the assertion would still see the old binding.
            client.field_1690.method_1636();
            assertEquals("key.keyboard.k", RalriLioKeybinds.batchOpen.method_1428());

            TestStart.type(INPUT + "key key.keyboard.k");
            assertInstanceOf(BatchScreenshotScreen.class, client.field_1755);
        } finally {
            client.method_1507(null);
            // Restores the binding to the value method_1429 returns, then calls
            // class_304.method_1426, so later tests do not inherit K.
            RalriLioKeybinds.batchOpen.method_1422(RalriLioKeybinds.batchOpen.method_1429());
            class_304.method_1426();
            Files.delete(options);
        }
    }

    @Test
    void aGizmoDragWithAMovedCursorMovesTheNpcByTheDrag() {
        class_310 client = TestStart.ensureStarted();
        List<RalriLioEntity> before = RalriLioClientUtil.getAllLoadedNpcs(client.field_1687);
        class_243 spawnedAt = client.field_1724.method_73189().method_1031(0.0, 0.0, 8.0);
        ClientPlayNetworking.send(new SpawnNpcPayload(spawnedAt.field_1352, spawnedAt.field_1351, spawnedAt.field_1350, 0.0F));
        TestStart.type("");
        // Taken as the NPC not loaded before and standing exactly at the spawn point, so one left
        // by an earlier test is never picked.
        RalriLioEntity npc = RalriLioClientUtil.getAllLoadedNpcs(client.field_1687).stream()
                .filter(candidate -> !before.contains(candidate) && candidate.method_73189().equals(spawnedAt)).findFirst().orElseThrow();
        // The NPC lands where the cursor lets go of it: no snapping (another test may leave it on).
        RalriLioEditorState.setGizmoSnapEnabled(false);
        RalriLioEditorState.openEditorFor(npc);
        try {
            assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
            double[] grabbed = gizmoPivotInWindowPixels(client, npc);

            TestStart.type(INPUT + "cursor " + grabbed[0] + " " + grabbed[1]);
            TestStart.type(INPUT + "press key.mouse.left");
            // Moved 100 window pixels right while held; with snapping off the pivot should follow
            // to within one pixel and keep its height.
            TestStart.type(INPUT + "cursor " + (grabbed[0] + 100.0) + " " + grabbed[1]);
            TestStart.type(INPUT + "release key.mouse.left");

            double[] dropped = gizmoPivotInWindowPixels(client, npc);
            assertEquals(grabbed[0] + 100.0, dropped[0], 1.0);
            assertEquals(grabbed[1], dropped[1], 1.0);
            // The same x on the server's copy, looked up by UUID, shows the drag was sent on.
            class_1297 atTheServer = TestStart.serverWorld().method_66347(npc.method_5667());
            assertEquals(npc.method_23317(), atTheServer.method_23317(), 1.0E-6);
        } finally {
            client.method_1507(null);
        }
    }

    /** Where the gizmo's pivot shows on the window, in the window's pixels (the cursor's units). */
    private static double[] gizmoPivotInWindowPixels(class_310 client, RalriLioEntity npc) {
        // The pivot is projected to editor units, then scaled by method_4495 times the editor UI
        // render scale: with 2 and 0.75, editor point (200, 100) lands on window pixel (300, 150).
        class_243 pivot = RalriLioGizmoController.computeGizmoFrame(npc, RalriLioGizmoController.getTargetType(),
                RalriLioGizmoController.getTargetId(), 1.0F).pivot();
        double[] inEditorUnits = EditorProjection.projectToScreen(client, pivot);
        double pixelsPerUnit = client.method_22683().method_4495() * RalriLioEditorScreen.getEditorUiRenderScale(client);
        return new double[] {inEditorUnits[0] * pixelsPerUnit, inEditorUnits[1] * pixelsPerUnit};
    }
}
