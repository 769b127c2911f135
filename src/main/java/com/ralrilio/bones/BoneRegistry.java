/*
 * Builds an immutable bone hierarchy for one model from a list of bone definitions, logging and
 * dropping invalid entries instead of failing. build keeps the first definition per id in input
 * order, then resolves each parent: unknown parents make the bone a root, and bones whose parent
 * chain loops back to them are discarded. A second pass makes roots of bones whose parent was
 * discarded. Child lists and the root list are then derived in definition order. The resulting
 * maps and lists are wrapped read-only, and the getters only read them.
 */
package com.ralrilio.bones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

public final class BoneRegistry {
    private final String modelId;
    private final Map<String, BoneDefinition> bones;
    /**
     * Maps every kept bone id to its parent id, with null for roots.
     */
    private final Map<String, String> parentMap;
    /**
     * Child ids per bone, in definition order; every kept bone has an entry, which may be empty.
     */
    private final Map<String, List<String>> childrenMap;
    private final List<String> roots;
    private final EquipmentAnchors anchors;

    private BoneRegistry(String modelId, Map<String, BoneDefinition> bones, Map<String, String> parentMap,
                         Map<String, List<String>> childrenMap, List<String> roots, EquipmentAnchors anchors) {
        this.modelId = modelId;
        this.bones = bones;
        this.parentMap = parentMap;
        this.childrenMap = childrenMap;
        this.roots = roots;
        this.anchors = anchors;
    }

    /**
     * Returns null only when the model id is null or blank. Every other problem is logged and
     * repaired, so the result may hold fewer bones than given, or none for a null or empty list.
     */
    public static BoneRegistry build(String modelId, List<BoneDefinition> definitions, EquipmentAnchors anchors, Logger logger) {
        if (modelId == null || modelId.isBlank()) {
            logger.error("Bone registry missing model id.");
            return null;
        }

        // LinkedHashMap keeps definition order, which later fixes the order of roots and child
        // lists; on a duplicate id the first definition wins.
        Map<String, BoneDefinition> boneMap = new LinkedHashMap<>();
        if (definitions != null) {
            for (BoneDefinition def : definitions) {
                if (def == null || def.boneId().isBlank()) {
                    logger.error("Bone registry {} has a bone with missing id.", modelId);
                    continue;
                }
                if (boneMap.containsKey(def.boneId())) {
                    logger.error("Bone registry {} has duplicate bone id {}.", modelId, def.boneId());
                    continue;
                }
                boneMap.put(def.boneId(), def);
            }
        }

        Map<String, String> parentMap = new HashMap<>();
        Set<String> removed = new HashSet<>();
        for (BoneDefinition def : boneMap.values()) {
            String parentId = normalizeParentId(def.parentId());
            if (parentId == null) {
                parentMap.put(def.boneId(), null);
                continue;
            }
            if (!boneMap.containsKey(parentId)) {
                logger.warn("Bone registry {} missing parent {} for bone {}. Treating as root.", modelId, parentId, def.boneId());
                parentMap.put(def.boneId(), null);
                continue;
            }
            // Example: a has parent b and b has parent a. Checking a walks to b, then to b's
            // declared parent a, so a is dropped. Checking b walks to a, then to a's declared
            // parent b, so b is dropped too.
            if (wouldCreateCycle(def.boneId(), parentId, parentMap, boneMap)) {
                logger.error("Bone registry {} has cycle involving bone {} -> {}. Ignoring bone.", modelId, def.boneId(), parentId);
                removed.add(def.boneId());
                continue;
            }
            parentMap.put(def.boneId(), parentId);
        }

        // Removal waits until after the loop so the cycle check above can still follow dropped
        // bones through their declared parents.
        for (String removedId : removed) {
            boneMap.remove(removedId);
            parentMap.remove(removedId);
        }
        // Bones whose parent was dropped for a cycle still point at it, so they become roots here.
        // Iterating a copy keeps these puts away from the map being walked.
        for (Map.Entry<String, String> entry : new HashMap<>(parentMap).entrySet()) {
            String parentId = entry.getValue();
            if (parentId != null && !boneMap.containsKey(parentId)) {
                logger.warn("Bone registry {} missing parent {} for bone {} after validation. Treating as root.", modelId, parentId, entry.getKey());
                parentMap.put(entry.getKey(), null);
            }
        }

        Map<String, List<String>> childrenMap = new LinkedHashMap<>();
        for (String boneId : boneMap.keySet()) {
            childrenMap.put(boneId, new ArrayList<>());
        }
        List<String> roots = new ArrayList<>();
        for (String boneId : boneMap.keySet()) {
            String parentId = parentMap.get(boneId);
            if (parentId == null) {
                roots.add(boneId);
            } else {
                // The parent always has a list here, because the pass above left only parents that
                // are still in boneMap.
                childrenMap.get(parentId).add(boneId);
            }
        }

        // Missing anchors default to all null. Unknown anchor bone ids only produce a warning and
        // are kept as given.
        EquipmentAnchors resolvedAnchors = anchors != null ? anchors : new EquipmentAnchors(null, null, null, null, null, null);
        warnMissingAnchor(modelId, boneMap, resolvedAnchors.mainhandAnchorBoneId(), "mainhand", logger);
        warnMissingAnchor(modelId, boneMap, resolvedAnchors.offhandAnchorBoneId(), "offhand", logger);
        warnMissingAnchor(modelId, boneMap, resolvedAnchors.headAnchorBoneId(), "head", logger);
        warnMissingAnchor(modelId, boneMap, resolvedAnchors.chestAnchorBoneId(), "chest", logger);
        warnMissingAnchor(modelId, boneMap, resolvedAnchors.legsAnchorBoneId(), "legs", logger);
        warnMissingAnchor(modelId, boneMap, resolvedAnchors.feetAnchorBoneId(), "feet", logger);

        Map<String, BoneDefinition> finalBones = Collections.unmodifiableMap(boneMap);
        Map<String, String> finalParents = Collections.unmodifiableMap(parentMap);
        Map<String, List<String>> finalChildren = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : childrenMap.entrySet()) {
            finalChildren.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
        }

        return new BoneRegistry(modelId, finalBones, finalParents, Collections.unmodifiableMap(finalChildren),
                Collections.unmodifiableList(roots), resolvedAnchors);
    }

    public String getModelId() {
        return modelId;
    }

    public int getBoneCount() {
        return bones.size();
    }

    public boolean hasBone(String boneId) {
        return bones.containsKey(boneId);
    }

    public Optional<BoneDefinition> getBone(String boneId) {
        return Optional.ofNullable(bones.get(boneId));
    }

    /**
     * Null both for a root and for an id not in the registry; hasBone tells the two apart.
     */
    public String getParent(String boneId) {
        return parentMap.get(boneId);
    }

    /**
     * Unknown ids get an empty list rather than null.
     */
    public List<String> getChildren(String boneId) {
        return childrenMap.getOrDefault(boneId, List.of());
    }

    public List<String> getRoots() {
        return roots;
    }

    public EquipmentAnchors getEquipmentAnchors() {
        return anchors;
    }

    private static String normalizeParentId(String parentId) {
        if (parentId == null || parentId.isBlank()) {
            return null;
        }
        return parentId;
    }

    /**
     * Walks upward from the proposed parent through parents already accepted. Where none is
     * recorded, it falls back to the bone's declared parent, and a declared parent outside the set
     * ends the walk. Returns true when the walk reaches boneId or revisits a bone.
     */
    private static boolean wouldCreateCycle(String boneId, String parentId, Map<String, String> parentMap,
                                            Map<String, BoneDefinition> definitions) {
        Set<String> visited = new HashSet<>();
        String current = parentId;
        while (current != null) {
            if (!visited.add(current)) {
                return true;
            }
            if (current.equals(boneId)) {
                return true;
            }
            String next = parentMap.get(current);
            if (next == null) {
                BoneDefinition def = definitions.get(current);
                if (def != null) {
                    next = normalizeParentId(def.parentId());
                    if (next != null && !definitions.containsKey(next)) {
                        next = null;
                    }
                }
            }
            current = next;
        }
        return false;
    }

    /**
     * Null or blank anchor ids count as unset and are not checked.
     */
    private static void warnMissingAnchor(String modelId, Map<String, BoneDefinition> boneMap, String anchorId, String slot, Logger logger) {
        if (anchorId != null && !anchorId.isBlank() && !boneMap.containsKey(anchorId)) {
            logger.warn("Bone registry {} missing {} anchor bone id {}.", modelId, slot, anchorId);
        }
    }
}
