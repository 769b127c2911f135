package com.ralrilio;

import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.client.main.Main;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Starts the game once per test JVM, as the host's start does (the entrypoints register into global
 * registries): the mods, the client, the integrated server with its world, and the player in it. Lines
 * are typed as the start reads them from its input.
 */
public final class TestStart {
    private static class_310 client;

    private TestStart() {
    }

    public static synchronized class_310 ensureStarted() {
        if (client == null) {
            try {
                System.setProperty("fabric.gameDir", Files.createTempDirectory("ralrilio-game").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            client = Main.start();
        }
        return client;
    }

    /** Types the line into the chat as the player (a command when it starts with "/"), then the game runs on for a second. */
    public static void type(String line) {
        Main.type(ensureStarted(), line);
    }

    public static class_310 client() {
        return ensureStarted();
    }

    public static class_1132 server() {
        return ensureStarted().method_1576();
    }

    public static class_3218 serverWorld() {
        return server().method_30002();
    }

    public static class_3222 serverPlayer() {
        return ensureStarted().method_1562().serverPlayer();
    }
}
