package com.ralrilio.api.tint;

/** Policy hook that lets other mods ask NPC Studio to suppress its shader effects for an NPC. */
public interface NpcShaderPolicyProvider {
    /** Returns true when implicit NPC Studio shader/effect policy should be suppressed for the rendered context. */
    default boolean shouldSuppressExternalShaderNpcEffects(NpcTintContext ctx) {
        // A provider that does not override this never asks for suppression.
        return false;
    }
}
