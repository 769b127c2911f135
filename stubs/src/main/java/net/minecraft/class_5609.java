// Stand-in for Minecraft's ModelData (class_5609): the description of a whole model, held by its root part.
package net.minecraft;

import java.util.List;

public class class_5609 {
    private final class_5610 root;

    public class_5609() {
        this.root = new class_5610(List.of(), class_5603.field_27701);
    }

    public class_5610 method_32111() {
        return root;
    }
}
