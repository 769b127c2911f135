/*
 * Adds two UUID-keyed maps to an optional editor state class and exposes them through
 * FlashbackEditorStateRalriLioAccessor. Getters return the stored map itself, so callers edit it
 * in place, and both getters and setters keep the fields from ever being handed out as null.
 */
package com.ralrilio.mixin.compat;

import com.ralrilio.compat.FlashbackEditorStateRalriLioAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com/moulberry/flashback/state/EditorState", remap = false)
public abstract class FlashbackEditorStateRalriLioMixin implements FlashbackEditorStateRalriLioAccessor {
    /**
     * Both fields start as empty maps; the getters still recreate them if they are found null.
     */
    public Map<UUID, Map<String, String>> ralrilioEquipmentOverrides = new HashMap<>();
    public Map<UUID, Set<String>> ralrilioHiddenBodyParts = new HashMap<>();

    @Override
    public Map<UUID, Map<String, String>> ralrilio$getEquipmentOverrides() {
        if (this.ralrilioEquipmentOverrides == null) {
            this.ralrilioEquipmentOverrides = new HashMap<>();
        }
        return this.ralrilioEquipmentOverrides;
    }

    @Override
    public void ralrilio$setEquipmentOverrides(Map<UUID, Map<String, String>> overrides) {
        this.ralrilioEquipmentOverrides = overrides != null ? overrides : new HashMap<>();
    }

    @Override
    public Map<UUID, Set<String>> ralrilio$getHiddenBodyParts() {
        if (this.ralrilioHiddenBodyParts == null) {
            this.ralrilioHiddenBodyParts = new HashMap<>();
        }
        return this.ralrilioHiddenBodyParts;
    }

    @Override
    public void ralrilio$setHiddenBodyParts(Map<UUID, Set<String>> hiddenParts) {
        this.ralrilioHiddenBodyParts = hiddenParts != null ? hiddenParts : new HashMap<>();
    }
}
