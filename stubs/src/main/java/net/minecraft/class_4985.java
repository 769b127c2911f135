// Stand-in for Minecraft's StriderEntity (class_4985): a strider, warm or cold.
package net.minecraft;

public class class_4985 extends class_1429 {
    private boolean cold;

    public class_4985(class_1299<? extends class_4985> type, class_1937 world) {
        super(type, world);
    }

    /** setCold: out of lava it shivers and turns purple. */
    public void method_26349(boolean cold) {
        this.cold = cold;
    }
}
