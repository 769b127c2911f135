// Stand-in for Minecraft's CopperChestBlock (class_11582): a chest of copper, at one stage of aging.
package net.minecraft;

public class class_11582 extends class_2281 {
    private final class_5955.class_5811 oxidationLevel;

    public class_11582(class_5955.class_5811 oxidationLevel, class_4970.class_2251 settings) {
        super(settings);
        this.oxidationLevel = oxidationLevel;
    }

    public class_5955.class_5811 method_72601() {
        return oxidationLevel;
    }
}
