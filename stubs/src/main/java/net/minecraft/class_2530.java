// Stand-in for Minecraft's TntBlock (class_2530): a block the mod tells apart by its class.
package net.minecraft;

public class class_2530 extends class_2248 {
    public class_2530(class_4970.class_2251 settings) {
        super(settings);
    }
}
