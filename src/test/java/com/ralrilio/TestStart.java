package com.ralrilio;

import net.minecraft.client.main.Main;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** Runs the start once per test JVM, as the host does: the entrypoints register into global registries. */
public final class TestStart {
    private static boolean started;

    private TestStart() {
    }

    public static synchronized void ensureStarted() {
        if (!started) {
            try {
                System.setProperty("fabric.gameDir", Files.createTempDirectory("ralrilio-game").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Main.main(new String[0]);
            started = true;
        }
    }
}
