// Stand-in for Minecraft's ModelPartData (class_5610): one node of a model description (boxes, transform,
// named children); class_5610.method_32112 builds the matching class_630 tree.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_5610 {
    private final List<class_5604> cuboidData;
    private final class_5603 transform;
    private final Map<String, class_5610> children = new LinkedHashMap<>();

    class_5610(List<class_5604> cuboidData, class_5603 transform) {
        this.cuboidData = cuboidData;
        this.transform = transform;
    }

    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
        class_5610 child = new class_5610(builder.method_32107(), transform);
        class_5610 previous = children.put(name, child);
        if (previous != null) {
            child.children.putAll(previous.children);
        }
        return child;
    }

    public class_5610 method_32116(String name) {
        return children.get(name);
    }

    /** Keeps every part, but empties the boxes of every child not named in names (searched through the tree). */
    public void method_72896(Set<String> names) {
        for (Map.Entry<String, class_5610> entry : new ArrayList<>(children.entrySet())) {
            class_5610 child = entry.getValue();
            if (!names.contains(entry.getKey())) {
                class_5610 emptied = new class_5610(List.of(), child.transform);
                emptied.children.putAll(child.children);
                emptied.method_72896(names);
                children.put(entry.getKey(), emptied);
            }
        }
    }

    /** Keeps the boxes only of the parts named in names (searched through the tree); every other part is emptied. */
    public void method_72897(Set<String> names) {
        for (Map.Entry<String, class_5610> entry : new ArrayList<>(children.entrySet())) {
            class_5610 child = entry.getValue();
            class_5610 copy = new class_5610(names.contains(entry.getKey()) ? child.cuboidData : List.of(), child.transform);
            copy.children.putAll(child.children);
            copy.method_72897(names);
            children.put(entry.getKey(), copy);
        }
    }

    public class_630 method_32112(int textureWidth, int textureHeight) {
        Map<String, class_630> parts = new HashMap<>();
        for (Map.Entry<String, class_5610> entry : children.entrySet()) {
            parts.put(entry.getKey(), entry.getValue().method_32112(textureWidth, textureHeight));
        }
        List<class_630.class_628> cuboids = new ArrayList<>();
        for (class_5604 data : cuboidData) {
            cuboids.add(data.method_32093(textureWidth, textureHeight));
        }
        class_630 part = new class_630(cuboids, parts);
        part.method_41924(transform);
        part.method_32085(transform);
        return part;
    }
}
