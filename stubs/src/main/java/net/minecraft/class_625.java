// Stand-in for Minecraft's DragonEntityModel (class_625): the ender dragon's part tree; method_23621 is
// its setAngles (pose is only reset in the stand-in).
package net.minecraft;

public class class_625 extends class_583<class_10015> {
    public class_625(class_630 root) {
        super(root);
    }

    @Override
    public void method_2819(Object state) {
        method_23621((class_10015) state);
    }

    public void method_23621(class_10015 state) {
        super.method_2819(state);
    }
}
