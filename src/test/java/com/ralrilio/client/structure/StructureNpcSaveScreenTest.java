package com.ralrilio.client.structure;

import com.ralrilio.TestStart;
import com.ralrilio.data.BlockNpcData;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.data.StructureNpcPart;
import net.minecraft.class_11908;
import net.minecraft.class_2246;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A structure NPC's blocks saved as a PropNPC through its save screen, and read back from the folder. */
class StructureNpcSaveScreenTest {
    private static final int ENTER = 257;

    /** The save screen stays open after a save: it is closed, else it would take the keys and clicks of the tests after this one. */
    @AfterEach
    void closeTheScreen() {
        TestStart.client().method_1507(null);
    }

    @Test
    void savedStructureLoadsBackWithItsBlocks() {
        class_310 client = TestStart.ensureStarted();
        StructureNpcData data = new StructureNpcData(List.of(
                new StructureNpcPart(0.0, 0.0, 0.0, new BlockNpcData(class_2246.field_10340.method_9564(), null)),
                new StructureNpcPart(1.0, 0.0, 0.0, new BlockNpcData(class_2246.field_10615.method_9564(), null)),
                new StructureNpcPart(0.0, 1.0, 0.5, new BlockNpcData(class_2246.field_10340.method_9564(), null))), 2, 2, 1);
        List<StructureNpcStorage.Entry> saved = new ArrayList<>();
        StructureNpcSaveScreen screen = new StructureNpcSaveScreen(null, data, "Little Wall", saved::add);
        client.method_1507(screen);
        screen.method_25404(new class_11908(ENTER, 0, 0));

        assertEquals(1, saved.size());
        StructureNpcStorage.Entry listed = StructureNpcStorage.list(client).stream()
                .filter(entry -> entry.label().equals("Little Wall")).findFirst().orElseThrow();
        assertEquals(saved.get(0).path(), listed.path());
        assertEquals(data, StructureNpcStorage.read(listed.path(), client.field_1687.method_30349()).data());
    }
}
