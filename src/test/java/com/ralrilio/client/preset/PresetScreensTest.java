/*
 * Drives the preset screens in a running client as a player would, using computed click points.
 * Each test saves or writes a preset, opens the browser, clicks the folder row, the first card and
 * the action button, then reads the server world to see which NPCs came out. The click helpers
 * place folder rows and cards relative to the search field. They scale layout points to the
 * mouse's coordinates, so the tests depend on the browser's layout staying as these offsets
 * assume.
 */
package com.ralrilio.client.preset;

import com.ralrilio.RalriLioMod;
import com.ralrilio.TestStart;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.RalriLioEntity;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_3730;
import net.minecraft.class_437;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Presets saved through the save screen, listed and spawned through the preset browser. */
class PresetScreensTest {
    /**
     * Key code sent to the save screen to confirm the typed name.
     */
    private static final int ENTER = 257;

    /** A screen left open would take the keys and clicks of the tests that run after these. */
    @AfterEach
    void closeTheScreen() {
        TestStart.client().method_1507(null);
    }

    @Test
    void npcSavedAsPresetIsListedAndSpawnsWithItsData() {
        // The world comes through the server player, so spawning and lookups below happen on the
        // server's side.
        class_310 client = TestStart.ensureStarted();
        class_3218 world = TestStart.serverPlayer().method_51469();
        // Three fields differ from the default (entity id, one hidden part, glowing), so each can
        // be checked on the copy spawned after the round trip through the preset file.
        RalriLioData data = RalriLioData.DEFAULT
                .withModel(ModelData.DEFAULT.withEntityId("minecraft:zombie"))
                .withVisualModifiers(VisualModifiers.DEFAULT.withHiddenParts(List.of("hat")).withGlowing(true));
        // Placed two blocks from the player along x.
        RalriLioEntity npc = spawn(world, data, client.field_1724.method_23317() + 2.0, client.field_1724.method_23318(),
                client.field_1724.method_23321());
        // An empty typed line lets the game run, so the new NPC can be found in the client's world
        // next.
        TestStart.type("");

        // The editor's Save asks the server for the NPC's data; the answer opens the save screen.
        RalriLioEntity seen = (RalriLioEntity) client.field_1687.method_8469(npc.method_5628());
        RalriLioEditorState.openEditorFor(seen);
        clickWidget(client.field_1755, "Save");
        // assertInstanceOf checks that the server's answer has already opened the save screen and
        // hands it back typed.
        NpcPresetSaveScreen save = assertInstanceOf(NpcPresetSaveScreen.class, client.field_1755);
        type(save, "zombie guard");
        // Enter confirms the name; the browser below expects the preset in the individual folder.
        save.method_25404(new class_11908(ENTER, 0, 0));

        // The UUIDs present before the spawn are kept, since the NPC saved above is still in the
        // world with the same data and only a new UUID tells the spawned copy apart.
        Set<UUID> before = new HashSet<>();
        npcsIn(world, EVERYWHERE).forEach(e -> before.add(e.method_5667()));
        // The editor is opened again so its Presets button is clicked from a known screen.
        RalriLioEditorState.openEditorFor(seen);
        clickWidget(client.field_1755, "Presets");
        NpcPresetOpenScreen open = assertInstanceOf(NpcPresetOpenScreen.class, client.field_1755);
        openFolder(open, "individual");
        // The folder's filtered list must hold only the name typed on the save screen.
        assertEquals(List.of("zombie guard"), open.filteredPresets.stream().map(NpcPresetFile::name).toList());
        clickFirstCard(open);
        // The card click selects the preset; the action button then spawns it.
        click(open, open.actionButton);

        // orElseThrow fails the test if no NPC with an unseen UUID appeared.
        RalriLioEntity spawned = npcsIn(world, EVERYWHERE).stream().filter(e -> !before.contains(e.method_5667())).findFirst().orElseThrow();
        assertEquals("minecraft:zombie", spawned.getData().model().entityId());
        assertEquals(List.of("hat"), spawned.getData().visualModifiers().hiddenParts());
        assertTrue(spawned.getData().visualModifiers().glowing());
        // A successful spawn leaves no screen open.
        assertNull(client.field_1755);
    }

    @Test
    void scenePresetOfTwoNpcsKeepsTheirPlacementWhenSpawnedElsewhere() throws Exception {
        class_310 client = TestStart.ensureStarted();
        class_3218 world = TestStart.serverPlayer().method_51469();
        // The scene is built by hand as NBT: a list of NPC data, a parallel list of x, y, z
        // positions, and the index of the primary NPC.
        class_2487 scene = new class_2487();
        class_2499 npcs = new class_2499();
        class_2499 positions = new class_2499();
        // The second NPC sits at (3, 1, -2) from the first; that offset is what must survive the
        // spawn.
        for (double[] pos : new double[][] {{100.0, 70.0, 100.0}, {103.0, 71.0, 98.0}}) {
            npcs.add(RalriLioData.DEFAULT.toNbt(world.method_30349()));
            class_2487 at = new class_2487();
            at.method_10549("x", pos[0]);
            at.method_10549("y", pos[1]);
            at.method_10549("z", pos[2]);
            positions.add(at);
        }
        scene.method_10566("npcs", npcs);
        scene.method_10566("scene_positions", positions);
        scene.method_10569("primary_index", 0);
        // Written into a scene folder under the preset root, which the browser lists as a folder
        // row.
        Path sceneFolder = NpcPresetStorage.getPresetRoot(client).resolve("scene");
        Files.createDirectories(sceneFolder);
        NpcPresetStorage.writePreset(sceneFolder.resolve("pair.json"), scene);

        // The browser is given a spawn point far from the stored positions, so any kept placement
        // must be relative.
        NpcPresetOpenScreen open = new NpcPresetOpenScreen(new class_243(-60.5, 64.0, 30.5), 0.0F);
        client.method_1507(open);
        openFolder(open, "scene");
        clickFirstCard(open);
        click(open, open.actionButton);

        // The box reaches 10 blocks either way from the spawn point on x and z, so NPCs spawned at
        // other points by other tests stay out.
        List<RalriLioEntity> spawned = npcsIn(world, new class_238(-70.0, 60.0, 20.0, -50.0, 70.0, 40.0));
        assertEquals(2, spawned.size());
        // The primary NPC lands at the given x of -60.5; its place in the list isn't fixed, so the
        // other is chosen by identity.
        RalriLioEntity primary = spawned.stream().filter(e -> e.method_23317() == -60.5).findFirst().orElseThrow();
        RalriLioEntity other = spawned.get(spawned.get(0) == primary ? 1 : 0);
        // Only the offset is checked: (103 - 100, 71 - 70, 98 - 100) = (3, 1, -2), whatever height
        // the primary ends up at.
        assertEquals(new class_243(3.0, 1.0, -2.0), other.method_73189().method_1020(primary.method_73189()));
    }

    @Test
    void brokenPresetIsReportedAndNotSpawned() throws Exception {
        class_310 client = TestStart.ensureStarted();
        Path folder = NpcPresetStorage.getPresetRoot(client).resolve("broken");
        Files.createDirectories(folder);
        // JSON cut off in the middle of a value, so reading its data must fail.
        Files.writeString(folder.resolve("torn.json"), "{\"data\": \"{model:{entity_id:");

        NpcPresetOpenScreen open = new NpcPresetOpenScreen(new class_243(200.5, 64.0, 200.5), 0.0F);
        client.method_1507(open);
        openFolder(open, "broken");
        clickFirstCard(open);
        // System.err is captured only around the click and restored in finally, so a failing click
        // can't leave later output redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            click(open, open.actionButton);
        } finally {
            System.setErr(err);
        }

        // The captured log doubles as the failure message, showing what was printed if the
        // expected error is absent.
        assertTrue(log.toString().contains("Failed to read preset data."), log.toString());
        // The browser stays open after the failed read.
        assertSame(open, client.field_1755);
        // No NPC may appear within 5 blocks of the browser's spawn point at (200.5, 64, 200.5).
        assertTrue(npcsIn(TestStart.serverPlayer().method_51469(), new class_238(195.0, 60.0, 195.0, 205.0, 70.0, 205.0)).isEmpty());
    }

    /** Each card's menu button shows its "..." label in opaque white. */
    @Test
    void presetCardsShowTheirMenuButtonLabel() throws Exception {
        class_310 client = TestStart.ensureStarted();
        Path folder = Files.createDirectories(NpcPresetStorage.getPresetRoot(client).resolve("labelled"));
        // A single preset file, so the folder shows one card with one menu button.
        NpcPresetStorage.writePreset(folder.resolve("guard.json"), RalriLioData.DEFAULT.toNbt(TestStart.serverWorld().method_30349()));
        NpcPresetOpenScreen open = new NpcPresetOpenScreen(new class_243(0.5, 64.0, 0.5), 0.0F);
        client.method_1507(open);
        openFolder(open, "labelled");

        List<Integer> colors = new ArrayList<>();
        // The overriding graphics object records the color of each "..." label instead of drawing
        // it, and ignores any other text.
        open.method_25394(new class_332(client) {
            @Override
            public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
                if (text.getString().equals("...")) {
                    colors.add(color);
                }
            }
        }, 0, 0, 0.0F);
        // One card gives one entry, and its color must be opaque white, alpha FF.
        assertEquals(List.of(0xFFFFFFFF), colors);
    }

    /**
     * A box 2000 blocks across and 500 high, taken as large enough for every NPC these tests
     * spawn.
     */
    private static final class_238 EVERYWHERE = new class_238(-1000.0, -100.0, -1000.0, 1000.0, 400.0, 1000.0);

    private static RalriLioEntity spawn(class_3218 world, RalriLioData data, double x, double y, double z) {
        // The NPC gets its data and position before it is added to the world.
        RalriLioEntity npc = RalriLioMod.PLAYER_NPC_ENTITY_TYPE.method_5883(world, class_3730.field_16462);
        npc.setData(data);
        npc.method_5808(x, y, z, 0.0F, 0.0F);
        world.method_8649(npc);
        return npc;
    }

    private static List<RalriLioEntity> npcsIn(class_3218 world, class_238 box) {
        // The predicate accepts every entity, so all NPCs inside the box are returned.
        return world.method_8390(RalriLioEntity.class, box, (class_1297 entity) -> true);
    }

    /** Clicks the folder's row in the tree on the left (rows of 18 below the top bar, left of the search row). */
    private static void openFolder(NpcPresetScreen screen, String name) {
        int row = 0;
        // The row index is the folder's place in the screen's folder list; with no such name the
        // loop runs past the list's end and fails.
        while (!screen.folders.get(row).path().getFileName().toString().equals(name)) {
            row++;
        }
        // For row 2 the click lands 20 left of the search field and 16 + 36 + 9 = 61 below its
        // top, the middle of that row's 18-high band.
        click(screen, screen.searchField.method_46426() - 20, screen.searchField.method_46427() + 16 + row * 18 + 9);
    }

    /** The first card sits at the grid's top left, one top bar below the search row. */
    private static void clickFirstCard(NpcPresetScreen screen) {
        // 10 right of the search field's left edge and 24 + 30 = 54 below its top.
        click(screen, screen.searchField.method_46426() + 10, screen.searchField.method_46427() + 24 + 30);
    }

    private static void clickWidget(class_437 screen, String message) {
        for (class_364 child : screen.method_25396()) {
            // The first widget with its flag set and a message equal to the label is clicked; with
            // no match the test fails naming the label.
            if (child instanceof class_339 widget && widget.field_22764 && message.equals(widget.method_25369().getString())) {
                click(screen, widget);
                return;
            }
        }
        throw new AssertionError("no widget " + message);
    }

    private static void click(class_437 screen, class_339 widget) {
        // Clicks the middle of the widget's bounds.
        click(screen, widget.method_46426() + widget.method_25368() / 2, widget.method_46427() + widget.method_25364() / 2);
    }

    /** Clicks at a point of the screen's layout, in window coordinates as the mouse gives them. */
    private static void click(class_437 screen, double x, double y) {
        // The ratio is read from the window and the screen; at a ratio of 2, a layout point (100,
        // 50) is sent as (200, 100).
        double scale = TestStart.client().method_22683().method_4486() / (double) screen.field_22789;
        class_11909 click = new class_11909(x * scale, y * scale, new class_11910(0, 0));
        // Press then release at the same point, like one real click.
        screen.method_25402(click, false);
        screen.method_25406(click);
    }

    private static void type(class_437 screen, String text) {
        // One character event per code point, so characters outside the basic plane arrive whole.
        text.codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
    }
}
