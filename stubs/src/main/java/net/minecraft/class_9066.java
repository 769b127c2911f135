// Stand-in for Minecraft's EntityAttachments (class_9066): the attachment points of an entity,
// per kind, in the entity's own frame.
package net.minecraft;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class class_9066 {
    private final Map<class_9064, List<class_243>> points;

    private class_9066(Map<class_9064, List<class_243>> points) {
        this.points = points;
    }

    /** of: the default points for a box of this size. */
    public static class_9066 method_55673(float width, float height) {
        Map<class_9064, List<class_243>> points = new EnumMap<>(class_9064.class);
        for (class_9064 type : class_9064.values()) {
            points.put(type, List.of(type.defaultPoint(width, height)));
        }
        return new class_9066(points);
    }

    /**
     * getPoint: the index-th point of a kind, turned by the entity's yaw; an index past the last
     * point gives the last one.
     */
    public class_243 method_55679(class_9064 type, int index, float yaw) {
        List<class_243> list = points.get(type);
        if (list == null || list.isEmpty()) {
            return class_243.field_1353;
        }
        class_243 point = list.get(Math.max(0, Math.min(index, list.size() - 1)));
        return point.method_1024(-yaw * ((float) Math.PI / 180.0F));
    }
}
