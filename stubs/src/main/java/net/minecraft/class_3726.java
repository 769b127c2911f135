// Stand-in for Minecraft's ShapeContext (class_3726): who a shape is asked for. Only the absent
// context (no entity) is made here.
package net.minecraft;

public interface class_3726 {
    static class_3726 method_16194() {
        return Absent.INSTANCE;
    }

    final class Absent implements class_3726 {
        private static final Absent INSTANCE = new Absent();

        private Absent() {
        }
    }
}
