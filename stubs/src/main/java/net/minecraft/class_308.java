// Stand-in for Minecraft's DiffuseLighting (class_308): the light directions shaded geometry uses;
// they live in GPU buffers, so the stand-in holds nothing.
package net.minecraft;

public class class_308 implements AutoCloseable {
    @Override
    public void close() {
    }
}
