// Stand-in for Minecraft's AbstractSignBlock (class_2478): a block the mod tells apart by its class.
package net.minecraft;

public abstract class class_2478 extends class_2237 {
    protected class_2478(class_4970.class_2251 settings) {
        super(settings);
    }
}
