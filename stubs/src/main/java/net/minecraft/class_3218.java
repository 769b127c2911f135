// Stand-in for Minecraft's ServerWorld (class_3218): the server's world, with its saved data.
package net.minecraft;

public class class_3218 extends class_1937 {
    private final class_26 persistentStateManager = new class_26();

    public Iterable<class_1297> method_27909() {
        return java.util.List.copyOf(entities());
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }
}
