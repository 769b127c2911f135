// Stand-in for Minecraft's JigsawBlock (class_3748): a block the mod tells apart by its class.
package net.minecraft;

public class class_3748 extends class_2248 implements class_2343 {
    public class_3748(class_4970.class_2251 settings) {
        super(settings);
    }

    /** The stand-in has no vanilla block entities, so none is made for this block. */
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return null;
    }
}
