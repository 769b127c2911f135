package com.ralrilio.bones;

import java.util.List;

/**
 * One bone of a bone registry, as read from its JSON resource. A missing id becomes blank so that
 * BoneRegistry.build can report it; missing aliases become an empty list.
 */
public record BoneDefinition(String boneId, String displayName, String parentId, boolean editable, List<String> aliases) {
    public BoneDefinition {
        boneId = boneId == null ? "" : boneId;
        aliases = aliases == null ? List.of() : aliases;
    }
}
