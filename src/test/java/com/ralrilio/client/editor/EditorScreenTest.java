/*
 * Tests of the editor screen opened on an NPC spawned two blocks from the player; clicks and keys
 * go through the screen's own handlers, with layout points scaled to window pixels. Before each
 * test the server receivers for the nametag, rotation and complex-duplicate payloads are wrapped,
 * so that each payload is recorded in arrival order and then handed to the receiver it replaced.
 * Tests assert on those recorded payloads or on the editor's selection state. After each test the
 * editor is closed and every wrapped receiver is put back, or removed if none had been registered.
 */
package com.ralrilio.client.editor;

import com.ralrilio.TestStart;
import com.ralrilio.client.ScreenDriver;
import com.ralrilio.client.editor.complex.ComplexDuplicateConfig;
import com.ralrilio.data.ModelData;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.EditOperationPayload;
import com.ralrilio.network.SetModelPayload;
import com.ralrilio.network.SetNametagPayload;
import com.ralrilio.network.SetRotationPayload;
import com.ralrilio.network.SpawnNpcPayload;
import com.ralrilio.network.ToolComplexDuplicatePayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_8710;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The editor screen as a user drives it: opened on an NPC of the running game, clicked and typed
 * into through the screen's own handlers; the payloads are caught where the server receives them.
 */
class EditorScreenTest {
    private static final int NAME_TAB = 3;
    private static final int POSE_TAB = 4;
    private static final int DUPLICATE_TAB = 7;
    private static final int TAB_COUNT = 9;

    private class_310 client;
    private RalriLioEditorScreen editor;
    /**
     * Each payload caught by a wrapped receiver, in arrival order; JUnit's default lifecycle gives
     * each test a new instance, so the list starts empty.
     */
    private final List<class_8710> received = new ArrayList<>();
    /**
     * Each wrapped id mapped to the receiver it replaced, or to null if none was registered, so
     * teardown can undo the wrap.
     */
    private final Map<class_2960, ServerPlayNetworking.PlayPayloadHandler<?>> replaced = new HashMap<>();

    @BeforeEach
    void openTheEditorOnAnNpc() {
        client = TestStart.ensureStarted();
        // The receivers are wrapped before the NPC is spawned and the editor opened.
        for (class_8710.class_9154<?> type : List.of(SetNametagPayload.ID, SetRotationPayload.ID, ToolComplexDuplicatePayload.ID)) {
            catchAtTheServer(type.id());
        }
        ClientPlayNetworking.send(new SpawnNpcPayload(client.field_1724.method_23317() + 2.0, client.field_1724.method_23318(),
                client.field_1724.method_23321(), 0.0F));
        TestStart.type("");
        RalriLioEntity npc = null;
        for (RalriLioEntity candidate : com.ralrilio.client.RalriLioClientUtil.getAllLoadedNpcs(client.field_1687)) {
            npc = candidate;
        }
        RalriLioEditorState.openEditorFor(npc);
        editor = assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
        // A first frame lays out the widgets the tests look up.
        frame();
    }

    @AfterEach
    void closeTheEditor() {
        client.method_1507(null);
        // Restores each replaced receiver; where there was none, the wrapper is removed.
        replaced.forEach((id, handler) -> {
            if (handler != null) {
                PayloadTransport.SERVER_RECEIVERS.put(id, handler);
            } else {
                PayloadTransport.SERVER_RECEIVERS.remove(id);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void catchAtTheServer(class_2960 id) {
        ServerPlayNetworking.PlayPayloadHandler<class_8710> original =
                (ServerPlayNetworking.PlayPayloadHandler<class_8710>) PayloadTransport.SERVER_RECEIVERS.get(id);
        replaced.put(id, original);
        // The wrapper records the payload first and then forwards it, so the server still applies
        // the change; with no earlier receiver the payload is only recorded.
        PayloadTransport.SERVER_RECEIVERS.put(id, (ServerPlayNetworking.PlayPayloadHandler<class_8710>) (payload, context) -> {
            received.add(payload);
            if (original != null) {
                original.receive(payload, context);
            }
        });
    }

    private <T extends class_8710> List<T> received(Class<T> type) {
        // Keeps only payloads of the given class, in the order they arrived.
        return received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    private UUID primary() {
        // The selection's primary NPC, which the editor's payloads target.
        return RalriLioEditorState.getSelection().getSelectedNpcId();
    }

    private void frame() {
        ((RalriLioEditorScreen) client.field_1755).method_25394(new class_332(client), 0, 0, 0.0F);
    }

    /** A press and release of the left button at a point given in the screen's own layout units. */
    private void click(class_364 screen, double x, double y) {
        click(screen, x, y, 0);
    }

    private void click(class_364 screen, double x, double y, int modifiers) {
        // Layout units become window units by the ratio of the client's method_4486 width to the
        // screen's width; at a ratio of 2, the point (100, 9) is clicked at (200, 18).
        double scale = (double) client.method_22683().method_4486() / ((net.minecraft.class_437) screen).field_22789;
        // The modifier bits travel in the click's input record, which lets Shift or Ctrl clicks
        // reach the screen.
        class_11909 click = new class_11909(x * scale, y * scale, new class_11910(0, modifiers));
        screen.method_25402(click, false);
        screen.method_25406(click);
    }

    private void drag(double fromX, double fromY, double toX, double toY) {
        // Uses the editor's own UI render scale, and sends the press, one drag event with the
        // scaled deltas, and the release.
        double scale = RalriLioEditorScreen.getEditorUiRenderScale(client);
        editor.method_25402(new class_11909(fromX * scale, fromY * scale, new class_11910(0, 0)), false);
        editor.method_25403(new class_11909(toX * scale, toY * scale, new class_11910(0, 0)), (toX - fromX) * scale,
                (toY - fromY) * scale);
        editor.method_25406(new class_11909(toX * scale, toY * scale, new class_11910(0, 0)));
    }

    /** The category tabs share the editor panel's header strip (6 px in from its left, 4 from its right). */
    private void clickTab(int index) {
        int panelWidth = editor.getCameraPreviewContainerBounds().x();
        int tabWidth = Math.max(24, (panelWidth - 10) / TAB_COUNT);
        click(editor, 6 + index * tabWidth + tabWidth / 2.0, 9);
    }

    private class_339 widget(class_364 screen, String message) {
        for (class_364 child : ((net.minecraft.class_437) screen).method_25396()) {
            // Only widgets with field_22764 set, the flag EditorDriver treats as shown, are
            // matched; nothing is scrolled into view.
            if (child instanceof class_339 widget && widget.field_22764 && message.equals(widget.method_25369().getString())) {
                return widget;
            }
        }
        throw new AssertionError("no widget " + message);
    }

    private void clickWidget(class_364 screen, String message) {
        class_339 widget = widget(screen, message);
        click(screen, widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0);
    }

    /** Focuses the field, replaces its text by typing, and presses Enter. */
    private void enter(String fieldMessage, String text) {
        clickWidget(editor, fieldMessage);
        editor.method_25404(new class_11908(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL));
        editor.method_25404(new class_11908(GLFW.GLFW_KEY_BACKSPACE, 0, 0));
        text.codePoints().forEach(c -> editor.method_25400(new class_11905(c, 0)));
        editor.method_25404(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
    }

    @Test
    void changingTheNametagAndTheRotationInTheirTabsSendsTheirPayloads() {
        // The rotation fields are reached without a tab click, on the tab the editor opens to.
        enter("Yaw", "45");
        SetRotationPayload rotation = received(SetRotationPayload.class).get(0);
        assertEquals(List.of(primary()), rotation.targetNpcIds());
        assertEquals(45.0F, rotation.yaw());
        // Pitch was left alone, so it goes out as 0.
        assertEquals(0.0F, rotation.pitch());

        clickTab(NAME_TAB);
        enter("Name", "Guard");
        SetNametagPayload nametag = received(SetNametagPayload.class).get(0);
        assertEquals(List.of(primary()), nametag.targetNpcIds());
        assertEquals("Guard", nametag.nametag());
    }

    @Test
    void aNumericFieldRefusesTextAndAnEmptyEntryAndSendsNothing() {
        // The refused text and the empty entry both leave the field showing its previous value,
        // "0.00".
        enter("Pitch", "abc");
        assertEquals("0.00", ((net.minecraft.class_342) widget(editor, "Pitch")).method_1882());
        enter("Pitch", "");
        assertEquals("0.00", ((net.minecraft.class_342) widget(editor, "Pitch")).method_1882());
        assertTrue(received(SetRotationPayload.class).isEmpty());
    }

    @Test
    void thePanelLayoutSurvivesASaveAndAReload() {
        // The camera preview's left edge is where the editor panel ends, so dragging it 40 to the
        // right widens the panel by 40.
        int left = editor.getCameraPreviewContainerBounds().x();
        drag(left, 100, left + 40, 100);
        int widened = editor.getCameraPreviewContainerBounds().x();
        assertEquals(left + 40, widened);
        // Closing the editor and opening it again on the same NPC checks that the width is kept
        // across the close.
        client.method_1507(null);

        RalriLioEditorState.openEditorFor(primary());
        editor = assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
        assertEquals(widened, editor.getCameraPreviewContainerBounds().x());
        // Back to the default width for the other tests.
        drag(widened, 100, left, 100);
    }

    @Test
    void theComplexDuplicateSendsTheCountsAndOffsetsSetForIt() {
        UUID source = primary();
        clickTab(DUPLICATE_TAB);
        enter("Count X", "3");
        enter("Count Z", "2");
        enter("X", "1.5");
        enter("Z", "-2");
        // Opens the variants screen; adding one makes sure at least one variant is sent.
        clickWidget(editor, "Variants");
        net.minecraft.class_437 variants = client.field_1755;
        clickWidget(variants, "+ Add Variant");
        // Back to the editor, where the variants screen's close ends.
        client.method_1507(editor);
        frame();
        clickWidget(editor, "Complex");

        ToolComplexDuplicatePayload duplicate = received(ToolComplexDuplicatePayload.class).get(0);
        assertEquals(List.of(source), duplicate.sourceIds());
        assertEquals(3, duplicate.countX());
        assertEquals(2, duplicate.countZ());
        assertEquals(1.5, duplicate.dx());
        assertEquals(-2.0, duplicate.dz());
        // The payload carries as many variants as the saved complex-duplicate config holds.
        assertEquals(ComplexDuplicateConfig.get().variants().size(), duplicate.variants().size());
        assertTrue(duplicate.variants().size() >= 1);
    }

    /** Clicks, with the modifier keys held, the editor's row drawn with that text. */
    private void clickRow(String text, int modifiers) {
        // The position at which the row's text was drawn; the click goes one right and two below
        // it to land inside the row, and fails if the text was not drawn.
        int[] at = ScreenDriver.drawnTexts(editor).get(text);
        click(editor, at[0] + 1, at[1] + 2, modifiers);
    }

    @Test
    void aPartPickedInThePoseTabStaysPickedWhenAnotherNpcLeavesTheSelection() {
        // Two NPCs away from the others, so that they head the NPC list.
        TestStart.serverPlayer().method_5859(-3000.5, 64.0, -3000.5);
        // Each spawn is ticked, and the last loaded NPC is taken as the new one and its auto name
        // kept as its row's label.
        List<String> labels = new ArrayList<>();
        try {
            for (int i = 1; i <= 2; i++) {
                ClientPlayNetworking.send(new SpawnNpcPayload(-3000.5, 64.0, -3000.5 + i, 0.0F));
                TestStart.type("");
                RalriLioEntity npc = null;
                for (RalriLioEntity candidate : com.ralrilio.client.RalriLioClientUtil.getAllLoadedNpcs(client.field_1687)) {
                    npc = candidate;
                }
                labels.add(npc.getData().visualModifiers().autoName());
            }
            // A click picks the first, Shift adds the second (the primary), and Ctrl takes the first out again.
            clickRow(labels.get(0), 0);
            clickRow(labels.get(1), GLFW.GLFW_MOD_SHIFT);
            clickTab(POSE_TAB);
            clickRow("head", 0);
            // Ctrl takes the non-primary NPC out after the part was picked; the part pick must
            // survive that.
            clickRow(labels.get(0), GLFW.GLFW_MOD_CONTROL);

            RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
            assertEquals(RalriLioSelectionManager.SelectionType.PART, selection.getSelectedType());
            assertEquals(List.of("head"), selection.getSelectedIds());
        } finally {
            // Moved back to the origin even if the test fails, so later tests find the player
            // where they expect.
            TestStart.serverPlayer().method_5859(0.5, 64.0, 0.5);
            TestStart.type("");
        }
    }

    /** With pose mirroring on, G then Enter on a custom model's bone commits the bone and its mirror. */
    @Test
    void withPoseMirrorOnAMoveOfTheLeftArmCommitsTheRightArmToo(@TempDir Path folder) throws IOException {
        // A minimal custom geometry: a body with two child arms whose pivots mirror each other
        // across x, at 4 and -4.
        Path geo = Files.writeString(folder.resolve("winged.geo.json"), """
                {"format_version": "1.12.0", "minecraft:geometry": [{
                  "description": {"identifier": "geometry.winged", "texture_width": 16, "texture_height": 16},
                  "bones": [{"name": "body", "pivot": [0, 0, 0]}, {"name": "arm_left", "parent": "body", "pivot": [4, 6, 0]},
                            {"name": "arm_right", "parent": "body", "pivot": [-4, 6, 0]}]}]}
                """);
        Path png = folder.resolve("winged.png");
        // A bundled GUI icon is copied to serve as the model's texture.
        Files.copy(getClass().getResourceAsStream("/assets/ralrilio/textures/gui/mob_icons/custom.png"), png);
        // Both paths are quoted so that spaces in the temporary folder do not split the command's
        // arguments.
        TestStart.type("/ralrilio model import \"" + geo + "\" \"" + png + "\"");
        UUID npc = primary();
        ClientPlayNetworking.send(new SetModelPayload(List.of(npc), "custom", "winged"));
        TestStart.type("");
        // Wrapped only now, so any edit payload sent before this point is not recorded.
        catchAtTheServer(EditOperationPayload.ID.id());
        RalriLioEditorState.setPoseMirrorEnabled(true);
        try {
            clickTab(POSE_TAB);
            // The row is matched by its drawn text, its two leading spaces included.
            clickRow("  arm_left", 0);
            // G starts a move of the picked bone and Enter commits it at once.
            editor.method_25404(new class_11908(GLFW.GLFW_KEY_G, 0, 0));
            editor.method_25404(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
        } finally {
            // Mirroring is turned off again even on failure, as it is kept in the editor state
            // shared by the other tests.
            RalriLioEditorState.setPoseMirrorEnabled(false);
            // A player again, as the other tests' NPCs are.
            ClientPlayNetworking.send(new SetModelPayload(List.of(npc), ModelData.DEFAULT_TYPE, ModelData.DEFAULT_ENTITY_ID));
            TestStart.type("");
        }

        // One edit per bone, the picked left arm first and its mirror after.
        assertEquals(List.of("arm_left", "arm_right"), received(EditOperationPayload.class).stream().map(EditOperationPayload::targetId).toList());
    }
}
