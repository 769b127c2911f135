package com.ralrilio.client.editor.transform;

import com.mojang.authlib.GameProfile;
import com.ralrilio.RalriLioMod;
import com.ralrilio.TestStart;
import com.ralrilio.client.editor.EditorProjection;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.CameraAccessor;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The editor's move tool: a global translate locked to the X axis, with snapping on. */
class TransformSessionTest {
    @TempDir
    Path worldDir;
    private class_638 hostWorld;
    private class_746 hostPlayer;

    /** The started game's own world and player come back for the tests that run after this one, and snapping goes off again. */
    @AfterEach
    void restoreTheHostsWorldAndPlayer() {
        class_310.method_1551().field_1687 = hostWorld;
        class_310.method_1551().field_1724 = hostPlayer;
        RalriLioEditorState.setGizmoSnapEnabled(false);
    }

    @Test
    void axisLockedSnappedTranslateMovesAlongTheAxisInWholeSteps() {
        TestStart.ensureStarted();
        class_310 client = class_310.method_1551();
        MinecraftServer server = new MinecraftServer(worldDir, () -> "test");
        GameProfile profile = new GameProfile(UUID.randomUUID(), "editor");
        class_638 world = new class_638(class_1937.field_25179);
        hostWorld = client.field_1687;
        hostPlayer = client.field_1724;
        client.field_1687 = world;
        client.field_1724 = new class_746(client, world, new class_634(new class_2535(new InetSocketAddress(0)), profile,
                new class_3222(server, new class_3218(server, class_1937.field_25179), profile)));

        RalriLioEntity npc = RalriLioMod.PLAYER_NPC_ENTITY_TYPE.method_5883(world, class_3730.field_16462);
        npc.method_5808(0.0, 64.0, 8.0, 0.0F, 0.0F);
        world.method_8649(npc);
        CameraAccessor camera = (CameraAccessor) client.field_1773.method_19418();
        camera.ralrilio$setPos(0.0, 65.0, 0.0);
        camera.ralrilio$setRotation(0.0F, 0.0F);
        RalriLioEditorState.setGizmoSnapEnabled(true);
        RalriLioEditorState.setGizmoSnapStep(0.5);

        class_243 pivot = new class_243(npc.method_23317(), npc.method_23318(), npc.method_23321());
        double[] center = EditorProjection.projectToScreen(client, pivot);
        double[] alongX = EditorProjection.projectToScreen(client, pivot.method_1031(1.0, 0.0, 0.0));
        double screenStepX = alongX[0] - center[0];
        TransformSession session = new TransformSession(TransformSession.Mode.TRANSLATE, npc, TransformTarget.GLOBAL, List.of(),
                List.of(npc.method_5667()), pivot, center[0], center[1], new TranslateStrategy(), client);
        session.setAxisConstraint(AxisConstraint.global(AxisConstraint.Axis.X), center[0], center[1], client);
        // A drag across the screen: 2.7 units' worth along the projected X axis, plus some sideways.
        for (int i = 1; i <= 10; i++) {
            session.onMouseMove(center[0] + screenStepX * 0.27 * i, center[1] + 3.0 * i, client);
        }

        // 2.7 units of travel along X snap to 2.5; the cross-axis part of the drag is dropped.
        assertEquals(2.5, npc.method_23317() - pivot.field_1352, 1.0E-9);
        assertEquals(pivot.field_1351, npc.method_23318(), 1.0E-9);
        assertEquals(pivot.field_1350, npc.method_23321(), 1.0E-9);
    }
}
