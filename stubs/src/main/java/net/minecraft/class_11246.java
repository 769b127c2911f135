// Stand-in for Minecraft's GuiRenderState (class_11246): the GUI elements collected for one frame.
// The stand-in host draws none of them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11246 {
    private final List<class_11256> simpleElements = new ArrayList<>();

    /** addSimpleElement */
    public void method_70919(class_11256 element) {
        simpleElements.add(element);
    }
}
