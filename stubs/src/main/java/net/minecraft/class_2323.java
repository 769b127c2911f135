// Stand-in for Minecraft's DoorBlock (class_2323): a block the mod tells apart by its class.
package net.minecraft;

public class class_2323 extends class_2248 {
    public class_2323(class_4970.class_2251 settings) {
        super(settings);
    }
}
