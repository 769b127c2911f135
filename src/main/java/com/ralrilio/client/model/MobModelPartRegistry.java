/*
 * Holds the part tree of one model: parts keyed by string id, a reverse lookup from part object to
 * id, parent and child links, and the root list. All of these are fixed at construction. Parts
 * missing from the reverse lookup can be tied to an existing id later through registerFeaturePart;
 * they are kept in a separate identity map that getIdForPart checks second. Subtree, ancestor and
 * origin queries walk parentMap and childrenMap, while MobBoneResolver builds its chains from
 * hasPart and getParent.
 */
package com.ralrilio.client.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_243;
import net.minecraft.class_630;

public final class MobModelPartRegistry {
    public static final String ROOT_ID = "root";

    private final String modelId;
    private final Map<String, class_630> parts;
    private final Map<class_630, String> idByPart;
    private final Map<String, String> parentMap;
    private final Map<String, List<String>> childrenMap;
    private final List<String> roots;
    /**
     * An identity map compares part keys by reference, so two distinct parts that are equal still
     * get separate entries.
     */
    private final Map<class_630, String> featureIdByPart = new IdentityHashMap<>();

    MobModelPartRegistry(String modelId, Map<String, class_630> parts, Map<class_630, String> idByPart,
            Map<String, String> parentMap, Map<String, List<String>> childrenMap, List<String> roots) {
        this.modelId = modelId;
        // Collections.unmodifiableMap wraps without copying, so later changes to the caller's
        // parts, idByPart or parentMap maps show through; only children lists and roots are
        // copied.
        this.parts = parts != null ? Collections.unmodifiableMap(parts) : Map.of();
        this.idByPart = idByPart != null ? Collections.unmodifiableMap(idByPart) : Map.of();
        this.parentMap = parentMap != null ? Collections.unmodifiableMap(parentMap) : Map.of();
        Map<String, List<String>> finalChildren = new LinkedHashMap<>();
        if (childrenMap != null) {
            for (Map.Entry<String, List<String>> entry : childrenMap.entrySet()) {
                List<String> children = entry.getValue();
                // Null child lists become empty; List.copyOf throws on null elements, so child ids
                // must be non-null.
                finalChildren.put(entry.getKey(), children != null ? List.copyOf(children) : List.of());
            }
        }
        this.childrenMap = Collections.unmodifiableMap(finalChildren);
        this.roots = roots != null ? List.copyOf(roots) : List.of();
    }

    public String getModelId() {
        return modelId;
    }

    public boolean hasPart(String id) {
        return id != null && parts.containsKey(id);
    }

    public class_630 getPart(String id) {
        if (id == null) {
            return null;
        }
        return parts.get(id);
    }

    public Set<String> getPartIds() {
        return parts.keySet();
    }

    public String getIdForPart(class_630 part) {
        if (part == null) {
            return null;
        }
        // Ids from construction win over feature registrations for the same part.
        String id = idByPart.get(part);
        if (id != null) {
            return id;
        }
        return featureIdByPart.get(part);
    }

    public void registerFeaturePart(class_630 part, String id) {
        // Only ids already in parts are accepted, and putIfAbsent keeps the first id registered
        // for a part.
        if (part == null || id == null || id.isBlank() || !parts.containsKey(id)) {
            return;
        }
        featureIdByPart.putIfAbsent(part, id);
    }

    public String getParent(String id) {
        if (id == null) {
            return null;
        }
        return parentMap.get(id);
    }

    public List<String> getChildren(String id) {
        if (id == null) {
            return List.of();
        }
        return childrenMap.getOrDefault(id, List.of());
    }

    public List<String> getRoots() {
        return roots;
    }

    /**
     * Returns top-level roots for display.
     * If the only root is the "root" wrapper and it has children, its children are returned instead.
     */
    public List<String> getDisplayRoots() {
        // Roots ["root"] with children ["body","head"] returns ["body","head"]; roots ["root"]
        // with no children returns ["root"] unchanged.
        if (roots.size() == 1 && ROOT_ID.equals(roots.get(0)) && !getChildren(ROOT_ID).isEmpty()) {
            return getChildren(ROOT_ID);
        }
        return roots;
    }

    public Set<String> collectSubtree(String id) {
        if (id == null || id.isBlank()) {
            return Set.of();
        }
        Set<String> out = new HashSet<>();
        collectSubtree(id, out);
        return out;
    }

    private void collectSubtree(String id, Set<String> out) {
        // out.add fails on a repeat, so a child listed twice, or listed under two parents, is
        // visited only once.
        if (id == null || out == null || !out.add(id)) {
            return;
        }
        for (String child : getChildren(id)) {
            collectSubtree(child, out);
        }
    }

    public Set<String> collectAncestors(String id) {
        if (id == null || id.isBlank()) {
            return Set.of();
        }
        Set<String> out = new HashSet<>();
        String current = id;
        // The result includes the id itself and stops when a parent repeats; head→body→root gives
        // {head, body, root}, and an unknown id gives just {id}.
        while (current != null && out.add(current)) {
            current = getParent(current);
        }
        return out;
    }

    public class_243 getBaseOrigin(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        class_630 part = getPart(id);
        if (part == null) {
            return null;
        }
        // The part's field_3657, field_3656 and field_3655 are taken as x, y and z and summed with
        // those of every registry ancestor; offsets (1,0,0) under (0,2,0) give (1,2,0).
        double x = part.field_3657;
        double y = part.field_3656;
        double z = part.field_3655;
        // Only registry parents are followed here, so pose parent overrides do not affect the base
        // origin.
        String parent = getParent(id);
        while (parent != null) {
            class_630 parentPart = getPart(parent);
            // An ancestor id without a stored part adds nothing, but the walk continues to that
            // ancestor's own parent.
            if (parentPart != null) {
                x += parentPart.field_3657;
                y += parentPart.field_3656;
                z += parentPart.field_3655;
            }
            parent = getParent(parent);
        }
        return new class_243(x, y, z);
    }

    static MobModelPartRegistry create(String modelId, Map<String, class_630> parts, Map<class_630, String> idByPart,
            Map<String, String> parentMap, Map<String, List<String>> childrenMap, List<String> roots) {
        // Package-level factory with the same null handling as the constructor.
        return new MobModelPartRegistry(modelId, parts, idByPart, parentMap, childrenMap, roots);
    }
}
