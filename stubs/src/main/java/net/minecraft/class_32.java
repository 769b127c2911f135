// Stand-in for Minecraft's LevelStorage (class_32): the folder that holds the saved worlds, one
// sub-folder each.
package net.minecraft;

import java.nio.file.Path;

public class class_32 {
    private final Path savesDirectory;

    public class_32(Path savesDirectory) {
        this.savesDirectory = savesDirectory;
    }

    /** resolve: the folder of the world saved under that name. */
    public Path method_52238(String levelName) {
        return savesDirectory.resolve(levelName);
    }
}
