// Stand-in for Minecraft's PressurePlateBlock (class_2440): a block the mod tells apart by its class.
package net.minecraft;

public class class_2440 extends class_2248 {
    public class_2440(class_4970.class_2251 settings) {
        super(settings);
    }
}
