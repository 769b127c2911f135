package com.ralrilio.client.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.TestStart;
import com.ralrilio.client.DroppedEntitiesSettings;
import com.ralrilio.client.WorldTabSettingsStore;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The editor's World tab, driven through its own controls in the running game. */
class EditorWorldTabTest {
    private class_310 client;
    private EditorDriver ui;

    @BeforeEach
    void openTheEditorOnItsWorldTab() {
        client = TestStart.ensureStarted();
        TestStart.type("/ralrilio spawn minecraft:zombie");
        TestStart.type("/ralrilio_editor_open_nearest");
        ui = new EditorDriver(client, assertInstanceOf(RalriLioEditorScreen.class, client.field_1755));
        ui.frame();
        ui.clickTab(EditorDriver.WORLD_TAB);
    }

    /** The world's settings go back to their defaults for the tests that run after these. */
    @AfterEach
    void closeTheEditorAndResetTheWorldSettings() {
        client.method_1507(null);
        EnvironmentOverrideState.reset();
        DroppedEntitiesSettings.reset();
        WorldTabSettingsStore.resetEnchantmentGlintStrength();
        WorldTabSettingsStore.setWorldTickSpeed(20);
        WorldTabSettingsStore.flushNow();
    }

    @Test
    void worldTabChangesReachTheirStateAreSavedForTheWorldAndReadByTheNextStart() throws Exception {
        ui.clickWidget("Time override: Off");
        ui.enter("Time of day", "18000");
        ui.clickWidget("No pickup: Off");
        ui.enter("Glint strength", "0.5");
        ui.enter("Tick speed", "7");

        // What the client world, item entity and glint mixins read.
        assertTrue(EnvironmentOverrideState.isTimeOverrideEnabled());
        assertEquals(18000L, EnvironmentOverrideState.getOverrideTimeOfDay());
        assertTrue(DroppedEntitiesSettings.isDisablePickup());
        assertEquals(0.5, WorldTabSettingsStore.getEnchantmentGlintStrength());
        assertEquals(7, WorldTabSettingsStore.getWorldTickSpeed());

        // A second on, the server has the rule and the store has written the world's profile.
        TestStart.type("");
        assertEquals(7, TestStart.serverWorld().method_64395().method_76185(class_1928.field_19399));
        Path file = FabricLoader.getInstance().getGameDir().resolve("config/ralrilio/world-tab-settings.json");
        JsonObject profiles = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("profiles");
        // The start's world (the gamerule consent test opens worlds of its own).
        JsonObject profile = profiles.asMap().values().stream().map(JsonElement::getAsJsonObject)
                .filter(each -> each.get("rawScope").getAsString().endsWith("/saves/world")).findFirst().orElseThrow();
        assertTrue(profile.get("rawScope").getAsString().startsWith("singleplayer:"));
        assertTrue(profile.getAsJsonObject("environment").get("timeOverrideEnabled").getAsBoolean());
        assertEquals(18000L, profile.getAsJsonObject("environment").get("overrideTimeOfDay").getAsLong());
        assertTrue(profile.getAsJsonObject("dropped").get("disablePickup").getAsBoolean());
        assertEquals(0.5, profile.getAsJsonObject("glint").get("strength").getAsDouble());
        assertEquals(7, profile.getAsJsonObject("worldRules").get("tickSpeed").getAsInt());

        assertEquals(List.of("true 18000 true 0.5 7"), nextStart());
    }

    /** A settings file that does not load (a hand-edited tick speed of "fast") keeps all its profiles through the next start. */
    @Test
    void aSettingsFileThatDoesNotLoadIsNotRewrittenByTheNextStart() throws Exception {
        Path game = Files.createTempDirectory("ralrilio-game");
        Path file = Files.createDirectories(game.resolve("config/ralrilio")).resolve("world-tab-settings.json");
        String stored = "{\"schema\": 1, \"profiles\": {\"a1\": {\"label\": \"Castle\"}, \"b2\": {\"label\": \"Farm\", \"worldRules\": {\"tickSpeed\": \"fast\"}}}}";
        Files.writeString(file, stored);

        nextStart(game);
        assertEquals(stored, Files.readString(file));
    }

    @Test
    void aDraggedEnvironmentValueUndoesAndRedoesInOneStep() {
        float before = EnvironmentOverrideState.getSunScale();
        // Four moves of two steps each (0.05 a step, 8 units a step).
        ui.scrub("Sun scale", 16, 32, 48, 64);
        assertEquals(before + 0.4F, EnvironmentOverrideState.getSunScale(), 1.0E-6F);

        ui.key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        assertEquals(before, EnvironmentOverrideState.getSunScale());
        ui.key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SHIFT);
        assertEquals(before + 0.4F, EnvironmentOverrideState.getSunScale(), 1.0E-6F);
    }

    /**
     * Dropped items keep to No pickup and No gravity through their own tick and the player's touch: one
     * summoned beside the player stays, one summoned above its reach floats; with pickup back on the
     * first is taken, with gravity back on the second falls to the player and is taken.
     */
    @Test
    void droppedItemsAreNotPickedUpAndDoNotFallUntilTheSettingsAreOff() {
        ui.clickWidget("No pickup: Off");
        ui.clickWidget("No gravity: Off");
        client.method_1507(null);
        TestStart.type("/summon minecraft:item ~ ~1 ~1 {Item:{id:\"minecraft:iron_sword\"}}");
        TestStart.type("/summon minecraft:item ~ ~4 ~ {Item:{id:\"minecraft:iron_boots\"}}");
        double feet = TestStart.serverPlayer().method_23318();
        assertEquals(List.of(feet + 1.0, feet + 4.0), droppedItemHeights());

        DroppedEntitiesSettings.setDisablePickup(false);
        TestStart.type("");
        assertEquals(List.of(feet + 4.0), droppedItemHeights());
        DroppedEntitiesSettings.setDisableGravity(false);
        TestStart.type("");
        assertEquals(List.of(), droppedItemHeights());
        List<class_1792> held = new ArrayList<>();
        class_1661 inventory = TestStart.serverPlayer().method_31548();
        for (int slot = 0; slot < 36; slot++) {
            held.add(inventory.method_5438(slot).method_7909());
            if (List.of(class_1802.field_8371, class_1802.field_8660).contains(held.getLast())) {
                inventory.method_5447(slot, class_1799.field_8037); // taken out again, for the tests after this one
            }
        }
        assertTrue(held.containsAll(List.of(class_1802.field_8371, class_1802.field_8660)));
    }

    private static List<Double> droppedItemHeights() {
        return TestStart.serverWorld().method_8390(class_1542.class, new class_238(-1.0E6, -1.0E6, -1.0E6, 1.0E6, 1.0E6, 1.0E6), item -> true)
                .stream().map(class_1542::method_23318).toList();
    }

    /**
     * Starts the game again in another JVM on the same game folder and returns what it reads for
     * the world: the time override and its time, no pickup, the glint strength and the tick speed.
     */
    private static List<String> nextStart() throws Exception {
        return nextStart(FabricLoader.getInstance().getGameDir());
    }

    private static List<String> nextStart(Path gameDir) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (argument.startsWith("-javaagent:")) {
                command.add(argument);
            }
        }
        command.addAll(List.of("-Dfabric.gameDir=" + gameDir, "-cp",
                System.getProperty("java.class.path"), NextStart.class.getName()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output.lines().filter(line -> line.startsWith("world: ")).map(line -> line.substring(7)).toList();
    }

    /** The next start: the game starts as the start does, and prints the world tab state it read. */
    public static final class NextStart {
        public static void main(String[] args) {
            Main.start();
            System.out.println("world: " + EnvironmentOverrideState.isTimeOverrideEnabled() + " "
                    + EnvironmentOverrideState.getOverrideTimeOfDay() + " " + DroppedEntitiesSettings.isDisablePickup() + " "
                    + WorldTabSettingsStore.getEnchantmentGlintStrength() + " " + WorldTabSettingsStore.getWorldTickSpeed());
            System.exit(0);
        }
    }
}
