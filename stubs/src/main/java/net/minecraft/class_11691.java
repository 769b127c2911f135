// Stand-in for Minecraft's TextCommandRenderer (class_11691): replays text commands; draws nothing here (no text is submitted).
package net.minecraft;

public class class_11691 {
    public void method_73017(class_11788 queue, class_4597.class_4598 vertexConsumers) {
    }
}
