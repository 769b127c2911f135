// Stand-in for Minecraft's ButtonBlock (class_2269): a block the mod tells apart by its class.
package net.minecraft;

public class class_2269 extends class_2248 {
    public class_2269(class_4970.class_2251 settings) {
        super(settings);
    }
}
