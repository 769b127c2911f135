/*
 * Drives the running test client and its server through the mod's features from end to end:
 * payloads go over client networking, editor screens are drawn into contexts that record or ignore
 * text, clicks and wheel scrolls are scaled from layout to window units, and keys and item uses go
 * through the game's own input paths. The fields read the shared started client and server player
 * when each test's instance is built, and putThePlayerBack returns the screen, the selection, the
 * main hand and both players to a common start after every test. Each test spawns its NPCs at its
 * own coordinates.
 */
package com.ralrilio;

import com.ralrilio.client.FrozenNpcIndexClientState;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.RalriLioKeybinds;
import com.ralrilio.client.batch.BatchScreenshotRunner;
import com.ralrilio.client.editor.BatchScreenshotScreen;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.panels.EditorPanelHost;
import com.ralrilio.client.settings.RalriLioConfig;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.FreezeNpcPayload;
import com.ralrilio.network.SpawnNpcPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_746;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's joins, each reached as a player reaches it: payloads, the editor's controls, keys and the interaction manager. */
class ModJoinsTest {
    /**
     * Zero-based index of the Blocks tab among the TAB_COUNT editor tabs; openBlocksTabOn uses
     * both to find the tab's centre.
     */
    private static final int BLOCKS_TAB = 6;
    private static final int TAB_COUNT = 9;

    private final class_310 client = TestStart.ensureStarted();
    private final class_746 player = client.field_1724;
    private final class_3222 serverPlayer = TestStart.serverPlayer();
    /**
     * Captured when the instance is built, which JUnit does before each test, so putThePlayerBack
     * moves the players back to where that test began.
     */
    private final class_243 playerStart = new class_243(player.method_23317(), player.method_23318(), player.method_23321());

    @AfterEach
    void putThePlayerBack() {
        // Closing the screen first leaves no editor open for the next test; the client and server
        // players are moved separately because tests move each one on its own.
        client.method_1507(null);
        RalriLioEditorState.getSelection().clearFrozenBlockSelection();
        player.method_6122(class_1268.field_5808, class_1799.field_8037);
        player.method_5808(playerStart.field_1352, playerStart.field_1351, playerStart.field_1350, 0.0F, 0.0F);
        serverPlayer.method_5808(playerStart.field_1352, playerStart.field_1351, playerStart.field_1350, 0.0F, 0.0F);
    }

    /** An NPC spawned by the server at the point, as the client world shows it after a tick. */
    private RalriLioEntity spawnNpc(double x, double y, double z) {
        ClientPlayNetworking.send(new SpawnNpcPayload(x, y, z, 0.0F));
        TestStart.type("");
        for (RalriLioEntity npc : RalriLioClientUtil.getAllLoadedNpcs(client.field_1687)) {
            // Matches on exact x and z only, with y ignored, and returns the first match; this
            // test places each NPC at a point no other test uses.
            if (npc.method_23317() == x && npc.method_23321() == z) {
                return npc;
            }
        }
        throw new AssertionError("no NPC at " + x + ", " + z);
    }

    private void hold(class_1792 item) {
        player.method_6122(class_1268.field_5808, new class_1799(item));
    }

    /** The texts a frame of the screen draws. */
    private List<String> drawnTexts(class_437 screen) {
        List<String> drawn = new ArrayList<>();
        // Only method_27535 is overridden, to record each text's string; every other draw call
        // goes to the normal context.
        screen.method_25394(new class_332(client) {
            @Override
            public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
                drawn.add(text.getString());
            }
        }, 0, 0, 0.0F);
        return drawn;
    }

    private void frame(class_437 screen) {
        screen.method_25394(new class_332(client), 0, 0, 0.0F);
    }

    private class_339 widget(class_437 screen, String message) {
        for (class_364 child : screen.method_25396()) {
            // Only visible widgets (field_22764) whose message equals the text exactly are
            // matched, and the first one wins.
            if (child instanceof class_339 widget && widget.field_22764 && message.equals(widget.method_25369().getString())) {
                return widget;
            }
        }
        throw new AssertionError("no widget " + message);
    }

    /** A left click at a point of the screen's layout, which the screen scales to fit the window. */
    private void clickAt(class_437 screen, double x, double y) {
        // Window width (method_4486) over the layout width: with 1708 and 854 the scale is 2, so
        // the layout point (100, 50) is clicked at (200, 100).
        double scale = (double) client.method_22683().method_4486() / screen.field_22789;
        class_11909 click = new class_11909(x * scale, y * scale, new class_11910(0, 0));
        // A press and then a release at the same point, so the screen handles a full click.
        screen.method_25402(click, false);
        screen.method_25406(click);
    }

    private void click(class_437 screen, String message) {
        class_339 widget = widget(screen, message);
        // Clicks the middle of the widget's bounds.
        clickAt(screen, widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0);
    }

    /**
     * The texts of the editor opened on no NPC, its NPC list scrolled with the wheel past the loaded
     * NPCs (other tests leave theirs) to the frozen blocks' rows, which come after them.
     */
    private List<String> npcListRows() {
        RalriLioEditorState.openEditorEmpty();
        RalriLioEditorScreen editor = assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
        frame(editor);
        EditorPanelHost.Rect viewport = editor.getCameraPreviewContainerBounds();
        double scale = (double) client.method_22683().method_4486() / editor.field_22789;
        // One wheel step of -1 per loaded NPC, 20 units right of the camera preview and halfway
        // down it, scaled like clickAt, so the list is scrolled past every NPC row to the
        // frozen-block rows.
        for (int row = 0; row < RalriLioClientUtil.getAllLoadedNpcs(client.field_1687).size(); row++) {
            editor.method_25401((viewport.right() + 20) * scale, (viewport.y() + viewport.height() / 2.0) * scale, 0.0, -1.0);
        }
        return drawnTexts(editor);
    }

    @Test
    void afterAFreezeTheClientsFrozenIndexHoldsTheBlockAndTheEditorsNpcListShowsIt() {
        RalriLioEntity npc = spawnNpc(-20.5, 64.0, 9.5);
        RalriLioEditorState.openEditorFor(npc);
        RalriLioEditorScreen editor = assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
        frame(editor);
        click(editor, "Freeze");
        TestStart.type("");

        // The NPC stood at (-20.5, 64, 9.5); its frozen block is the cell holding that point,
        // (-21, 64, 9).
        class_2338 pos = new class_2338(-21, 64, 9);
        assertTrue(FrozenNpcIndexClientState.contains(pos));
        assertTrue(npcListRows().stream().anyMatch(text -> text.startsWith("Block " + pos.method_23854())));
    }

    @Test
    void theCancelKeyStopsAStartedBatchWithFewerShotsThanPlanned() {
        // An NPC in view, away from where the other tests stand.
        player.method_5808(-300.5, 64.0, 0.5, 0.0F, 0.0F);
        spawnNpc(-300.5, 64.0, 4.5);
        // Registers a press of the batch-open key's bound code; the client call after it is where
        // the press is acted on.
        class_304.method_1420(RalriLioKeybinds.batchOpen.method_1429());
        client.method_1574();
        BatchScreenshotScreen screen = assertInstanceOf(BatchScreenshotScreen.class, client.field_1755);
        frame(screen);
        click(screen, "Run");
        frame(screen);
        // The confirmation is a card of 440 x 260 in the middle, its Confirm button right of the centre.
        int cardX = (screen.field_22789 - 440) / 2;
        int cardY = (screen.field_22790 - 260) / 2;
        // Unlike clickAt, this scale uses heights; on an 854 x 480 layout the card's corner is
        // (207, 110), so Confirm is pressed at layout (495, 345) before scaling, with no release.
        double scale = client.method_22683().method_4502() / (double) screen.field_22790;
        screen.method_25402(new class_11909((cardX + 288) * scale, (cardY + 235) * scale, new class_11910(0, 0)), false);
        BatchScreenshotRunner runner = BatchScreenshotRunner.get();
        assertTrue(runner.isRunning());

        class_304.method_1420(RalriLioKeybinds.batchCancel.method_1429());
        client.method_1574();
        assertFalse(runner.isRunning());
        assertEquals(BatchScreenshotRunner.Phase.ABORTED, runner.phase());
        // The run was stopped before every planned shot was taken.
        assertTrue(runner.completedShots() < runner.totalShots());
    }

    @Test
    void aRotatorMarkedNpcFacesThePlayerAfterThePlayerWalksAroundIt() {
        player.method_5808(30.5, 64.0, 30.5, 0.0F, 0.0F);
        serverPlayer.method_5808(30.5, 64.0, 30.5, 0.0F, 0.0F);
        RalriLioEntity npc = spawnNpc(30.5, 64.0, 33.5);
        hold(RalriLioMod.NPC_ROTATOR);
        // Uses the held rotator on the NPC through the interaction manager, as a right click on an
        // entity would.
        client.field_1761.method_2905(player, npc, class_1268.field_5808);

        // The player walks round to the NPC's east side.
        player.method_5808(33.5, 64.0, 33.5, 0.0F, 0.0F);
        serverPlayer.method_5808(33.5, 64.0, 33.5, 0.0F, 0.0F);
        TestStart.type("");

        RalriLioEntity onServer = (RalriLioEntity) TestStart.serverWorld().method_66347(npc.method_5667());
        // Facing east (+X) is yaw -90; the data's model Y rotation is 180 minus the yaw.
        assertEquals(-90.0F, class_3532.method_15393(onServer.method_36454()), 0.5F);
        assertEquals(-90.0F, class_3532.method_15393(onServer.method_5791()), 0.5F);
        assertEquals(-90.0F, class_3532.method_15393(onServer.method_73188()), 0.5F);
        // Compared without wrapping: 180 minus -90 gives 270, so the stored Y rotation must
        // already read -90, not 270.
        assertEquals(-90.0F, onServer.getData().transform().rot().y(), 0.5F);
        assertEquals(-90.0F, class_3532.method_15393(npc.method_36454()), 0.5F);
        // Switches the marking off again before the test ends.
        onServer.setLookAtPlayer(false, null);
    }

    /** The wand used on the frozen block opens the editor on it; then its Blocks tab. */
    private RalriLioEditorScreen openBlocksTabOn(class_2338 pos) {
        hold(RalriLioMod.NPC_WAND);
        // Uses the wand on the block's top face, hitting the centre of its upper side, as a right
        // click on the block would.
        client.field_1761.method_2896(player, class_1268.field_5808,
                new class_3965(new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5), class_2350.field_11036, pos, false));
        RalriLioEditorScreen editor = assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
        frame(editor);
        // With the camera preview starting at x 370, the width is (370 - 10) / 9 = 40, so the
        // Blocks tab is clicked at x 6 + 6 × 40 + 20 = 266, y 9; 24 is the smallest width.
        int tabWidth = Math.max(24, (editor.getCameraPreviewContainerBounds().x() - 10) / TAB_COUNT);
        clickAt(editor, 6 + BLOCKS_TAB * tabWidth + tabWidth / 2.0, 9);
        frame(editor);
        // The tab's preview rows lie below the panel: the wheel scrolls them up.
        class_339 gravity = widget(editor, "Gravity: Off");
        double scale = (double) client.method_22683().method_4486() / editor.field_22789;
        // Ten wheel steps at the Gravity button's corner scroll the panel so the preview rows come
        // into view.
        editor.method_25401(gravity.method_46426() * scale, gravity.method_46427() * scale, 0.0, -10.0);
        frame(editor);
        return editor;
    }

    @Test
    void aFrozenBlockThatFallsUnderGravityHasOneRowInTheNpcListAtItsLandingCellAndStaysSelected() {
        // Stone at y 60 is where the block stops: frozen at y 70, it falls and comes to rest at y
        // 61.
        TestStart.serverWorld().method_8501(new class_2338(-51, 60, 50), class_2246.field_10340.method_9564());
        RalriLioEntity npc = spawnNpc(-50.5, 70.0, 50.5);
        ClientPlayNetworking.send(new FreezeNpcPayload(List.of(npc.method_5667())));
        TestStart.type("");
        class_2338 from = new class_2338(-51, 70, 50);
        class_2338 landing = new class_2338(-51, 61, 50);
        RalriLioEditorScreen editor = openBlocksTabOn(from);

        click(editor, "Gravity: Off");
        TestStart.type("");
        assertInstanceOf(FrozenNpcBlockEntity.class, TestStart.serverWorld().method_8321(landing));
        assertEquals(landing, RalriLioEditorState.getSelection().getSelectedFrozenBlockPos());
        assertFalse(drawnTexts(editor).contains("Select a frozen NPC block in the list."));
        List<String> rows = npcListRows();
        // Exactly one row names the landing cell and none names the starting cell.
        assertEquals(1, rows.stream().filter(text -> text.startsWith("Block " + landing.method_23854())).count());
        assertFalse(rows.stream().anyMatch(text -> text.startsWith("Block " + from.method_23854())));
    }

    @Test
    void aPreviewSwitchedOnAndOffFromTheBlocksTabLeavesTheFrozenBlockAsItWas() {
        RalriLioEntity npc = spawnNpc(-30.5, 64.0, -30.5);
        ClientPlayNetworking.send(new FreezeNpcPayload(List.of(npc.method_5667())));
        TestStart.type("");
        class_2338 pos = new class_2338(-31, 64, -31);
        class_3218 world = TestStart.serverWorld();
        // State, NPC id and the block above are captured before the preview so the test can check
        // they come back unchanged.
        class_2680 frozenState = world.method_8320(pos);
        UUID frozenNpc = assertInstanceOf(FrozenNpcBlockEntity.class, world.method_8321(pos)).getNpcId();
        class_2680 above = world.method_8320(pos.method_10084());

        RalriLioEditorScreen editor = openBlocksTabOn(pos);
        click(editor, "Preview: Off");
        TestStart.type("");
        frame(editor);
        assertTrue(assertInstanceOf(FrozenNpcBlockEntity.class, world.method_8321(pos)).isPreviewEnabled());
        // While the preview is on, the block above the frozen block differs from before.
        assertNotEquals(above, world.method_8320(pos.method_10084()));

        click(editor, "Preview: On");
        TestStart.type("");
        FrozenNpcBlockEntity frozen = assertInstanceOf(FrozenNpcBlockEntity.class, world.method_8321(pos));
        assertFalse(frozen.isPreviewEnabled());
        assertEquals(frozenNpc, frozen.getNpcId());
        assertEquals(frozenState, world.method_8320(pos));
        assertEquals(above, world.method_8320(pos.method_10084()));
    }

    @Test
    void atAReachOf32TheWandOpensTheEditorOnAnNpc20BlocksAwayAndAtVanillaItDoesNot() {
        RalriLioConfig config = RalriLioConfig.get();
        // Saved here and restored in finally, so a failed assertion still leaves the reach as
        // other tests expect it.
        double reach = config.getWandReachBlocks();
        try {
            player.method_5808(200.5, 64.0, 200.5, 0.0F, 0.0F);
            RalriLioEntity npc = spawnNpc(200.5, 64.0, 220.5);
            hold(RalriLioMod.NPC_WAND);

            // -1 selects the vanilla reach, as the next assertion checks.
            config.setWandReachBlocks(-1.0);
            assertTrue(config.isWandReachVanilla());
            // At yaw 0 the player looks toward +Z, at the NPC 20 blocks away; this use hits
            // nothing at vanilla reach.
            client.field_1761.method_2919(player, class_1268.field_5808);
            assertNotEquals(npc.method_5667(), RalriLioEditorState.getSelection().getSelectedNpcId());
            // Clears any screen so the check after the second use sees only what that use opened.
            client.method_1507(null);

            config.setWandReachBlocks(32.0);
            client.field_1761.method_2919(player, class_1268.field_5808);
            assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
            assertEquals(npc.method_5667(), RalriLioEditorState.getSelection().getSelectedNpcId());
        } finally {
            config.setWandReachBlocks(reach);
        }
    }
}
