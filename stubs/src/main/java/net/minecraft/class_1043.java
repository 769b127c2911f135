// Stand-in for Minecraft's NativeImageBackedTexture (class_1043): a texture made from an in-memory
// image; it keeps the image (closing the texture closes the image). No GPU upload happens here.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private final Supplier<String> nameSupplier;
    private class_1011 image;

    public class_1043(Supplier<String> nameSupplier, class_1011 image) {
        this.nameSupplier = nameSupplier;
        this.image = image;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }

    @Override
    public String toString() {
        return nameSupplier.get();
    }
}
