// Stand-in for Minecraft's AbstractFireBlock (class_4770): a block the mod tells apart by its class.
package net.minecraft;

public abstract class class_4770 extends class_2248 {
    protected class_4770(class_4970.class_2251 settings) {
        super(settings);
    }
}
