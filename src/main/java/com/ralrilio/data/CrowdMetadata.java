/*
 * Attaches a spawned entity to a crowd by recording the crowd id, its own member id, the crowd
 * revision it last matched, and where it came from, and converts this to and from a keyed
 * compound. The constructor trims the text fields and turns null into empty text. That lets toNbt
 * leave out empty strings and a negative spawn index, and lets fromNbt fall back to the same
 * defaults.
 */
package com.ralrilio.data;

import java.util.UUID;

import net.minecraft.class_2487;

public record CrowdMetadata(
    UUID crowdId,
    UUID memberId,
    long crowdRevision,
    String sourcePresetId,
    String variantName,
    long spawnIndex,
    String templateId
) {
    /**
     * Means "no crowd": both ids null, revision 0, empty text and spawn index -1. toNbt writes it
     * as a compound holding only crowd_revision 0.
     */
    public static final CrowdMetadata NONE = new CrowdMetadata(null, null, 0L, "", "", -1L, "");

    public CrowdMetadata {
        sourcePresetId = sourcePresetId != null ? sourcePresetId.trim() : "";
        variantName = variantName != null ? variantName.trim() : "";
        templateId = templateId != null ? templateId.trim() : "";
    }

    public boolean hasCrowd() {
        return this.crowdId != null;
    }

    /**
     * A negative revision is clamped to 0, so withRevision(-5) gives revision 0. Every other field
     * is kept.
     */
    public CrowdMetadata withRevision(long revision) {
        return new CrowdMetadata(this.crowdId, this.memberId, Math.max(0L, revision), this.sourcePresetId, this.variantName, this.spawnIndex, this.templateId);
    }

    public class_2487 toNbt() {
        class_2487 compound = new class_2487();
        if (this.crowdId != null) {
            compound.method_10582("crowd_id", this.crowdId.toString());
        }
        if (this.memberId != null) {
            compound.method_10582("member_id", this.memberId.toString());
        }
        compound.method_10544("crowd_revision", Math.max(0L, this.crowdRevision));
        if (!this.sourcePresetId.isEmpty()) {
            compound.method_10582("source_preset_id", this.sourcePresetId);
        }
        if (!this.variantName.isEmpty()) {
            compound.method_10582("variant_name", this.variantName);
        }
        // A spawn index below 0 means "none" and is not written, and fromNbt reads the missing key
        // back as -1.
        if (this.spawnIndex >= 0L) {
            compound.method_10544("spawn_index", this.spawnIndex);
        }
        if (!this.templateId.isEmpty()) {
            compound.method_10582("template_id", this.templateId);
        }
        return compound;
    }

    public static CrowdMetadata fromNbt(class_2487 compound) {
        if (compound == null || compound.method_33133()) {
            return NONE;
        }

        UUID crowdId = parseUuid(compound.method_68564("crowd_id", ""));
        UUID memberId = parseUuid(compound.method_68564("member_id", ""));
        // A member id alone is enough to keep the entry. Only when parseUuid rejects both ids is
        // the rest of the compound ignored.
        if (crowdId == null && memberId == null) {
            return NONE;
        }

        return new CrowdMetadata(
            crowdId,
            memberId,
            Math.max(0L, compound.method_68080("crowd_revision", 0L)),
            compound.method_68564("source_preset_id", ""),
            compound.method_68564("variant_name", ""),
            compound.method_68080("spawn_index", -1L),
            compound.method_68564("template_id", "")
        );
    }

    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
