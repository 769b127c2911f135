// Stand-in for Minecraft's Resource (class_3298): one resource file, opened on demand. (Minecraft's
// constructor also takes the pack the resource comes from; the stand-in has no packs.)
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public class class_3298 {
    private final class_7367<InputStream> supplier;

    public class_3298(class_7367<InputStream> supplier) {
        this.supplier = supplier;
    }

    public InputStream method_14482() throws IOException {
        return supplier.get();
    }
}
