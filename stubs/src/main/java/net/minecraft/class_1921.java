// Stand-in for Minecraft's RenderLayer (class_1921): a named render setup (pipeline, textures, state)
// that geometry is batched and drawn under. Nothing is drawn here; layers are compared by identity.
package net.minecraft;

public class class_1921 {
    /** name */
    protected final String field_64011;
    private final class_12247 setup;

    protected class_1921(String name, class_12247 setup) {
        this.field_64011 = name;
        this.setup = setup;
    }

    public static class_1921 method_75940(String name, class_12247 setup) {
        return new class_1921(name, setup);
    }

    /** draw: uploads and draws the vertices; there is no GPU here. */
    public void method_60895(class_9801 buffer) {
        buffer.close();
    }

    @Override
    public String toString() {
        return "RenderLayer[" + field_64011 + ":" + setup + "]";
    }
}
