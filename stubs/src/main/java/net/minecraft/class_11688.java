// Stand-in for Minecraft's LeashCommandRenderer (class_11688): replays leash commands; draws nothing here (no leashes are submitted).
package net.minecraft;

public class class_11688 {
    public void method_73012(class_11788 queue, class_4597.class_4598 vertexConsumers) {
    }
}
