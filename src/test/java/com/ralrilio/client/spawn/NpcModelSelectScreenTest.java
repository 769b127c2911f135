/*
 * Opens the spawn model picker as a player does and clicks its buttons and rows, checking on the
 * server which models each click spawned. Before each test, a network payload spawns an NPC near
 * the player, and the editor is opened for a loaded NPC and its Spawn button clicked. spawnedBy
 * compares the server's entities before and after an action and removes the new NPCs, so one
 * test's spawns don't reach the next. The picker is closed after every test for the same reason.
 */
package com.ralrilio.client.spawn;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.ralrilio.TestStart;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.editor.CustomModelSelectScreen;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.data.ModelData;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.SpawnNpcPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11908;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.ralrilio.client.ScreenDriver.click;
import static com.ralrilio.client.ScreenDriver.clickRow;
import static com.ralrilio.client.ScreenDriver.clickWidget;
import static com.ralrilio.client.ScreenDriver.drawnTexts;
import static com.ralrilio.client.ScreenDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The spawn model picker, opened by the editor's Spawn and clicked as a user does; what it spawns
 * is read from the server's world.
 */
class NpcModelSelectScreenTest {
    /**
     * Both are set fresh before each test; picker is the screen opened by Spawn.
     */
    private class_310 client;
    private NpcModelSelectScreen picker;

    @BeforeEach
    void openThePickerFromTheEditor() {
        client = TestStart.ensureStarted();
        // Asks the server for an NPC two blocks from the player on the third coordinate, so the
        // editor has one to open.
        ClientPlayNetworking.send(new SpawnNpcPayload(client.field_1724.method_23317(), client.field_1724.method_23318(),
                client.field_1724.method_23321() + 2.0, 0.0F));
        TestStart.type("");
        // Any loaded NPC serves, since only the editor's Spawn button is used.
        RalriLioEditorState.openEditorFor(RalriLioClientUtil.getAllLoadedNpcs(client.field_1687).iterator().next());
        RalriLioEditorScreen editor = assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
        drawnTexts(editor);
        clickWidget(editor, "Spawn");
        picker = assertInstanceOf(NpcModelSelectScreen.class, client.field_1755);
    }

    @AfterEach
    void closeThePicker() {
        client.method_1507(null);
    }

    /** The models of the NPCs that the action spawns on the server; the NPCs are then removed, so other tests do not meet them. */
    private static List<ModelData> spawnedBy(Runnable action) {
        // New NPCs are those not found among these references by equals.
        List<class_1297> before = new ArrayList<>();
        TestStart.serverWorld().method_27909().forEach(before::add);
        action.run();
        // An empty typed line lets the server handle the spawn before its entities are read again.
        TestStart.type("");
        List<ModelData> spawned = new ArrayList<>();
        for (class_1297 entity : TestStart.serverWorld().method_27909()) {
            if (entity instanceof RalriLioEntity npc && !before.contains(npc)) {
                spawned.add(npc.getData().model());
                // Removed after its model is read, so later tests don't count it.
                npc.method_31472();
            }
        }
        return spawned;
    }

    @Test
    void alexSpawnsASlimPlayerNpc() {
        List<class_4185> faces = new ArrayList<>();
        for (class_364 child : picker.method_25396()) {
            // Skin buttons are the ones with an empty label, kept in screen order; the second is
            // taken as Alex.
            if (child instanceof class_4185 button && button.method_25369().getString().isEmpty()) {
                faces.add(button);
            }
        }
        class_4185 alex = faces.get(1);
        // Clicks 4 pixels inside the button's top-left corner.
        List<ModelData> spawned = spawnedBy(() -> click(picker, alex.method_46426() + 4, alex.method_46427() + 4));
        assertEquals(1, spawned.size());
        assertEquals(ModelData.DEFAULT_TYPE, spawned.get(0).type());
        assertEquals(ModelData.PlayerModel.ALEX, spawned.get(0).playerModel());
    }

    /** Each skin button shows the skin's face, then its hat: the 8 x 8 texels at (8, 8) and (40, 8) of the 64 x 64 skin. */
    @Test
    void theSkinButtonsShowTheFaceAndTheHatOfTheSkin() {
        List<List<Float>> texels = new ArrayList<>();
        // The overriding graphics object records each player skin's texture region instead of
        // drawing it, scaled to a 64-wide skin.
        picker.method_25394(new class_332(client) {
            @Override
            public void method_25290(RenderPipeline pipeline, class_2960 sprite, int x, int y, float u, float v, int width, int height,
                                     int textureWidth, int textureHeight) {
                if (sprite.method_12832().startsWith("textures/entity/player/")) {
                    // With a 64 x 64 texture, u 8, v 8 and an 8 x 8 region give (8, 8, 16, 16),
                    // the face.
                    texels.add(List.of(u * 64 / textureWidth, v * 64 / textureHeight,
                            (u + width) * 64 / textureWidth, (v + height) * 64 / textureHeight));
                }
            }
        }, 0, 0, 0.0F);
        List<Float> face = List.of(8.0F, 8.0F, 16.0F, 16.0F);
        List<Float> hat = List.of(40.0F, 8.0F, 48.0F, 16.0F);
        // Two skin buttons, each drawing face then hat, give four regions in this order.
        assertEquals(List.of(face, hat, face, hat), texels);
    }

    @Test
    void aMobPickedAfterASearchSpawnsThatMobAndASearchMatchingNothingListsNothing() {
        // With no search typed, the opened mob list must include allay.
        clickWidget(picker, "Minecraft mobs v");
        assertTrue(drawnTexts(picker).containsKey("minecraft:allay"));
        clickWidget(picker, "search");
        type(picker, "qqqq");
        // A query matching no mob id leaves no text starting with minecraft: on screen.
        assertTrue(drawnTexts(picker).keySet().stream().noneMatch(text -> text.startsWith("minecraft:")));

        // Ctrl+A then Backspace clears the search field before the next query.
        picker.method_25404(new class_11908(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL));
        picker.method_25404(new class_11908(GLFW.GLFW_KEY_BACKSPACE, 0, 0));
        type(picker, "zomb");
        // The prefix zomb must leave zombie listed for clickRow to find its row.
        List<ModelData> spawned = spawnedBy(() -> clickRow(picker, "minecraft:zombie"));
        assertEquals(1, spawned.size());
        assertEquals(ModelData.ENTITY_TYPE, spawned.get(0).type());
        assertEquals("minecraft:zombie", spawned.get(0).entityId());
    }

    @Test
    void aCustomModelPickedThroughCSpawnsWithThatModel() throws IOException {
        // One bone with an 8 x 8 x 8 cube and a blank 16 x 16 texture, written into the custom
        // model root.
        Path root = CustomModelManager.resolveRootPath(client);
        Files.createDirectories(root);
        Files.writeString(root.resolve("lantern.geo.json"), """
                {"format_version": "1.12.0", "minecraft:geometry": [{
                  "description": {"identifier": "geometry.lantern", "texture_width": 16, "texture_height": 16},
                  "bones": [{"name": "body", "pivot": [0, 0, 0], "cubes": [{"origin": [-4, 0, -4], "size": [8, 8, 8], "uv": [0, 0]}]}]}]}
                """);
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", root.resolve("lantern.png").toFile());
        // reload picks up the new files; the id is then looked up by the substring lantern, since
        // the manager decides its exact form.
        CustomModelManager.reload(client);
        String id = CustomModelManager.listModelIds().stream().filter(model -> model.contains("lantern")).findFirst().orElseThrow();

        // C opens the custom model list as a screen of its own.
        clickWidget(picker, "C");
        CustomModelSelectScreen models = assertInstanceOf(CustomModelSelectScreen.class, client.field_1755);
        List<ModelData> spawned = spawnedBy(() -> clickRow(models, id));
        assertEquals(1, spawned.size());
        assertEquals(ModelData.CUSTOM_TYPE, spawned.get(0).type());
        assertEquals(id, spawned.get(0).entityId());
        // After the pick, the editor is the open screen again.
        assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
    }
}
