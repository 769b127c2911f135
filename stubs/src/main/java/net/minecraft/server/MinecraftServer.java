// Stand-in for Minecraft's MinecraftServer: the game server of one save, here the holder of its
// save folder, its save properties and the player manager the worlds reach through it.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5219;

public class MinecraftServer {
    private final Path worldDirectory;
    private final class_5219 saveProperties;
    private final class_3324 playerManager = new class_3324(this);

    public MinecraftServer(Path worldDirectory, class_5219 saveProperties) {
        this.worldDirectory = worldDirectory;
        this.saveProperties = saveProperties;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    /** getSavePath: a path inside this save's folder. */
    public Path method_27050(class_5218 savePath) {
        return worldDirectory.resolve(savePath.method_27423());
    }

    /** getSaveProperties. */
    public class_5219 method_27728() {
        return saveProperties;
    }
}
