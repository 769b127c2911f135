// Stand-in for Minecraft's RenderLayer (class_1921): a named render setup (pipeline, textures, state)
// that geometry is batched and drawn under. Nothing is drawn here; layers are compared by identity.
package net.minecraft;

public class class_1921 {
    private final String name;
    private final class_12247 setup;

    protected class_1921(String name, class_12247 setup) {
        this.name = name;
        this.setup = setup;
    }

    public static class_1921 method_75940(String name, class_12247 setup) {
        return new class_1921(name, setup);
    }

    @Override
    public String toString() {
        return "RenderLayer[" + name + ":" + setup + "]";
    }
}
