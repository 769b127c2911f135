// Stand-in for Minecraft's ProjectileUtil (class_1675): the entity a ray meets first.
package net.minecraft;

import java.util.function.Predicate;

public final class class_1675 {
    private class_1675() {
    }

    /**
     * raycast: of the entities in the box (the source's vehicle aside) that pass the filter, the one
     * whose box, grown by its targeting margin, the ray from min to max meets nearest to min, if
     * nearer than the squared distance maxDistance; null when none.
     */
    public static class_3966 method_18075(class_1297 entity, class_243 min, class_243 max, class_238 box,
            Predicate<class_1297> predicate, double maxDistance) {
        double best = maxDistance;
        class_3966 result = null;
        for (class_1297 other : entity.method_73183().method_8390(class_1297.class, box, predicate)) {
            class_238 target = other.method_5829().method_1014(other.method_5871());
            class_243 hit = intersect(target, min, max);
            if (hit == null) {
                continue;
            }
            double distance = min.method_1025(hit);
            if (distance < best && other != entity.method_5854()) {
                best = distance;
                result = new class_3966(other, hit);
            }
        }
        return result;
    }

    /** Where the segment from a to b enters the box (a itself when it starts inside), or null. */
    private static class_243 intersect(class_238 box, class_243 a, class_243 b) {
        double[] from = {a.field_1352, a.field_1351, a.field_1350};
        double[] delta = {b.field_1352 - a.field_1352, b.field_1351 - a.field_1351, b.field_1350 - a.field_1350};
        double[] low = {box.field_1323, box.field_1322, box.field_1321};
        double[] high = {box.field_1320, box.field_1325, box.field_1324};
        double enter = 0.0;
        double exit = 1.0;
        for (int i = 0; i < 3; i++) {
            if (delta[i] == 0.0) {
                if (from[i] < low[i] || from[i] > high[i]) {
                    return null;
                }
                continue;
            }
            double t1 = (low[i] - from[i]) / delta[i];
            double t2 = (high[i] - from[i]) / delta[i];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        return enter <= exit ? a.method_1019(new class_243(delta[0], delta[1], delta[2]).method_1021(enter)) : null;
    }
}
