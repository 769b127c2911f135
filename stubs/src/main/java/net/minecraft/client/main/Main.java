// Stand-in for Minecraft's client launcher (net.minecraft.client.main.Main) with Fabric Loader's part
// of the start, playing singleplayer as a user's launcher would. It reads each mod's fabric.mod.json
// from the class path, creates and calls the "main" then the "client" entrypoints, loads the client
// resources (Fabric's reload listeners run), starts the integrated server with one world (saves/world
// in the game folder) and joins the client to it with one player (the join events fire); with
// Minecraft's launch option --quickPlaySingleplayer <world> it starts on the title screen instead and
// opens that world through the integrated server loader, as the world list's Play does, or, when saves/
// does not hold it, the create-world screen for it (with no world, input lines go to the open screen and
// other lines go nowhere). Each line of standard input is then
// what the player types into the chat: a line that starts with "/" runs as a command (the client's
// commands first; one the client does not know goes to the server, as Minecraft sends it), any other is
// said in the chat. A line that starts with "§" (a character the chat never takes) is input from the
// window instead, handed to the keyboard's and the mouse's handlers as the window's callbacks hand it
// (see input). After each line the server and the client tick for a second (20 ticks, each followed by
// a frame). Messages to the player print on the console. At the end of the input the player leaves
// (the disconnect events fire), if one has joined, and the game stops.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_1132;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3675;
import net.minecraft.class_442;
import net.minecraft.class_525;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_7196;
import net.minecraft.class_746;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final int TICKS_PER_LINE = 20;
    private static final String WORLD_NAME = "world";
    private static final String PLAYER_NAME = "Player";
    /** The start of an input line: the section sign, which the chat refuses. */
    private static final String INPUT = "\u00a7";
    // The hotbar slot the client last sent to the server.
    private static int sentSelectedSlot;

    private Main() {
    }

    public static void main(String[] args) {
        String quickPlayWorld = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--quickPlaySingleplayer")) {
                quickPlayWorld = args[i + 1];
            }
        }
        class_310 client = start(quickPlayWorld);
        play(client, new InputStreamReader(System.in, StandardCharsets.UTF_8));
        stop(client);
        LOGGER.info("Stopping!");
    }

    /** Starts the game as the launcher does: the mods, the client, the integrated server, and the player in its world. */
    public static class_310 start() {
        return start(null);
    }

    /** The start; with a quick play world, that world is opened from the title screen instead of the start's own. */
    public static class_310 start(String quickPlayWorld) {
        // LWJGL's argument checks are off: without a display the window's handle is 0, and GLFW, never
        // initialised, reports no key or mouse button down.
        System.setProperty("org.lwjgl.util.NoChecks", "true");
        FabricLoader loader = FabricLoader.getInstance();
        for (ModInitializer initializer : loader.getEntrypoints("main", ModInitializer.class)) {
            initializer.onInitialize();
        }
        // As in Fabric, the client entrypoints run while the client is being created, before its options.
        class_310 client = new class_310(() -> {
            for (ClientModInitializer initializer : loader.getEntrypoints("client", ClientModInitializer.class)) {
                initializer.onInitializeClient();
            }
        });
        ResourceManagerHelper.get(class_3264.field_14188).reload(client.method_1478());
        if (quickPlayWorld == null) {
            openWorld(client, WORLD_NAME);
        } else {
            quickPlay(client, quickPlayWorld);
        }
        tick(client);
        return client;
    }

    /**
     * Quick play: from the title screen a saved world is opened through the integrated server loader, as the
     * world list's Play does (when it is not opened, the title screen shows again); one that saves/ does not
     * hold opens the create-world screen for its name over the title screen.
     */
    public static void quickPlay(class_310 client, String levelName) {
        client.method_1507(new class_442());
        if (!Files.exists(client.method_1586().method_52238(levelName))) {
            client.method_1507(new class_525(client.field_1755, levelName));
            return;
        }
        new class_7196(client).method_57784(levelName, () -> client.method_1507(new class_442()));
    }

    /**
     * Opens the world saved under levelName (created when missing): the integrated server starts with it
     * and the player joins it: what the integrated server loader does when it goes on.
     */
    public static void openWorld(class_310 client, String levelName) {
        class_1132 server = new class_1132(client.method_1586().method_52238(levelName), () -> levelName);
        client.startIntegratedServer(server);
        class_3218 world = server.method_30002();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        class_3222 serverPlayer = new class_3222(server, world, profile);
        serverPlayer.method_5808(0.5, 64.0, 0.5, 0.0F, 0.0F);

        // The client receives the game join first: its world and player, then the join event.
        class_2535 clientEnd = new class_2535(null);
        class_2535 serverEnd = new class_2535(null);
        class_634 handler = new class_634(clientEnd, profile, serverPlayer);
        serverEnd.setReceiver(handler::receive);
        class_638 clientWorld = new class_638(world.method_27983());
        class_746 player = new class_746(client, clientWorld, handler);
        player.method_5838(serverPlayer.method_5628());
        player.method_5808(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321(), 0.0F, 0.0F);
        clientWorld.method_8649(player);
        client.field_1687 = clientWorld;
        client.field_1724 = player;
        client.field_1761 = new class_636();
        client.method_1504(player);
        client.method_1507(null);
        ClientCommandManager.createDispatcher(new class_7157() {
        });
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking::send, client);

        // Then the server puts the player into its world and runs its join listeners.
        server.method_3760().method_14570(serverEnd, serverPlayer);
        clientEnd.setReceiver(serverPlayer.field_13987::receive);
        LOGGER.info("{} joined the game", PLAYER_NAME);
    }

    /** Each line of the input is typed into the chat, in order, until the input ends. */
    public static void play(class_310 client, Reader input) {
        try (BufferedReader lines = new BufferedReader(input)) {
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                type(client, line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The player types the line into the chat and sends it (or gives the input line); then the game runs on for a second. */
    public static void type(class_310 client, String line) {
        if (line.startsWith(INPUT)) {
            input(client, line.substring(INPUT.length()).trim());
        } else if (client.method_1562() == null) {
            // Not in a world: Minecraft has no chat to type into.
            LOGGER.info("Not in a world, '{}' goes nowhere", line);
        } else if (line.startsWith("/")) {
            String command = line.substring(1);
            if (!ClientCommandManager.executeCommand(client, command)) {
                client.method_1562().method_45730(command);
            }
        } else if (!line.isBlank()) {
            for (class_3222 player : client.method_1576().method_3760().method_14571()) {
                player.method_7353(class_2561.method_43470("<" + PLAYER_NAME + "> " + line), false);
            }
        }
        tick(client);
    }

    /**
     * An input line, as the window's callbacks hand it to the keyboard and the mouse: "press NAME",
     * "release NAME" or "key NAME" (a press and its release) for a key or mouse button by its name
     * ("key.keyboard.k", "key.mouse.right"); "cursor X Y" (the cursor moves there, in window pixels);
     * "scroll AMOUNT"; "type TEXT" (the characters are typed).
     */
    private static void input(class_310 client, String line) {
        String[] words = line.split(" ", 2);
        String argument = words.length > 1 ? words[1].trim() : "";
        long window = client.method_22683().method_4490();
        try {
            switch (words[0]) {
                case "press" -> key(client, argument, GLFW.GLFW_PRESS);
                case "release" -> key(client, argument, GLFW.GLFW_RELEASE);
                case "key" -> {
                    key(client, argument, GLFW.GLFW_PRESS);
                    key(client, argument, GLFW.GLFW_RELEASE);
                }
                case "cursor" -> {
                    String[] position = argument.split(" +");
                    client.field_1729.method_1600(window, Double.parseDouble(position[0]), Double.parseDouble(position[1]));
                }
                case "scroll" -> client.field_1729.method_1598(window, 0.0, Double.parseDouble(argument));
                case "type" -> argument.codePoints().forEach(codePoint ->
                        client.field_1774.method_1457(window, new class_11905(codePoint, modifiers(client))));
                default -> LOGGER.warn("Unknown input: {}", line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            LOGGER.warn("Bad input '{}': {}", line, e.getMessage());
        }
    }

    /** The key or mouse button of that name is pressed or let go. */
    private static void key(class_310 client, String name, int action) {
        class_3675.class_306 key = class_3675.method_15981(name);
        long window = client.method_22683().method_4490();
        if (key.method_1442() == class_3675.class_307.field_1672) {
            client.field_1729.method_1601(window, new class_11910(key.method_1444(), modifiers(client)), action);
        } else {
            class_3675.hostKey(key.method_1444(), action != GLFW.GLFW_RELEASE);
            client.field_1774.method_1466(window, action, new class_11908(key.method_1444(), 0, modifiers(client)));
        }
    }

    /** The modifier bits of the modifier keys held down, as GLFW reports them with each event. */
    private static int modifiers(class_310 client) {
        class_1041 window = client.method_22683();
        int[][] modifierKeys = {{GLFW.GLFW_MOD_SHIFT, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT},
                {GLFW.GLFW_MOD_CONTROL, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL},
                {GLFW.GLFW_MOD_ALT, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT},
                {GLFW.GLFW_MOD_SUPER, GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SUPER}};
        int modifiers = 0;
        for (int[] modifier : modifierKeys) {
            if (class_3675.method_15987(window, modifier[1]) || class_3675.method_15987(window, modifier[2])) {
                modifiers |= modifier[0];
            }
        }
        return modifiers;
    }

    /**
     * The player's inventory between the two sides, as Minecraft's packets carry it: the client sends
     * the hotbar slot it selected, the server each slot the client shows otherwise than the server holds.
     */
    private static void syncInventory(class_1657 serverPlayer, class_1657 clientPlayer) {
        class_1661 server = serverPlayer.method_31548();
        class_1661 client = clientPlayer.method_31548();
        if (client.method_67532() != sentSelectedSlot) {
            sentSelectedSlot = client.method_67532();
            server.method_61496(sentSelectedSlot);
        }
        for (int slot = 0; slot < server.method_5439(); slot++) {
            class_1799 stack = server.method_5438(slot);
            class_1799 shown = client.method_5438(slot);
            if (stack.method_7947() != shown.method_7947() || !class_1799.method_31577(stack, shown)) {
                client.method_5447(slot, stack.method_7972());
            }
        }
    }

    /**
     * A second of game time: each tick the server, if a world runs, ticks and the client receives the
     * world's changes; the client ticks and renders a frame.
     */
    private static void tick(class_310 client) {
        for (int tick = 0; tick < TICKS_PER_LINE; tick++) {
            class_1132 server = client.method_1576();
            if (server != null) {
                server.method_3748(() -> true);
                client.method_1562().syncWorld(server.method_30002(), client.field_1687);
                syncInventory(client.method_1562().serverPlayer(), client.field_1724);
            }
            client.method_1574();
            client.method_1523(true);
        }
    }

    /** The player leaves (the client's, then the server's disconnect listeners run) and the server stops. */
    public static void stop(class_310 client) {
        class_1132 server = client.method_1576();
        class_634 handler = client.method_1562();
        if (handler == null) {
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        server.method_3760().method_14611(handler.serverPlayer());
        client.field_1687 = null;
        client.field_1724 = null;
        client.field_1761 = null;
        client.method_1504(null);
        client.startIntegratedServer(null);
    }
}
