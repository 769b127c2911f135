/*
 * Types /ralrilio model commands through the client and checks their chat replies, the files left
 * under the game's model root and the NPC data on the server. One test also checks the vertices
 * the renderer submits for the model. Source geometry, textures and jars are built in a JUnit temp
 * folder by small writers. The type helper captures what the game prints to System.err while a
 * line runs, and the replies are read from that capture.
 */
package com.ralrilio.commands;

import com.ralrilio.CustomModelPaths;
import com.ralrilio.TestStart;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.data.ModelData;
import com.ralrilio.entity.RalriLioEntity;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11661;
import net.minecraft.class_11788;
import net.minecraft.class_1297;
import net.minecraft.class_4588;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /ralrilio model, typed by the player and run by the server's command tree: imports, and the models the renderer then draws. */
class CustomModelCommandTest {
    /**
     * JUnit gives each test a fresh folder for its source files; imported copies go under the
     * model root instead.
     */
    @TempDir
    Path folder;

    /** Two bones of one cube each: 2 x 6 faces x 4 corners. */
    private static final int TWO_CUBES_VERTICES = 48;

    @Test
    void aModelImportedDuringPlayIsDrawnOnTheNearestNpcInTheNextFrame() throws IOException {
        // The folder and file names hold spaces, so the command quotes the paths.
        Path models = Files.createDirectories(folder.resolve("my models"));
        Path geo = writeGeo(models.resolve("wolf.geo.json"), "geometry.wolf");
        Path png = writePng(models.resolve("wolf skin.png"), 0xFFC08040);
        AtomicInteger vertices = new AtomicInteger();
        // After entity rendering in each world frame, the count of vertices submitted so far is
        // stored.
        WorldRenderEvents.AFTER_ENTITIES.register(context -> vertices.set(countSubmittedVertices()));

        String reply = type("/ralrilio model import \"" + geo + "\" \"" + png + "\"");
        // A zombie NPC gives set nearest a target.
        TestStart.type("/ralrilio spawn minecraft:zombie");
        // Read before the model is set, so the difference afterwards must be exactly the wolf's 48
        // vertices.
        int before = vertices.get();
        TestStart.type("/ralrilio model set nearest wolf");

        assertTrue(reply.contains("Imported 1 model(s) from 1 geometry definition(s):") && reply.contains("  - wolf"), reply);
        // The texture is stored under the model's name, not under the source file's name with its
        // space.
        assertTrue(Files.isRegularFile(modelRoot().resolve("wolf/wolf.png")));
        List<ModelData> customModels = new ArrayList<>();
        for (class_1297 entity : TestStart.serverWorld().method_27909()) {
            // Only NPCs whose model type is custom count, and exactly one must carry the wolf.
            if (entity instanceof RalriLioEntity npc && "custom".equals(npc.getData().model().type())) {
                customModels.add(npc.getData().model());
            }
        }
        assertEquals(1, customModels.size());
        assertEquals("wolf", customModels.get(0).entityId());
        assertTrue(CustomModelManager.getModel("wolf").isPresent());
        assertEquals(TWO_CUBES_VERTICES, vertices.get() - before);
    }

    @Test
    void aGeoAloneImportsAndAMissingFileAnswersTheCommandsError() throws IOException {
        // No texture is given; the import must still succeed with the geometry alone.
        Path geo = writeGeo(folder.resolve("fox.geo.json"), "geometry.fox");

        String imported = type("/ralrilio model import " + geo);
        // A path never written must produce the failure message naming it.
        String missing = type("/ralrilio model import " + folder.resolve("none.geo.json"));

        assertTrue(imported.contains("Imported 1 model(s) from 1 geometry definition(s):") && imported.contains("  - fox"), imported);
        assertTrue(Files.isRegularFile(modelRoot().resolve("fox/fox.geo.json")));
        assertTrue(missing.contains("Failed to import models from: " + folder.resolve("none.geo.json")), missing);
    }

    @Test
    void aBlockbenchModelWithAMissingTextureKeepsEachFaceOnTheTextureItNames() throws IOException {
        TestStart.ensureStarted();
        // Placed straight into the model root and picked up by reload, not imported.
        Path crate = Files.createDirectories(modelRoot().resolve("crate"));
        writePng(crate.resolve("wood.png"), 0xFF806040);
        writePng(crate.resolve("metal.png"), 0xFF808080);
        // Texture 0 names a file that doesn't exist, while the faces name indices 1 and 2, so they
        // must still resolve to wood.png and metal.png.
        Files.writeString(crate.resolve("crate.bbmodel"), """
                {"meta": {"format_version": "4.10", "model_format": "free", "box_uv": false},
                 "resolution": {"width": 16, "height": 16},
                 "textures": [{"name": "gone.png", "path": "gone.png"}, {"name": "wood.png", "path": "wood.png"},
                              {"name": "metal.png", "path": "metal.png"}],
                 "elements": [{"name": "box", "uuid": "box", "from": [0, 0, 0], "to": [4, 4, 4], "origin": [0, 0, 0],
                               "faces": {"north": {"uv": [0, 0, 4, 4], "texture": 1}, "south": {"uv": [0, 0, 4, 4], "texture": 2}}}],
                 "outliner": ["box"]}
                """);

        type("/ralrilio model reload");

        CustomModelDefinition model = CustomModelManager.getModel("crate").orElseThrow();
        // The box element is the model's only cube.
        CustomModelDefinition.CustomCube box = model.getNodes().values().stream().flatMap(node -> node.getCubes().stream()).findFirst().orElseThrow();
        assertEquals(Path.of("wood.png"), model.getTextureSlot(box.getUvByFace().get(CustomModelDefinition.Face.NORTH).textureKey()).path().getFileName());
        assertEquals(Path.of("metal.png"), model.getTextureSlot(box.getUvByFace().get(CustomModelDefinition.Face.SOUTH).textureKey()).path().getFileName());
    }

    @Test
    void importJarWithAVariantImportsThatVariant() throws IOException {
        Path jar = folder.resolve("owl mod.jar");
        // The variant's bytes are kept to compare with the texture the import writes.
        byte[] snowy = Files.readAllBytes(writePng(folder.resolve("snowy.png"), 0xFFF0F0FA));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            // The base owl.png and the variant owl_snowy.png sit side by side in the jar; the
            // snowy argument selects the second.
            put(zip, "assets/owlmod/geo/owl.geo.json", Files.readAllBytes(writeGeo(folder.resolve("owl.geo.json"), "geometry.owl")));
            put(zip, "assets/owlmod/textures/entity/owl.png", Files.readAllBytes(writePng(folder.resolve("owl.png"), 0xFF806040)));
            put(zip, "assets/owlmod/textures/entity/owl_snowy.png", snowy);
        }

        String reply = type("/ralrilio model importjar \"" + jar + "\" owl snowy");

        assertTrue(reply.contains("Imported model 'owl' from jar.") && reply.contains("  Variant: snowy"), reply);
        // These figures equal the geometry's extent over 16: the body cube is 6 wide (6/16 =
        // 0.375), and the two cubes reach from 0 to 10 high (10/16 = 0.625).
        assertTrue(reply.contains("  Standing hitbox: 0.375 x 0.625"), reply);
        // The stored texture must hold the variant's bytes exactly, not the base image.
        assertArrayEquals(snowy, Files.readAllBytes(modelRoot().resolve("owl/owl.png")));
        assertTrue(CustomModelManager.getModel("owl").isPresent());
    }

    @Test
    void importJarOfAGlowNamedModelKeepsItsTextureAndTakesTheVisibleBoundsInBlocks() throws IOException {
        Path jar = folder.resolve("bug mod.jar");
        // The geometry gains visible bounds of 1 by 1.5, which the reply must show unchanged as
        // the hitbox.
        String geo = Files.readString(writeGeo(folder.resolve("glowbug.geo.json"), "geometry.glowbug"))
                .replace("\"texture_height\": 16", "\"texture_height\": 16, \"visible_bounds_width\": 1, \"visible_bounds_height\": 1.5");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            put(zip, "assets/bugmod/geo/glowbug.geo.json", geo.getBytes());
            put(zip, "assets/bugmod/textures/entity/glowbug.png", Files.readAllBytes(writePng(folder.resolve("glowbug.png"), 0xFF40C040)));
        }

        String reply = type("/ralrilio model importjar \"" + jar + "\" glowbug");

        assertTrue(reply.contains("Imported model 'glowbug' from jar.") && reply.contains("  Standing hitbox: 1.0 x 1.5"), reply);
        assertTrue(Files.isRegularFile(modelRoot().resolve("glowbug/glowbug.png")));
    }

    /** Types the line and returns what the game logged meanwhile (the chat among it). */
    private static String type(String line) {
        TestStart.ensureStarted();
        // System.err is swapped only while the line runs and restored in finally, so a throwing
        // command can't leave output captured.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            TestStart.type(line);
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    private static Path modelRoot() {
        // Resolved from the game directory the loader reports, the place where the commands put
        // imports.
        return CustomModelPaths.resolveExistingOrPrimary(FabricLoader.getInstance().getGameDir());
    }

    /** Replays the frame's custom geometry into a consumer that counts the vertices. */
    private static int countSubmittedVertices() {
        AtomicInteger count = new AtomicInteger();
        // Counts calls of the one method named in the check. Abstract calls return the proxy so
        // chained calls keep counting, and default methods run their own bodies through the proxy.
        InvocationHandler counter = (proxy, method, args) -> {
            if (method.getName().equals("method_22912")) {
                count.incrementAndGet();
            }
            return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : proxy;
        };
        class_4588 consumer = (class_4588) Proxy.newProxyInstance(class_4588.class.getClassLoader(), new Class<?>[] {class_4588.class}, counter);
        // The frame's queued commands are replayed batch by batch, each into the counting
        // consumer.
        class_11661 queue = TestStart.client().field_1773.method_72911().method_73003();
        for (class_11788 batch : queue.method_73532().values()) {
            batch.method_73525().values().forEach(commands -> commands.forEach(command -> command.comp_4489().render(command.comp_4488(), consumer)));
        }
        return count.get();
    }

    private static Path writeGeo(Path file, String identifier) throws IOException {
        // Two bones, body with a 6-wide cube and its child head with a 4-wide cube above it,
        // giving the two cubes of TWO_CUBES_VERTICES.
        return Files.writeString(file, """
                {"format_version": "1.12.0", "minecraft:geometry": [{
                  "description": {"identifier": "%s", "texture_width": 16, "texture_height": 16},
                  "bones": [{"name": "body", "pivot": [0, 0, 0], "cubes": [{"origin": [-3, 0, -3], "size": [6, 6, 6], "uv": [0, 0]}]},
                            {"name": "head", "parent": "body", "pivot": [0, 6, 0], "cubes": [{"origin": [-2, 6, -2], "size": [4, 4, 4], "uv": [0, 0]}]}]}]}
                """.formatted(identifier));
    }

    private static Path writePng(Path file, int argb) throws IOException {
        // A 16 x 16 image filled with one ARGB color, so each test's textures differ only by
        // color.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        // closeEntry ends each entry before the next one is opened, keeping the jar's entries
        // apart.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
