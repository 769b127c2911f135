// Stand-in for Minecraft's ClickEvent (class_2558), in its 1.21.5+ form: one record per action.
package net.minecraft;

import java.io.File;
import java.nio.file.Path;

public interface class_2558 {
    // Stand-in for ClickEvent.OpenFile (class_2558.class_10607): opens a file or folder.
    record class_10607(String path) implements class_2558 {
        public class_10607(File file) {
            this(file.toString());
        }

        public class_10607(Path path) {
            this(path.toFile());
        }
    }
}
