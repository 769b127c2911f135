// Stand-in for Minecraft's ShadowPiecesCommandRenderer (class_11690): replays shadow commands; draws nothing here (no shadows are submitted).
package net.minecraft;

public class class_11690 {
    public void method_73015(class_11788 queue, class_4597.class_4598 vertexConsumers) {
    }
}
