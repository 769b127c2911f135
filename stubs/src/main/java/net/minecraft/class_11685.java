// Stand-in for Minecraft's FireCommandRenderer (class_11685): replays entity-fire commands; draws nothing here (no fire is submitted).
package net.minecraft;

public class class_11685 {
    public void method_73006(class_11788 queue, class_4597.class_4598 vertexConsumers, class_11697 atlasManager) {
    }
}
