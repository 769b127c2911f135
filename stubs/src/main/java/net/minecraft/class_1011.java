// Stand-in for Minecraft's NativeImage (class_1011): an image held in memory as ARGB pixels, read
// from and written to PNG through ImageIO. Real: the mod reads, edits and saves its pixels.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/**
 * Keeps the pixels as ARGB ints in a Java array and reads and writes PNGs through ImageIO.
 * Minecraft's NativeImage instead keeps them in native memory, frees that memory on close, and
 * loads and saves through STB.
 */
public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * This stub ignores useStb. In Minecraft it chooses how the native pixel buffer is allocated.
     */
    public class_1011(int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage buffered = ImageIO.read(stream);
        if (buffered == null) {
            throw new IOException("Could not load image: not a readable image");
        }
        class_1011 image = new class_1011(buffered.getWidth(), buffered.getHeight(), false);
        buffered.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_61940(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void method_61941(int x, int y, int argb) {
        pixels()[index(x, y)] = argb;
    }

    public void method_4326(int x, int y, int width, int height, int argb) {
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                method_61941(column, row, argb);
            }
        }
    }

    public void method_4304(int x, int y, int translateX, int translateY, int width, int height,
                            boolean flipX, boolean flipY) {
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int targetX = flipX ? width - 1 - column : column;
                int targetY = flipY ? height - 1 - row : row;
                int argb = method_61940(x + column, y + row);
                method_61941(x + translateX + targetX, y + translateY + targetY, argb);
            }
        }
    }

    public void method_4314(Path path) throws IOException {
        BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        buffered.setRGB(0, 0, width, height, pixels(), 0, width);
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        if (!ImageIO.write(buffered, "png", path.toFile())) {
            throw new IOException("No PNG writer available for " + path);
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return x + y * width;
    }
}
