// Stand-in for Minecraft's MinecraftClient (class_310): the game client. The stand-in host creates
// one instance, ticks it (the world's entities, then the end-of-tick listeners) and renders a frame
// after each tick (drawing nothing). The client is in game while it has a player (whose connection is
// the network handler) and a world; screens open and close through setScreen. The entity renderers
// are built from the entity models the client loads after the mods' client entrypoints (vanilla and
// Fabric-registered layers). Render facilities owned by the render stand-ins stay null until a job
// needs them.
package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import org.lwjgl.glfw.GLFW;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;
    private static int field_1738;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window = new class_1041(854, 480);
    private final class_276 framebuffer = new class_6367("Main", window.method_4489(), window.method_4506(), true);

    /** runDirectory */
    public final File field_1697;
    /** options (created after the mods' client entrypoints have run, as in Fabric) */
    public final class_315 field_1690;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** mouse */
    public final class_312 field_1729 = new class_312(this);
    /** keyboard */
    public final class_309 field_1774 = new class_309(this);
    /** world */
    public class_638 field_1687;
    /** player */
    public class_746 field_1724;
    /** currentScreen */
    public class_437 field_1755;
    /** crosshairTarget */
    public class_239 field_1765;
    /** targetedEntity */
    public class_1297 field_1692;
    /** worldRenderer */
    public final class_761 field_1769 = new class_761();
    /** gameRenderer */
    public final class_757 field_1773 = new class_757();
    /** interactionManager: present while in game */
    public class_636 field_1761;
    /** inGameHud */
    public final class_329 field_1705 = new class_329();

    /** itemUseCooldown: ticks until a held use key uses again */
    private int field_1752;
    /** attackCooldown */
    private int field_1771;
    private class_1297 cameraEntity;
    private final class_32 levelStorage;
    private class_642 currentServerEntry;
    private class_1132 server;
    private final class_3300 resourceManager = new class_3304();
    private final class_1144 soundManager = new class_1144();
    private final class_1060 textureManager = new class_1060();
    private final class_918 itemRenderer = new class_918();
    // No frames are drawn between ticks, so every frame is taken at the end of its tick.
    private final class_9779 renderTickCounter = ignoreFreeze -> 1.0F;
    private class_898 entityRenderDispatcher;
    private final class_824 blockEntityRenderDispatcher = new class_824();
    private final class_776 blockRenderManager = new class_776();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_10442 itemModelManager = new class_10442();
    private final class_11697 atlasManager = new class_11697();
    private final class_324 blockColors = new class_324();
    private final class_1071 skinProvider = new class_1071();
    // The stand-in host reaches no session server, so no profile is found.
    private final class_7497 apiServices = new class_7497((profileId, requireSecure) -> null);

    public class_310() {
        this(() -> {
        });
    }

    /** Creates the client; modInitialization runs the mods' client entrypoints before the options are created. */
    public class_310(Runnable modInitialization) {
        instance = this;
        this.field_1697 = FabricLoader.getInstance().getGameDir().toFile();
        this.levelStorage = new class_32(field_1697.toPath().resolve("saves"));
        modInitialization.run();
        this.field_1690 = new class_315(this, field_1697);
        this.entityRenderDispatcher = new class_898(new class_5599(class_5600.method_32073()));
        field_1729.method_1607(window.method_4490());
        field_1774.method_1472(window.method_4490());
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /**
     * tick: runs the queued tasks, ticks the open screen, updates the crosshair target and, with no
     * screen open, handles the keys' input; then ticks the world's entities and runs the end-of-tick
     * listeners.
     */
    public void method_1574() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        if (field_1752 > 0) {
            field_1752--;
        }
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        if (field_1687 != null && field_1724 != null) {
            field_1773.method_3190(1.0F);
            if (field_1755 == null && field_1761 != null) {
                method_1508();
            }
            if (field_1771 > 0) {
                field_1771--;
            }
            field_1773.method_3182();
        }
        if (field_1687 != null) {
            field_1687.method_18116();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * render: one frame: the window's events (keys, buttons and the cursor on the display reach its
     * callbacks and GLFW's key state), the mouse's movement of the frame, then the world and the HUD,
     * while in a world.
     */
    public void method_1523(boolean tick) {
        if (window.method_4490() != 0L) {
            GLFW.glfwPollEvents();
        }
        field_1729.method_55793();
        if (field_1687 != null && field_1724 != null) {
            field_1773.method_3192(renderTickCounter, tick);
        }
    }

    /** The single-player server the client now plays on (stand-in host only; null when it stops). */
    public void startIntegratedServer(class_1132 server) {
        this.server = server;
    }

    /** isInSingleplayer: an integrated server runs. */
    public boolean method_1542() {
        return server != null;
    }

    /** Runs the task now on the client thread; from another thread, queues it for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /**
     * setScreen: the old screen is told it was removed; the new one frees the cursor, lets go of the
     * key bindings and is sized to the window and built; with none, the cursor is locked in the game.
     */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            field_1729.method_1610();
            class_304.method_1437();
            screen.method_25423(this, window.method_4486(), window.method_4502());
        } else {
            field_1729.method_1612();
        }
    }

    /** getSoundManager */
    public class_1144 method_1483() {
        return soundManager;
    }

    /** getLevelStorage: the saves folder of the game folder. */
    public class_32 method_1586() {
        return levelStorage;
    }

    /**
     * handleInputEvents: the hotbar keys select their slot; each press of the attack key attacks and
     * each of the use key uses, and a held use key uses again when its cooldown has passed.
     */
    private void method_1508() {
        for (int slot = 0; slot < field_1690.field_1852.length; slot++) {
            if (field_1690.field_1852[slot].method_1436()) {
                field_1724.method_31548().method_61496(slot);
            }
        }
        boolean brokeBlock = false;
        while (field_1690.field_1886.method_1436()) {
            brokeBlock |= method_1536();
        }
        while (field_1690.field_1904.method_1436()) {
            method_1583();
        }
        if (field_1690.field_1904.method_1434() && field_1752 == 0) {
            method_1583();
        }
        method_1590(field_1755 == null && !brokeBlock && field_1690.field_1886.method_1434() && field_1729.method_1613());
    }

    /** doAttack: attacks the entity or the block in the crosshair; whether that broke the block. */
    private boolean method_1536() {
        if (field_1771 > 0 || field_1765 == null || field_1724.method_5765()) {
            return false;
        }
        if (field_1765 instanceof class_3966 entityHit) {
            field_1761.method_2918(field_1724, entityHit.method_17782());
        } else if (field_1765 instanceof class_3965 blockHit && field_1765.method_17783() == class_239.class_240.field_1332) {
            class_2338 pos = blockHit.method_17777();
            if (!field_1687.method_8320(pos).method_26215()) {
                field_1761.method_2910(pos, blockHit.method_17780());
                return field_1687.method_8320(pos).method_26215();
            }
        }
        return false;
    }

    /**
     * doItemUse: each hand in turn uses its item on the entity or block in the crosshair, else in the
     * air, through the interaction manager, until one use is taken.
     */
    private void method_1583() {
        if (field_1761.method_2923()) {
            return;
        }
        field_1752 = 4;
        if (field_1724.method_5765()) {
            return;
        }
        for (class_1268 hand : class_1268.values()) {
            class_1799 stack = field_1724.method_5998(hand);
            if (field_1765 instanceof class_3966 entityHit) {
                if (field_1761.method_2905(field_1724, entityHit.method_17782(), hand) instanceof class_1269.class_9860) {
                    return;
                }
            } else if (field_1765 instanceof class_3965 blockHit && field_1765.method_17783() == class_239.class_240.field_1332) {
                class_1269 result = field_1761.method_2896(field_1724, hand, blockHit);
                if (result instanceof class_1269.class_9860 || result instanceof class_1269.class_9857) {
                    return;
                }
            }
            if (!stack.method_7960() && field_1761.method_2919(field_1724, hand) instanceof class_1269.class_9860) {
                return;
            }
        }
    }

    /** handleBlockBreaking: letting go of the attack key stops breaking the block (the stand-in digs at no block). */
    private void method_1590(boolean breaking) {
        if (!breaking) {
            field_1771 = 0;
            field_1761.method_2925();
        }
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** getNetworkHandler: the player's connection, or null when not in game. */
    public class_634 method_1562() {
        return field_1724 == null ? null : field_1724.field_3944;
    }

    /** getCameraEntity */
    public class_1297 method_1560() {
        return cameraEntity;
    }

    /** setCameraEntity */
    public void method_1504(class_1297 entity) {
        this.cameraEntity = entity;
    }

    /** getCurrentServerEntry */
    public class_642 method_1558() {
        return currentServerEntry;
    }

    /** getServer: the integrated server, when a singleplayer world runs. */
    public class_1132 method_1576() {
        return server;
    }

    /** isIntegratedServerRunning */
    public boolean method_1496() {
        return server != null;
    }

    /** getResourceManager */
    public class_3300 method_1478() {
        return resourceManager;
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** getItemRenderer */
    public class_918 method_1480() {
        return itemRenderer;
    }

    /** getFramebuffer */
    public class_276 method_1522() {
        return framebuffer;
    }

    /** getRenderTickCounter */
    public class_9779 method_61966() {
        return renderTickCounter;
    }

    /** getEntityRenderDispatcher */
    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    /** getBlockEntityRenderDispatcher */
    public class_824 method_31975() {
        return blockEntityRenderDispatcher;
    }

    /** getBlockRenderManager */
    public class_776 method_1541() {
        return blockRenderManager;
    }

    /** getBufferBuilders */
    public class_4599 method_22940() {
        return bufferBuilders;
    }

    /** getItemModelManager (1.21.4+) */
    public class_10442 method_65386() {
        return itemModelManager;
    }

    /** getAtlasManager (1.21.9+) */
    public class_11697 method_72703() {
        return atlasManager;
    }

    /** getBlockColors */
    public class_324 method_1505() {
        return blockColors;
    }

    /** getSkinProvider */
    public class_1071 method_1582() {
        return skinProvider;
    }

    /** getApiServices (1.21.9+): the session service that looks up profiles. */
    public class_7497 method_73361() {
        return apiServices;
    }
}
