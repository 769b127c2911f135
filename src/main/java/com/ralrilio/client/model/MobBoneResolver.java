/*
 * Computes a bone's accumulated transform by walking from the bone up its parent chain, where any
 * step's parent may be replaced by a per-pose override. resolve starts from the bone's own local
 * transform and folds in each ancestor's local transform through combine, parent first.
 * getEffectiveParent picks each step's parent: it takes an override only if it names another
 * registry part and does not lead back to the bone, and otherwise uses the registry parent. The
 * class keeps no state; registry, bones and overrides all come from the caller.
 */
package com.ralrilio.client.model;

import com.ralrilio.data.Float3;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.TransformF;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class MobBoneResolver {
    private MobBoneResolver() {
    }

    public static Optional<TransformF> resolve(MobModelPartRegistry registry, Map<String, TransformF> bones, String boneId) {
        // With no overrides the chain follows registry.getParent only.
        return resolve(registry, bones, Map.of(), boneId);
    }

    public static Optional<TransformF> resolve(MobModelPartRegistry registry, PoseData pose, String boneId) {
        if (pose == null) {
            // A null pose still resolves a known bone, giving the DEFAULT transforms combined
            // along the registry chain.
            return resolve(registry, Map.of(), Map.of(), boneId);
        }
        return resolve(registry, pose.bones(), pose.parentOverrides(), boneId);
    }

    public static Optional<TransformF> resolve(MobModelPartRegistry registry, Map<String, TransformF> bones,
            Map<String, String> parentOverrides, String boneId) {
        // Null, blank or unknown ids give empty rather than a default transform, so callers can
        // tell a missing bone from an unposed one.
        if (registry == null || boneId == null || boneId.isBlank() || !registry.hasPart(boneId)) {
            return Optional.empty();
        }
        Map<String, TransformF> source = bones != null ? bones : Map.of();
        // A bone or ancestor absent from the map counts as TransformF.DEFAULT, so partial poses
        // still resolve.
        TransformF resolved = source.getOrDefault(boneId, TransformF.DEFAULT);
        Set<String> visited = new HashSet<>();
        String parentId = getEffectiveParent(registry, parentOverrides, boneId);
        // visited.add returns false when a parent repeats, which ends the walk if the effective
        // chain ever loops.
        while (parentId != null && visited.add(parentId)) {
            TransformF parentLocal = source.getOrDefault(parentId, TransformF.DEFAULT);
            resolved = combine(parentLocal, resolved);
            parentId = getEffectiveParent(registry, parentOverrides, parentId);
        }
        return Optional.of(resolved);
    }

    public static String getEffectiveParent(MobModelPartRegistry registry, PoseData pose, String boneId) {
        Map<String, String> parentOverrides = pose != null ? pose.parentOverrides() : Map.of();
        return getEffectiveParent(registry, parentOverrides, boneId);
    }

    public static String getEffectiveParent(MobModelPartRegistry registry, Map<String, String> parentOverrides,
            String boneId) {
        if (registry == null || boneId == null || boneId.isBlank() || !registry.hasPart(boneId)) {
            return null;
        }
        String override = parentOverrides != null ? parentOverrides.get(boneId) : null;
        // An override must be non-blank, exist in the registry and differ from the bone itself;
        // anything else falls through to the registry parent.
        if (override != null && !override.isBlank() && registry.hasPart(override) && !override.equals(boneId)) {
            // An override that would loop back to this bone is ignored rather than rejected, so
            // the registry parent is used instead.
            if (!wouldCreateCycle(registry, parentOverrides, boneId, override)) {
                return override;
            }
        }
        return registry.getParent(boneId);
    }

    // Walks up from the proposed parent; reaching the child or revisiting a bone means a cycle.
    private static boolean wouldCreateCycle(MobModelPartRegistry registry, Map<String, String> parentOverrides,
            String childId, String parentId) {
        Set<String> visited = new HashSet<>();
        String current = parentId;
        // Reaching a null parent or an id outside the registry means the chain ended without
        // returning to the child.
        while (current != null && registry.hasPart(current)) {
            if (childId.equals(current)) {
                return true;
            }
            if (!visited.add(current)) {
                return true;
            }
            // Uses the raw parent rather than getEffectiveParent, which would call
            // wouldCreateCycle again at each step.
            current = getRawEffectiveParent(registry, parentOverrides, current);
        }
        return false;
    }

    /**
     * Applies the same override tests as getEffectiveParent but without its cycle check or its
     * guards on the bone id.
     */
    private static String getRawEffectiveParent(MobModelPartRegistry registry, Map<String, String> parentOverrides,
            String boneId) {
        String override = parentOverrides != null ? parentOverrides.get(boneId) : null;
        if (override != null && !override.isBlank() && registry.hasPart(override) && !override.equals(boneId)) {
            return override;
        }
        return registry.getParent(boneId);
    }

    /**
     * Position and rotation add and scale multiplies per axis; parent pos (0,3,0) scale (0.5,1,1)
     * with child pos (1,0,0) scale (2,2,2) gives pos (1,3,0) scale (1,2,2).
     */
    private static TransformF combine(TransformF parent, TransformF child) {
        Float3 pos = new Float3(parent.pos().x() + child.pos().x(),
                parent.pos().y() + child.pos().y(),
                parent.pos().z() + child.pos().z());
        Float3 rot = new Float3(parent.rot().x() + child.rot().x(),
                parent.rot().y() + child.rot().y(),
                parent.rot().z() + child.rot().z());
        Float3 scale = new Float3(parent.scale().x() * child.scale().x(),
                parent.scale().y() * child.scale().y(),
                parent.scale().z() * child.scale().z());
        return new TransformF(pos, rot, scale);
    }
}
