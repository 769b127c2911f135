/*
 * Drives TransformSession directly, without the editor screen: each test swaps in its own client
 * world and player, adds NPCs to it, pins the renderer's camera to a known pose, projects world
 * points to screen coordinates to feed onMouseMove, and checks where the NPC ends up. The cancel
 * test swaps the server's handler for EditOperationPayload to collect what the session sends. Snap
 * settings and the swapped world and player are global, so the after-each step puts them back.
 */
package com.ralrilio.client.editor.transform;

import com.mojang.authlib.GameProfile;
import com.ralrilio.RalriLioMod;
import com.ralrilio.TestStart;
import com.ralrilio.client.editor.EditorProjection;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.data.Double3;
import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformD;
import com.ralrilio.mixin.CameraAccessor;
import com.ralrilio.network.EditOperationPayload;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The editor's transform sessions: global translates locked to the X axis, and a cancelled scale. */
class TransformSessionTest {
    /**
     * Root folder for the MinecraftServer that testWorld builds for its server player.
     */
    @TempDir
    Path worldDir;
    /**
     * The started game's world and player, saved by testWorld before it replaces them; every test
     * here calls testWorld, so both are set when the restore runs.
     */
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
        class_310 client = TestStart.ensureStarted();
        RalriLioEntity npc = npcAt(testWorld(client), 0.0, 64.0, 8.0);
        // Camera one block above the NPC's feet and eight blocks back along Z, with yaw and pitch
        // zero facing +Z, so the NPC is ahead and the screen points below come from this pose.
        CameraAccessor camera = (CameraAccessor) client.field_1773.method_19418();
        camera.ralrilio$setPos(0.0, 65.0, 0.0);
        camera.ralrilio$setRotation(0.0F, 0.0F);
        RalriLioEditorState.setGizmoSnapEnabled(true);
        RalriLioEditorState.setGizmoSnapStep(0.5);

        class_243 pivot = new class_243(npc.method_23317(), npc.method_23318(), npc.method_23321());
        double[] center = EditorProjection.projectToScreen(client, pivot);
        double[] alongX = EditorProjection.projectToScreen(client, pivot.method_1031(1.0, 0.0, 0.0));
        // Screen pixels per world unit of X at the pivot, used to turn a wanted travel along X
        // into mouse movement.
        double screenStepX = alongX[0] - center[0];
        TransformSession session = translateAlongX(client, npc, pivot);
        // A drag across the screen: 2.7 units' worth along the projected X axis, plus some sideways.
        for (int i = 1; i <= 10; i++) {
            // Move i sits 0.27·i units out along X and 3·i units further down screen y, so the
            // tenth ends 2.7 units out and 30 off the axis.
            session.onMouseMove(center[0] + screenStepX * 0.27 * i, center[1] + 3.0 * i, client);
        }

        // 2.7 units of travel along X snap to 2.5; the cross-axis part of the drag is dropped.
        assertEquals(2.5, npc.method_23317() - pivot.field_1352, 1.0E-9);
        assertEquals(pivot.field_1351, npc.method_23318(), 1.0E-9);
        assertEquals(pivot.field_1350, npc.method_23321(), 1.0E-9);
    }

    /** A slow drag: each move is worth 0.0005 units along X, less than the 0.001 that a move sent needs. */
    @Test
    void aSlowAxisLockedDragKeepsUpWithTheMouse() {
        class_310 client = TestStart.ensureStarted();
        RalriLioEntity npc = npcAt(testWorld(client), 0.0, 64.0, 8.0);
        CameraAccessor camera = (CameraAccessor) client.field_1773.method_19418();
        // Camera at the NPC's own height, and this test does not turn snap on.
        camera.ralrilio$setPos(0.0, 64.0, 0.0);
        camera.ralrilio$setRotation(0.0F, 0.0F);
        class_243 pivot = new class_243(npc.method_23317(), npc.method_23318(), npc.method_23321());
        double[] center = EditorProjection.projectToScreen(client, pivot);
        double screenStepX = EditorProjection.projectToScreen(client, pivot.method_1031(1.0, 0.0, 0.0))[0] - center[0];
        TransformSession session = translateAlongX(client, npc, pivot);
        for (int i = 1; i <= 200; i++) {
            // 200 moves of 0.0005 add up to 0.1; measured only against the last sent position,
            // each would stay under 0.001 and the NPC would never move.
            session.onMouseMove(center[0] + screenStepX * 0.0005 * i, center[1], client);
        }

        // 0.1 units in all; what is held back stays under 0.001.
        assertEquals(0.1, npc.method_23317() - pivot.field_1352, 0.001);
    }

    /**
     * A drag along X snapped to 0.1, seen at 45 degrees to the axis: first from 4 units away, then
     * from 0.6, where the axis' end one unit out is behind the camera, so the drag goes through the
     * plane that holds the axis.
     */
    @Test
    void aSnappedAxisDragStaysOnTheGridUnderTheMouseOnceTheAxisEndIsBehindTheCamera() {
        class_310 client = TestStart.ensureStarted();
        RalriLioEntity npc = npcAt(testWorld(client), -0.5, 64.0, 0.5);
        class_243 pivot = new class_243(npc.method_23317(), npc.method_23318(), npc.method_23321());
        // The direction yaw 45 faces, (-sin 45, 0, cos 45), so stepping the camera back along it
        // keeps the pivot centred.
        class_243 forward = new class_243(-Math.sqrt(0.5), 0.0, Math.sqrt(0.5));
        CameraAccessor camera = (CameraAccessor) client.field_1773.method_19418();
        camera.ralrilio$setRotation(45.0F, 0.0F);
        class_243 far = pivot.method_1020(forward.method_1021(4.0));
        camera.ralrilio$setPos(far.field_1352, far.field_1351, far.field_1350);
        RalriLioEditorState.setGizmoSnapEnabled(true);
        RalriLioEditorState.setGizmoSnapStep(0.1);
        TransformSession session = translateAlongX(client, npc, pivot);
        double[] mouse = EditorProjection.projectToScreen(client, pivot.method_1031(0.2, 0.0, 0.0));
        session.onMouseMove(mouse[0], mouse[1], client);
        assertEquals(0.1, npc.method_23317() - pivot.field_1352, 1.0E-6);

        // From 0.6 back, the axis end pivot+(1,0,0) lies at (0.576, 0, 0.424) from the camera, dot
        // with forward about -0.107, so behind it; pivot+(0.3,0,0) gives about +0.388, still in
        // front.
        class_243 near = pivot.method_1020(forward.method_1021(0.6));
        camera.ralrilio$setPos(near.field_1352, near.field_1351, near.field_1350);
        mouse = EditorProjection.projectToScreen(client, pivot.method_1031(0.3, 0.0, 0.0));
        session.onMouseMove(mouse[0], mouse[1], client);

        assertEquals(0.3, npc.method_23317() - pivot.field_1352, 1.0E-6);
        assertEquals(pivot.field_1351, npc.method_23318(), 1.0E-9);
        assertEquals(pivot.field_1350, npc.method_23321(), 1.0E-9);
    }

    /** A scale of two NPCs, cancelled once the second has left the client's world. */
    @Test
    void cancellingADragSendsNoOtherNpcsStartToThePrimary() {
        class_310 client = TestStart.ensureStarted();
        class_638 world = testWorld(client);
        RalriLioEntity primary = npcAt(world, 0.0, 64.0, 8.0);
        RalriLioEntity other = npcAt(world, 2.0, 64.0, 8.0);
        // The other NPC starts at scale 2, so a payload built from its start would show 2 in
        // scaleX.
        other.setData(other.getData().withTransform(new TransformD(Double3.ZERO, Float3.ZERO, new Float3(2.0F, 2.0F, 2.0F), 1.0F)));
        CameraAccessor camera = (CameraAccessor) client.field_1773.method_19418();
        camera.ralrilio$setPos(0.0, 65.0, 0.0);
        camera.ralrilio$setRotation(0.0F, 0.0F);
        class_243 pivot = new class_243(primary.method_23317(), primary.method_23318(), primary.method_23321());
        double[] center = EditorProjection.projectToScreen(client, pivot);
        TransformSession session = new TransformSession(TransformSession.Mode.SCALE, primary, TransformTarget.GLOBAL, List.of(),
                List.of(primary.method_5667(), other.method_5667()), pivot, center[0], center[1], new ScaleStrategy(), client);
        // Removed after the session took its start values, before the cancel.
        other.method_31472();
        List<EditOperationPayload> sent = new ArrayList<>();
        // put returns the handler it replaces, which the finally block puts back so later tests
        // reach the real receiver.
        ServerPlayNetworking.PlayPayloadHandler<?> original = PayloadTransport.SERVER_RECEIVERS.put(EditOperationPayload.ID.id(),
                (ServerPlayNetworking.PlayPayloadHandler<EditOperationPayload>) (payload, context) -> sent.add(payload));
        try {
            session.cancel(client);
        } finally {
            PayloadTransport.SERVER_RECEIVERS.put(EditOperationPayload.ID.id(), original);
        }

        // Only the primary gets an operation, carrying its own start scale of 1 rather than the
        // other's 2.
        assertEquals(List.of(primary.method_5628()), sent.stream().map(EditOperationPayload::entityId).toList());
        assertEquals(1.0, sent.get(0).scaleX());
    }

    /** The test's own client world and player in place of the started game's. */
    private class_638 testWorld(class_310 client) {
        // A server on the temp folder, used only to build the server player behind the client's
        // network handler.
        MinecraftServer server = new MinecraftServer(worldDir, () -> "test");
        GameProfile profile = new GameProfile(UUID.randomUUID(), "editor");
        class_638 world = new class_638(class_1937.field_25179);
        // Saved before the swap; a second call within one test would save the test world here and
        // lose the host's.
        hostWorld = client.field_1687;
        hostPlayer = client.field_1724;
        client.field_1687 = world;
        client.field_1724 = new class_746(client, world, new class_634(new class_2535(new InetSocketAddress(0)), profile,
                new class_3222(server, new class_3218(server, class_1937.field_25179), profile)));
        return world;
    }

    private static RalriLioEntity npcAt(class_638 world, double x, double y, double z) {
        // Made from the NPC type in this world, placed at the given point with zero yaw and pitch,
        // then added to the world.
        RalriLioEntity npc = RalriLioMod.PLAYER_NPC_ENTITY_TYPE.method_5883(world, class_3730.field_16462);
        npc.method_5808(x, y, z, 0.0F, 0.0F);
        world.method_8649(npc);
        return npc;
    }

    /** A global translate from the pivot's point on the screen, locked to the X axis. */
    private static TransformSession translateAlongX(class_310 client, RalriLioEntity npc, class_243 pivot) {
        // The session starts at the pivot's screen point and the X constraint is set at that same
        // point, so mouse moves are measured from there.
        double[] center = EditorProjection.projectToScreen(client, pivot);
        TransformSession session = new TransformSession(TransformSession.Mode.TRANSLATE, npc, TransformTarget.GLOBAL, List.of(),
                List.of(npc.method_5667()), pivot, center[0], center[1], new TranslateStrategy(), client);
        session.setAxisConstraint(AxisConstraint.global(AxisConstraint.Axis.X), center[0], center[1], client);
        return session;
    }
}
