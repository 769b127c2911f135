/*
 * Checks that a RalriLioEntity keeps its data and position through saving and loading. The test
 * builds a server world in a temporary folder and creates a player NPC, then gives it data and a
 * position and adds it to the world. It writes the NPC into a fresh output object and reads that
 * output into a second NPC of the same type. The loaded NPC must match the saved one on
 * method_5667, getData, the transform and model that were set, the hidden parts and x.
 */
package com.ralrilio.entity;

import com.ralrilio.RalriLioMod;
import com.ralrilio.TestStart;
import com.ralrilio.data.Double3;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.VisualModifiers;
import net.minecraft.class_11352;
import net.minecraft.class_11362;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_8942;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RalriLioEntityNbtTest {
    @TempDir
    Path worldDir;

    @Test
    void keepsItsDataThroughSaveAndLoad() {
        // Called first, as every test in these files does before it makes any game object.
        TestStart.ensureStarted();
        class_3218 world = new class_3218(new MinecraftServer(worldDir, () -> "test"), class_1937.field_25179);
        RalriLioEntity npc = RalriLioMod.PLAYER_NPC_ENTITY_TYPE.method_5883(world, class_3730.field_16462);
        RalriLioData data = RalriLioData.DEFAULT
                .withTransform(new TransformD(new Double3(0.25, 1.0, -0.5), new Float3(0.0F, 45.0F, 0.0F), Float3.ONE, 1.2F))
                .withModel(ModelData.DEFAULT.withEntityId("minecraft:zombie"))
                .withVisualModifiers(VisualModifiers.DEFAULT.withHiddenParts(List.of("hat")).withGlowing(true));
        npc.setData(data);
        npc.method_5808(10.5, 64.0, -3.0, 90.0F, 0.0F);
        world.method_8649(npc);

        // The output here and the input below are both built on the world's method_30349 result,
        // so what the entity writes with one the other can read.
        class_11362 saved = class_11362.method_71459(class_8942.field_60348, world.method_30349());
        npc.method_5647(saved);
        RalriLioEntity loaded = RalriLioMod.PLAYER_NPC_ENTITY_TYPE.method_5883(world, class_3730.field_16462);
        loaded.method_5651(class_11352.method_71417(class_8942.field_60348, world.method_30349(), saved.method_71475()));

        assertEquals(npc.method_5667(), loaded.method_5667());
        // The NPC gives itself an automatic name; the rest is the data it was given.
        assertEquals(npc.getData(), loaded.getData());
        // Because getData of the saved NPC already carries its automatic name, the transform and
        // model are also compared with the values that were passed to setData.
        assertEquals(data.transform(), loaded.getData().transform());
        assertEquals(data.model(), loaded.getData().model());
        assertEquals(List.of("hat"), loaded.getData().visualModifiers().hiddenParts());
        // 10.5 comes from the method_5808 call before saving; it is separate from the data
        // transform's own x of 0.25.
        assertEquals(10.5, loaded.method_23317());
    }
}
