// Stand-in for Minecraft's PressableWidget (class_4264), 1.21.9+: a widget pressed by a click or
// by Enter/Space while it has the focus. Drawing is inert.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    public class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void method_25306(class_11907 input);

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        method_25306(click);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!field_22763 || !field_22764) {
            return false;
        }
        int key = input.comp_4795();
        if (key == 257 || key == 32 || key == 335) {
            method_25354(class_310.method_1551().method_1483());
            method_25306(input);
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
