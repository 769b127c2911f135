// Stand-in for Minecraft's WeightedPressurePlateBlock (class_2557): a block the mod tells apart by its class.
package net.minecraft;

public class class_2557 extends class_2248 {
    public class_2557(class_4970.class_2251 settings) {
        super(settings);
    }
}
