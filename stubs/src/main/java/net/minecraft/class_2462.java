// Stand-in for Minecraft's RepeaterBlock (class_2462): a block the mod tells apart by its class.
package net.minecraft;

public class class_2462 extends class_2248 {
    public class_2462(class_4970.class_2251 settings) {
        super(settings);
    }
}
