package com.ralrilio.commands;

import com.ralrilio.TestStart;
import com.ralrilio.data.ModelData;
import com.ralrilio.entity.RalriLioEntity;
import net.minecraft.class_1297;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** /ralrilio model, typed by the player: a Geo model file is imported and set on the NPC next to them. */
class CustomModelCommandTest {
    @TempDir
    Path folder;

    @Test
    void anImportedGeoModelIsSetOnTheNearestNpc() throws IOException {
        Path geo = folder.resolve("wolf.geo.json");
        Files.writeString(geo, """
                {"format_version": "1.12.0", "minecraft:geometry": [{
                  "description": {"identifier": "geometry.wolf", "texture_width": 16, "texture_height": 16},
                  "bones": [{"name": "body", "pivot": [0, 0, 0], "cubes": [{"origin": [-4, 0, -4], "size": [8, 8, 8], "uv": [0, 0]}]}]}]}
                """);
        TestStart.type("/ralrilio model import " + geo);
        TestStart.type("/ralrilio spawn minecraft:zombie");
        TestStart.type("/ralrilio model set nearest geometry.wolf");

        List<ModelData> customModels = new ArrayList<>();
        for (class_1297 entity : TestStart.serverWorld().method_27909()) {
            if (entity instanceof RalriLioEntity npc && "custom".equals(npc.getData().model().type())) {
                customModels.add(npc.getData().model());
            }
        }
        assertEquals(1, customModels.size());
        assertEquals("geometry.wolf", customModels.get(0).entityId());
    }
}
