// Stand-in for Minecraft's BuiltChunkStorage (class_769): the chunk sections built around the
// camera. No sections are built here, so moving the camera has nothing to re-centre.
package net.minecraft;

public class class_769 {
    public void method_3330(class_4076 cameraSection) {
    }
}
