// Stand-in for Minecraft's SkullBlock (class_2484): a skull or head standing on the ground.
package net.minecraft;

public class class_2484 extends class_2190 {
    public class_2484(class_2484.class_2485 type, class_4970.class_2251 settings) {
        super(type, settings);
    }

    /** The stand-in has no vanilla block entities, so none is made for this block. */
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return null;
    }

    // Stand-in for SkullBlock.SkullType (class_2484$class_2485): which kind of skull or head.
    public interface class_2485 extends class_3542 {
    }
}
