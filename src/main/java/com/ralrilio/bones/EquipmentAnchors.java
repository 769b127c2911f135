/*
 * Bone id for each equipment slot anchor; each may be null or unknown.
 */
package com.ralrilio.bones;

public record EquipmentAnchors(String mainhandAnchorBoneId, String offhandAnchorBoneId, String headAnchorBoneId,
                               String chestAnchorBoneId, String legsAnchorBoneId, String feetAnchorBoneId) {
}
