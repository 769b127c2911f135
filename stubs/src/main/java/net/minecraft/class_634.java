// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client's play connection, with
// the profile the client plays as. In the stand-in host it joins the client directly to the server
// player at the other end, to whom the payloads the client sends are handed. Typed commands go to the
// server through the connection; messages the server sends show in the player's chat. After each
// server tick, and before a payload from the server reaches its receiver (as Minecraft's spawn and
// update packets come before it), the host brings the server world's entities (spawned, moved, their
// tracked data, equipment and riding, removed), blocks and block entities into the client world, as
// Minecraft's entity trackers and chunk updates send them (a block entity's changed data through its
// update packet and onBlockEntityUpdate). A teleport the server gives the player moves the client's player.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class class_634 {
    private final class_2535 connection;
    private final GameProfile profile;
    private final class_3222 serverPlayer;
    private final Set<UUID> trackedEntities = new HashSet<>();
    // The data each client block entity was last given, so that only changes are sent again.
    private final Map<class_2586, class_2487> sentBlockEntities = new WeakHashMap<>();

    public class_634(class_2535 connection, GameProfile profile, class_3222 serverPlayer) {
        this.connection = connection;
        this.profile = profile;
        this.serverPlayer = serverPlayer;
    }

    /** getConnection */
    public class_2535 method_48296() {
        return connection;
    }

    /** getProfile */
    public GameProfile method_52790() {
        return profile;
    }

    /** The server-side player of this connection (stand-in host only). */
    public class_3222 serverPlayer() {
        return serverPlayer;
    }

    /** onBlockEntityUpdate: the client world's block entity at the packet's position reads the packet's data. */
    public void method_11094(class_2622 packet) {
        class_638 world = class_310.method_1551().field_1687;
        class_2586 blockEntity = world.method_8321(packet.method_11293());
        if (blockEntity != null) {
            blockEntity.method_58690(class_11352.method_71417(class_8942.field_60348, world.method_30349(), packet.method_11290()));
        }
    }

    /** sendPacket: the packet goes to the server. */
    public void method_52787(class_2596<?> packet) {
        connection.method_10752(packet, null);
    }

    /** sendChatCommand: the command (without its slash) goes to the server, which runs it as the player. */
    public void method_45730(String command) {
        connection.method_10752(new class_7472(command), null);
    }

    /** Handles a packet the server sent: a message shows in the player's chat or overlay. */
    public void receive(class_2596<?> packet) {
        class_310 client = class_310.method_1551();
        if (packet instanceof class_7439 message && client != null && client.field_1724 != null) {
            client.field_1724.method_7353(message.content(), message.overlay());
        } else if (packet instanceof class_2708 teleport && client != null && client.field_1724 != null) {
            client.field_1724.method_5814(teleport.x(), teleport.y(), teleport.z());
        }
    }

    /** Brings the server world's state into the client world (stand-in host only). */
    public void syncWorld(class_3218 from, class_638 to) {
        Set<UUID> present = new HashSet<>();
        for (class_1297 entity : List.copyOf(from.entities())) {
            if (entity == serverPlayer || entity.method_31481()) {
                continue;
            }
            present.add(entity.method_5667());
            class_1297 copy = to.method_66347(entity.method_5667());
            boolean spawned = copy == null;
            if (spawned) {
                copy = entity.method_5864().method_5883(to, class_3730.field_16462);
                if (copy == null) {
                    continue;
                }
                copy.method_5838(entity.method_5628());
                copy.method_5826(entity.method_5667());
            }
            copy.method_5808(entity.method_23317(), entity.method_23318(), entity.method_23321(), entity.method_36454(), entity.method_36455());
            copy.method_5847(entity.method_5791());
            copy.method_5636(entity.method_73188());
            copy.method_5665(entity.method_5797());
            entity.method_5841().copyTo(copy.method_5841(), spawned);
            if (entity instanceof class_1309 living && copy instanceof class_1309 livingCopy) {
                for (class_1304 slot : class_1304.values()) {
                    class_1799 stack = living.method_6118(slot);
                    class_1799 shown = livingCopy.method_6118(slot);
                    if (stack.method_7947() != shown.method_7947() || !class_1799.method_31577(stack, shown)) {
                        livingCopy.method_5673(slot, stack.method_7972());
                    }
                }
            }
            if (spawned) {
                to.method_8649(copy);
                trackedEntities.add(copy.method_5667());
            }
        }
        // Riding: each client entity rides the client's copy of its server entity's vehicle, or nothing.
        for (UUID id : present) {
            class_1297 vehicle = from.method_66347(id).method_5854();
            class_1297 copy = to.method_66347(id);
            class_1297 shownVehicle = vehicle == null ? null : to.method_66347(vehicle.method_5667());
            if (copy != null && copy.method_5854() != shownVehicle) {
                if (shownVehicle == null) {
                    copy.method_5848();
                } else {
                    copy.method_5873(shownVehicle, true, false);
                }
            }
        }
        for (UUID id : List.copyOf(trackedEntities)) {
            if (!present.contains(id)) {
                trackedEntities.remove(id);
                class_1297 gone = to.method_66347(id);
                if (gone != null) {
                    gone.method_5650(class_1297.class_5529.field_26999);
                }
            }
        }

        Map<class_2338, class_2680> states = from.blockStates();
        for (class_2338 pos : List.copyOf(to.blockStates().keySet())) {
            if (!states.containsKey(pos)) {
                to.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            }
        }
        states.forEach((pos, state) -> to.method_8652(pos, state, 3));
        from.blockEntities().forEach((pos, blockEntity) -> {
            class_2586 shown = to.method_8321(pos);
            class_2487 nbt = blockEntity.method_16887(from.method_30349());
            if (shown != null && !nbt.equals(sentBlockEntities.get(shown))) {
                sentBlockEntities.put(shown, nbt);
                if (blockEntity.method_38235() instanceof class_2622 packet) {
                    method_11094(packet);
                }
            }
        });
    }
}
