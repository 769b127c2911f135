/*
 * Computes a bone's accumulated transform for a pose by walking from the bone up its parent chain,
 * where the pose may re-parent bones through parent overrides. resolve combines each ancestor's
 * local transform with the result so far. getEffectiveParent decides which parent to follow,
 * accepting an override only when it names another known bone and does not close a loop.
 */
package com.ralrilio.bones;

import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.PoseParts;
import com.ralrilio.data.TransformF;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public final class BoneResolver {
    private BoneResolver() {
    }

    public static Optional<TransformF> resolve(BoneRegistry registry, RalriLioData data, String boneId) {
        if (registry == null || data == null || boneId == null || !registry.hasBone(boneId)) {
            return Optional.empty();
        }
        // Example: a parent with pos (0,2,0) and scale 2 and a child with pos (1,0,0) and scale
        // 0.5 give pos (1,2,0) and scale 1. combine adds positions and rotations and multiplies
        // scales per axis, without rotating the child's offset.
        TransformF resolved = getLocalTransform(data, boneId);
        Set<String> visited = new HashSet<>();
        String parentId = getEffectiveParent(registry, data.pose(), boneId);
        while (parentId != null) {
            // Stops at a repeated ancestor so the walk always ends.
            if (!visited.add(parentId)) {
                break;
            }
            TransformF parentLocal = getLocalTransform(data, parentId);
            resolved = combine(parentLocal, resolved);
            parentId = getEffectiveParent(registry, data.pose(), parentId);
        }
        return Optional.of(resolved);
    }

    public static String getEffectiveParent(BoneRegistry registry, PoseData pose, String boneId) {
        if (registry == null || boneId == null || !registry.hasBone(boneId)) {
            return null;
        }
        String override = pose != null && pose.parentOverrides() != null ? pose.parentOverrides().get(boneId) : null;
        if (override != null && !override.isBlank() && registry.hasBone(override) && !override.equals(boneId)
                && !wouldCreateCycle(registry, pose, boneId, override)) {
            return override;
        }
        // A rejected or absent override falls back to the registry parent, which is null for
        // roots.
        return registry.getParent(boneId);
    }

    private static TransformF getLocalTransform(RalriLioData data, String boneId) {
        PoseData pose = data.pose();
        PoseParts parts = pose.parts();
        // The six basic body bones read fixed PoseParts fields; any other bone reads the pose's
        // bone map and uses TransformF.DEFAULT when it is absent.
        return switch (boneId) {
            case "head" -> parts.head();
            case "body" -> parts.body();
            case "arm_l" -> parts.armL();
            case "arm_r" -> parts.armR();
            case "leg_l" -> parts.legL();
            case "leg_r" -> parts.legR();
            default -> pose.bones().getOrDefault(boneId, TransformF.DEFAULT);
        };
    }

    /**
     * Follows raw effective parents upward from the proposed parent. Returns true when it reaches
     * the child or revisits a bone, and false when the chain ends or leaves the registry.
     */
    private static boolean wouldCreateCycle(BoneRegistry registry, PoseData pose, String childId, String parentId) {
        Set<String> visited = new HashSet<>();
        String current = parentId;
        while (current != null) {
            if (!registry.hasBone(current)) {
                return false;
            }
            if (childId.equals(current)) {
                return true;
            }
            if (!visited.add(current)) {
                return true;
            }
            current = getRawEffectiveParent(registry, pose, current);
        }
        return false;
    }

    /**
     * Applies overrides without the cycle check, so the cycle test above does not recurse back
     * into getEffectiveParent.
     */
    private static String getRawEffectiveParent(BoneRegistry registry, PoseData pose, String boneId) {
        String override = pose != null && pose.parentOverrides() != null ? pose.parentOverrides().get(boneId) : null;
        if (override != null && !override.isBlank() && registry.hasBone(override) && !override.equals(boneId)) {
            return override;
        }
        return registry.getParent(boneId);
    }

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
