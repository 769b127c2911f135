/*
 * Declares paired getters and setters for two UUID-keyed maps: string-to-string equipment
 * overrides and sets of hidden body part names.
 */
package com.ralrilio.compat;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface FlashbackEditorStateRalriLioAccessor {
    Map<UUID, Map<String, String>> ralrilio$getEquipmentOverrides();

    void ralrilio$setEquipmentOverrides(Map<UUID, Map<String, String>> value);

    Map<UUID, Set<String>> ralrilio$getHiddenBodyParts();

    void ralrilio$setHiddenBodyParts(Map<UUID, Set<String>> value);
}
