/*
 * Tests of the editor's Look and Model tabs that spawn a fresh NPC two blocks from the player,
 * open the editor on it and drive it with the screen's own click, key and text handlers. Each test
 * writes any images it needs into the game folder, clicks a tab and a row or types into a field,
 * then ticks the game with an empty TestStart.type so the server handles the resulting payload.
 * The NPC's data is then read back from the server world by its UUID, so the assertions see what
 * the server applied. The shared client, editor and NPC id are set before each test, and the
 * editor is closed after it.
 */
package com.ralrilio.client.editor;

import com.ralrilio.TestStart;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.editor.ui.ItemPickerScreen;
import com.ralrilio.data.CapeData;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.SetModelPayload;
import com.ralrilio.network.SpawnNpcPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11908;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static com.ralrilio.client.ScreenDriver.click;
import static com.ralrilio.client.ScreenDriver.clickRow;
import static com.ralrilio.client.ScreenDriver.clickWidget;
import static com.ralrilio.client.ScreenDriver.drawnTexts;
import static com.ralrilio.client.ScreenDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The editor's Look tab (and the Model tab's images) as a user drives it: files put in the game
 * folder's config/ralrilio folders, rows clicked on the open editor, and the NPC's data read on
 * the server.
 */
class EditorLookTabTest {
    /**
     * Tab indices into the editor's header strip, counted from the left; TAB_COUNT sets how wide
     * each tab is drawn.
     */
    private static final int MODEL_TAB = 1;
    private static final int LOOK_TAB = 2;
    private static final int TAB_COUNT = 9;

    private class_310 client;
    private RalriLioEditorScreen editor;
    private UUID npc;

    @BeforeEach
    void openTheEditorOnANewNpc() {
        client = TestStart.ensureStarted();
        ClientPlayNetworking.send(new SpawnNpcPayload(client.field_1724.method_23317() - 2.0, client.field_1724.method_23318(),
                client.field_1724.method_23321(), 0.0F));
        TestStart.type("");
        // Keeps the last NPC of the loaded list, which the test takes to be the one it just
        // spawned.
        RalriLioEntity newest = null;
        for (RalriLioEntity candidate : RalriLioClientUtil.getAllLoadedNpcs(client.field_1687)) {
            newest = candidate;
        }
        // Only the UUID is kept, so serverData can find the server's copy of the same NPC.
        npc = newest.method_5667();
        RalriLioEditorState.openEditorFor(newest);
        // Fails the setup at once if the editor did not become the open screen.
        editor = assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
        // A first frame lays out the tab strip.
        drawnTexts(editor);
    }

    @AfterEach
    void closeTheEditor() {
        client.method_1507(null);
    }

    /**
     * Looks the NPC up in the server world by its UUID, so the result reflects changes only once
     * the server has handled them.
     */
    private RalriLioData serverData() {
        return ((RalriLioEntity) TestStart.serverWorld().method_66347(npc)).getData();
    }

    /**
     * The strip's width, less 10, is split over TAB_COUNT tabs of at least 24 each, and the click
     * lands mid-tab at height 9; for a panel 460 wide, tabs are (460 - 10) / 9 = 50 and LOOK_TAB
     * is clicked at 6 + 100 + 25 = 131.
     */
    private void clickTab(int index) {
        int panelWidth = editor.getCameraPreviewContainerBounds().x();
        int tabWidth = Math.max(24, (panelWidth - 10) / TAB_COUNT);
        click(editor, 6 + index * tabWidth + tabWidth / 2.0, 9);
    }

    /**
     * Ctrl+A then Backspace clears the field first, so the typed text replaces its value instead
     * of being added to it, and Enter commits it.
     */
    private void enter(String field, String text) {
        clickWidget(editor, field);
        editor.method_25404(new class_11908(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL));
        editor.method_25404(new class_11908(GLFW.GLFW_KEY_BACKSPACE, 0, 0));
        type(editor, text);
        editor.method_25404(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
    }

    private static void writePng(Path file, int width, int height) throws IOException {
        // Creates the config/ralrilio subfolders the first time; the image is blank, but its width
        // and height are kept in the file.
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }

    @Test
    void aCloakFilePickedInTheLookTabIsTheNpcsCapeAndNoneTakesItOff() throws IOException {
        writePng(client.field_1697.toPath().resolve("config/ralrilio/cloaks/red.png"), 64, 32);
        clickTab(LOOK_TAB);
        clickRow(editor, "cloaks/red.png");
        // One tick lets the server apply the pick before its data is read.
        TestStart.type("");
        CapeData cape = serverData().appearance().cape();
        assertTrue(cape.enabled());
        assertEquals("ralrilio:textures/cloaks/red.png", cape.texture());

        // The "none" row takes the cape off rather than choosing another texture.
        clickRow(editor, "none");
        TestStart.type("");
        assertFalse(serverData().appearance().cape().enabled());
    }

    @Test
    void aBundledSlimSkinIsListedAndPickedWithSlimArms() {
        clickTab(LOOK_TAB);
        clickRow(editor, "official_skins/slim/test_slim.png");
        TestStart.type("");
        RalriLioData data = serverData();
        assertEquals("ralrilio:textures/official_skins/slim/test_slim.png", data.appearance().skin().file());
        assertEquals(ModelData.PlayerModel.ALEX, data.model().playerModel());
    }

    @Test
    void anEmptyOrMalformedSkinLinkShowsTheResolversMessageAndChangesNothing() {
        clickTab(LOOK_TAB);
        RalriLioData before = serverData();
        // The HTTP link and then the empty one are each refused with a message; neither reaches
        // the NPC's appearance.
        enter("Link", "http://skins.example/steve.png");
        awaitDrawn("Skin links must use HTTPS.");
        enter("Link", "");
        awaitDrawn("Skin link required.");
        // The whole appearance is compared with the copy read before either entry.
        assertEquals(before.appearance(), serverData().appearance());
    }

    /** A slot's item button opens the creative inventory on its RalriLio tab, whose folder button makes the custom_items folder. */
    @Test
    void theItemPickersCreativeInventoryShowsTheCustomItemsFolderButtonThatMakesTheFolder() throws IOException {
        clickTab(LOOK_TAB);
        // EditorDriver is used here because it scrolls the panel with the wheel until the slot's
        // button is shown.
        new EditorDriver(client, editor).clickWidget("mainhand: empty");
        ItemPickerScreen picker = assertInstanceOf(ItemPickerScreen.class, client.field_1755);
        Path folder = client.field_1697.toPath().resolve("custom_items");
        // The folder is deleted first so that only the button can make it again; Files.delete
        // throws if the folder is missing or not empty.
        Files.delete(folder);
        clickWidget(picker, "Open custom_items folder");
        assertTrue(Files.isDirectory(folder));
    }

    private void awaitDrawn(String text) {
        // Polls up to ten times, ticking the game in between, because the resolver's message may
        // only appear after a round trip.
        for (int second = 0; second < 10 && !drawnTexts(editor).containsKey(text); second++) {
            TestStart.type("");
        }
        assertTrue(drawnTexts(editor).containsKey(text), () -> text + " not in " + drawnTexts(editor).keySet());
    }

    @Test
    void anImagePutInTheImagesFolderIsListedAndPickedBecomesTheImageNpcsId() throws IOException {
        writePng(client.field_1697.toPath().resolve("config/ralrilio/images/poster.png"), 32, 16);
        // Turning the NPC into an image model, with an empty id and variant, makes the Model tab
        // list the images folder.
        ClientPlayNetworking.send(new SetModelPayload(List.of(npc), ModelData.IMAGE_TYPE, "", ""));
        TestStart.type("");
        clickTab(MODEL_TAB);
        clickRow(editor, "images/poster.png");
        TestStart.type("");
        ModelData model = serverData().model();
        assertEquals("ralrilio:textures/images/poster.png", model.entityId());
        // The variant holds the picked image's size as width x height, here the 32 by 16 written
        // above.
        assertEquals("32x16", model.entityVariant());
    }
}
