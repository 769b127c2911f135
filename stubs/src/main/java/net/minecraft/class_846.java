// Stand-in for Minecraft's ChunkBuilder (class_846): builds chunk-section meshes, nearest to the
// camera first. Nothing is built here, so the camera position it is given goes unused.
package net.minecraft;

public class class_846 {
    public void method_19419(class_243 cameraPosition) {
    }
}
