/*
 * Describes how an NPC is displayed: a type string, an entity id, a player skin model, a variant
 * string, and sub-records for block, structure and particle data, with conversion to and from NBT.
 * The compact constructor replaces null or blank fields with defaults and normalizes the variant.
 * Every other constructor and with-method goes through it, so every instance carries non-null
 * values. fromNbt reads each key with a fallback and hands the sub-compounds to each sub-record's
 * own reader. toNbt writes the core strings and only those sub-compounds that the type names or
 * that differ from their defaults. PlayerModel maps stored ids and aliases to a skin model.
 */
package com.ralrilio.data;

import java.util.Locale;

import net.minecraft.class_2487;
import net.minecraft.class_7225;

public record ModelData(
    String type,
    String entityId,
    PlayerModel playerModel,
    String entityVariant,
    BlockNpcData blockData,
    StructureNpcData structureData,
    ParticleNpcData particleData
) {
    public static final String DEFAULT_TYPE = "player";
    public static final String ENTITY_TYPE = "entity";
    public static final String CUSTOM_TYPE = "custom";
    public static final String BLOCK_TYPE = "block";
    public static final String STRUCTURE_TYPE = "structure";
    public static final String ITEM_TYPE = "item";
    public static final String PARTICLE_TYPE = "particle";
    public static final String IMAGE_TYPE = "image";
    public static final String DEFAULT_ENTITY_ID = "minecraft:player";
    public static final String RIGGED_PLAYER_ENTITY_ID = "ralrilio:rigged_player";
    public static final String DEFAULT_ENTITY_VARIANT = "";
    public static final String BLOCK_DATA_KEY = "block_data";
    public static final String STRUCTURE_DATA_KEY = "structure_data";
    /**
     * Trimmed variants longer than this are cut to their first 1024 characters by
     * normalizeEntityVariant.
     */
    public static final int MAX_ENTITY_VARIANT_LENGTH = 1024;
    public static final PlayerModel DEFAULT_PLAYER_MODEL = PlayerModel.STEVE;
    /**
     * Built through the compact constructor, so its variant is "" and its block, structure and
     * particle data are their DEFAULT values.
     */
    public static final ModelData DEFAULT =
        new ModelData(DEFAULT_TYPE, DEFAULT_ENTITY_ID, DEFAULT_PLAYER_MODEL);

    /**
     * Blank strings count as missing, so a type of "  " becomes "player". The type is not
     * lowercased or checked against the constants, so "Block" stays "Block". Later comparisons use
     * equalsIgnoreCase for that reason.
     */
    public ModelData {
        type = type == null || type.isBlank() ? DEFAULT_TYPE : type;
        entityId = entityId == null || entityId.isBlank() ? DEFAULT_ENTITY_ID : entityId;
        playerModel = playerModel == null ? DEFAULT_PLAYER_MODEL : playerModel;
        entityVariant = normalizeEntityVariant(entityVariant);
        blockData = blockData == null ? BlockNpcData.DEFAULT : blockData;
        structureData = structureData == null ? StructureNpcData.DEFAULT : structureData;
        particleData = particleData == null ? ParticleNpcData.DEFAULT : particleData;
    }

    /**
     * The shorter constructors fill the sub-records they omit with DEFAULT values. Passing null
     * for a sub-record has the same effect, because the compact constructor maps null to the same
     * defaults.
     */
    public ModelData(String type, String entityId, PlayerModel playerModel, String entityVariant, BlockNpcData blockData) {
        this(type, entityId, playerModel, entityVariant, blockData, StructureNpcData.DEFAULT, ParticleNpcData.DEFAULT);
    }

    public ModelData(String type, String entityId, PlayerModel playerModel, String entityVariant, BlockNpcData blockData, StructureNpcData structureData) {
        this(type, entityId, playerModel, entityVariant, blockData, structureData, ParticleNpcData.DEFAULT);
    }

    public ModelData(String type, String entityId, PlayerModel playerModel, String entityVariant) {
        this(type, entityId, playerModel, entityVariant, BlockNpcData.DEFAULT, StructureNpcData.DEFAULT, ParticleNpcData.DEFAULT);
    }

    public ModelData(String type, String entityId, PlayerModel playerModel) {
        this(type, entityId, playerModel, DEFAULT_ENTITY_VARIANT, BlockNpcData.DEFAULT, StructureNpcData.DEFAULT, ParticleNpcData.DEFAULT);
    }

    public static ModelData fromNbt(class_2487 compound) {
        return fromNbt(compound, null);
    }

    /**
     * A null compound returns the shared DEFAULT. Each missing key falls back to DEFAULT's value.
     * The player model id goes through PlayerModel.fromId, so aliases such as "slim" resolve. The
     * particle sub-compound is read under the literal "particle_data" and, unlike block and
     * structure data, without registries.
     */
    public static ModelData fromNbt(class_2487 compound, class_7225.class_7874 registries) {
        if (compound == null) {
            return DEFAULT;
        }

        String type = RalriLioNbtHelper.getString(compound, "type", DEFAULT.type());
        String entityId = RalriLioNbtHelper.getString(compound, "entity_id", DEFAULT.entityId());
        String modelValue = RalriLioNbtHelper.getString(compound, "player_model", DEFAULT.playerModel().id);
        String entityVariant = RalriLioNbtHelper.getString(compound, "entity_variant", DEFAULT_ENTITY_VARIANT);
        PlayerModel playerModel = PlayerModel.fromId(modelValue);
        BlockNpcData blockData = BlockNpcData.fromNbt(RalriLioNbtHelper.getCompound(compound, BLOCK_DATA_KEY), registries);
        StructureNpcData structureData = StructureNpcData.fromNbt(RalriLioNbtHelper.getCompound(compound, STRUCTURE_DATA_KEY), registries);
        ParticleNpcData particleData = ParticleNpcData.fromNbt(RalriLioNbtHelper.getCompound(compound, "particle_data"));
        // The constructor normalizes the variant again, so a stored "  cat  " comes back as "cat".
        return new ModelData(type, entityId, playerModel, entityVariant, blockData, structureData, particleData);
    }

    public class_2487 toNbt() {
        return toNbt(null);
    }

    /**
     * type, entity_id and player_model are always written. The variant is written only when
     * non-blank, so a default instance is saved without entity_variant, and fromNbt's "" fallback
     * restores it on read.
     */
    public class_2487 toNbt(class_7225.class_7874 registries) {
        class_2487 compound = new class_2487();
        compound.method_10582("type", type);
        compound.method_10582("entity_id", entityId);
        compound.method_10582("player_model", playerModel == null ? DEFAULT_PLAYER_MODEL.id : playerModel.id);
        if (entityVariant != null && !entityVariant.isBlank()) {
            compound.method_10582("entity_variant", entityVariant);
        }
        // A sub-compound is written when the type names it (ignoring case) or when it differs from
        // its DEFAULT. For example, type "block" with default block data still writes block_data,
        // while type "player" with default block data omits it. The null checks always pass for
        // instances built through the constructor.
        if (BLOCK_TYPE.equalsIgnoreCase(type) || (blockData != null && !BlockNpcData.DEFAULT.equals(blockData))) {
            compound.method_10566(BLOCK_DATA_KEY, blockData.toNbt(registries));
        }
        if (STRUCTURE_TYPE.equalsIgnoreCase(type) || (structureData != null && !StructureNpcData.DEFAULT.equals(structureData))) {
            compound.method_10566(STRUCTURE_DATA_KEY, structureData.toNbt(registries));
        }
        if (PARTICLE_TYPE.equalsIgnoreCase(type) || (particleData != null && !ParticleNpcData.DEFAULT.equals(particleData))) {
            compound.method_10566("particle_data", particleData.toNbt());
        }
        return compound;
    }

    /**
     * Each with-method builds a new instance through the compact constructor, so nulls and blank
     * strings are replaced exactly as on construction; for example, withEntityId(null) yields
     * "minecraft:player".
     */
    public ModelData withPlayerModel(PlayerModel model) {
        return new ModelData(type, entityId, model == null ? DEFAULT_PLAYER_MODEL : model, entityVariant, blockData, structureData, particleData);
    }

    public ModelData withEntityId(String entityId) {
        return new ModelData(type, entityId, playerModel, entityVariant, blockData, structureData, particleData);
    }

    public ModelData withEntityVariant(String variant) {
        return new ModelData(type, entityId, playerModel, variant, blockData, structureData, particleData);
    }

    public ModelData withBlockData(BlockNpcData data) {
        return new ModelData(type, entityId, playerModel, entityVariant, data, structureData, particleData);
    }

    public ModelData withStructureData(StructureNpcData data) {
        return new ModelData(type, entityId, playerModel, entityVariant, blockData, data, particleData);
    }

    public ModelData withParticleData(ParticleNpcData data) {
        return new ModelData(type, entityId, playerModel, entityVariant, blockData, structureData, data);
    }

    public boolean isPlayerNpc() {
        return isPlayerType(type);
    }

    /**
     * Both conditions are needed: type "entity" with the rigged id returns false.
     */
    public boolean isRiggedPlayer() {
        return isPlayerNpc() && isRiggedPlayerEntityId(entityId);
    }

    /**
     * Null or blank count as the player type, matching the constructor's default of "player". Case
     * is ignored, so "PLAYER" counts.
     */
    public static boolean isPlayerType(String type) {
        return type == null || type.isBlank() || DEFAULT_TYPE.equalsIgnoreCase(type) || DEFAULT_TYPE.equalsIgnoreCase(type);
    }

    /**
     * Null or blank count as standard, because the constructor would turn them into
     * DEFAULT_ENTITY_ID.
     */
    public static boolean isStandardPlayerEntityId(String entityId) {
        return entityId == null || entityId.isBlank() || DEFAULT_ENTITY_ID.equalsIgnoreCase(entityId);
    }

    public static boolean isRiggedPlayerEntityId(String entityId) {
        return RIGGED_PLAYER_ENTITY_ID.equalsIgnoreCase(entityId);
    }

    /**
     * True for the standard or the rigged id; for example, "minecraft:zombie" gives false.
     */
    public static boolean isSupportedPlayerEntityId(String entityId) {
        return isStandardPlayerEntityId(entityId) || isRiggedPlayerEntityId(entityId);
    }

    /**
     * Any id other than the rigged one collapses to DEFAULT_ENTITY_ID, unsupported ids included.
     * The rigged id is returned in the constant's exact case, e.g. "RALRILIO:Rigged_Player" gives
     * RIGGED_PLAYER_ENTITY_ID.
     */
    public static String normalizePlayerEntityId(String entityId) {
        if (isRiggedPlayerEntityId(entityId)) {
            return RIGGED_PLAYER_ENTITY_ID;
        }
        return DEFAULT_ENTITY_ID;
    }

    /**
     * Null and whitespace-only input map to "". Trimming happens before the length check, so
     * surrounding spaces never count toward the limit. A 1030-character trimmed value keeps its
     * first 1024 characters.
     */
    public static String normalizeEntityVariant(String variant) {
        if (variant == null) {
            return DEFAULT_ENTITY_VARIANT;
        }

        String normalized = variant.trim();
        if (normalized.isEmpty()) {
            return DEFAULT_ENTITY_VARIANT;
        }

        if (normalized.length() > MAX_ENTITY_VARIANT_LENGTH) {
            normalized = normalized.substring(0, MAX_ENTITY_VARIANT_LENGTH);
        }
        return normalized;
    }

    public static String imageDimensionsVariant(int width, int height) {
        return ImageNpcDimensions.variant(width, height);
    }

    public static float imageAspectRatio(String variant) {
        return ImageNpcDimensions.aspectRatio(variant);
    }

    /**
     * Each constant pairs the id stored under player_model with a slim flag read through isSlim.
     * ModelData reads the private id field directly, which the enclosing record is allowed to do.
     */
    public enum PlayerModel {
        STEVE("steve", false),
        ALEX("alex", true);

        private final String id;
        private final boolean slim;

        PlayerModel(String id, boolean slim) {
            this.id = id;
            this.slim = slim;
        }

        public String id() {
            return id;
        }

        public boolean isSlim() {
            return slim;
        }

        /**
         * Trims and lowercases with Locale.ROOT, so matching does not depend on the default
         * locale. Exact ids are tried first, then the aliases: "slim" gives ALEX, and "wide",
         * "classic" or "default" give STEVE. Anything else, including null or blank, gives STEVE.
         * For example, " Alex " gives ALEX and "tall" gives STEVE.
         */
        public static PlayerModel fromId(String value) {
            if (value == null || value.isBlank()) {
                return DEFAULT_PLAYER_MODEL;
            }

            String normalized = value.trim().toLowerCase(Locale.ROOT);
            for (PlayerModel model : values()) {
                if (model.id.equals(normalized)) {
                    return model;
                }
            }

            if ("slim".equals(normalized)) {
                return ALEX;
            }
            if ("wide".equals(normalized) || "classic".equals(normalized) || "default".equals(normalized)) {
                return STEVE;
            }
            return DEFAULT_PLAYER_MODEL;
        }
    }
}
