// Stand-in for Minecraft's CreateWorldScreen (class_525): the screen that creates a new world. The
// stand-in host generates no world, so creating the level starts no server and reports so.
package net.minecraft;

public class class_525 extends class_437 {
    public class_525() {
        super(class_2561.method_43471("selectWorld.create"));
    }

    /** createLevel: starts the new world's server with its registries and save properties. */
    private void method_2736() {
        method_41847(null, null);
    }

    /** startServer: whether the integrated server started; the stand-in host starts none. */
    private boolean method_41847(class_7780<class_7659> registries, class_5219 saveProperties) {
        return false;
    }
}
