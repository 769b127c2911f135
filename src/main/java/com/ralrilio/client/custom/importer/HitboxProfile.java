package com.ralrilio.client.custom.importer;

/**
 * One pose's hitbox in blocks, as an EntityDimensions holds it: width across x and z, height up
 * y, and whether the size stays fixed when the entity is scaled. Stored as is in
 * model.manifest.json (ImportedModelManifest.HitboxData).
 */
public record HitboxProfile(float width, float height, boolean fixed) {
}
