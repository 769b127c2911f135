/*
 * Lets NPC player models show the overlay meshes of the 3D Skin Layers mod when that mod is
 * loaded, and reaches the mod's API only through reflection. isAvailable looks up the reflective
 * handles once. apply then builds, or takes from a cache, a set of six meshes for a skin texture
 * and injects each into the matching overlay part of the model, following the mod's per-part
 * config switches. The returned Applied handle clears those parts again when closed. A per-frame
 * counter, reset after entities render, limits how many models get meshes in one frame.
 */
package com.ralrilio.client;

import com.ralrilio.RalriLioMod;
import com.ralrilio.data.ModelData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_591;
import net.minecraft.class_630;

final class SkinLayers3dCompat {
    private static final String MOD_ID = "skinlayers3d";

    /**
     * Set on the first isAvailable call whatever the outcome, so the lookup and the listener
     * registration happen at most once; available then holds the cached answer.
     */
    private static boolean initialized;
    private static boolean available;
    /**
     * Reflective handles filled by isAvailable; apply and its helpers reach them only after
     * isAvailable has returned true.
     */
    private static Method create3dMeshMethod;
    private static Method setInjectedMeshMethod;
    private static Object meshHelper;
    private static Class<?> modelPartInjectorClass;
    private static Class<?> offsetProviderClass;
    /**
     * Offset objects read from the mod's OffsetProvider static fields, one per body part plus
     * slim-arm variants, passed along with each mesh.
     */
    private static Object headOffset;
    private static Object bodyOffset;
    private static Object leftArmOffset;
    private static Object rightArmOffset;
    private static Object leftArmSlimOffset;
    private static Object rightArmSlimOffset;
    private static Object leftLegOffset;
    private static Object rightLegOffset;
    /**
     * The mod's config object, read field by field in configEnabled; when it is null every part
     * counts as enabled.
     */
    private static Object config;

    /**
     * Keyed by texture, slim flag and texture version. Failed builds are stored as
     * MeshSet.INVALID, so the same skin version is not rebuilt on every frame.
     */
    private static final Map<Key, MeshSet> CACHE = new HashMap<>();
    /**
     * Counts models given meshes since the last AFTER_ENTITIES event. Only a successful apply
     * increments it, so once it reaches 32 in a frame, later calls return NONE until the reset.
     */
    private static int perFrameCount;
    private static final int MAX_SKINLAYERS_PER_FRAME = 32;

    private SkinLayers3dCompat() {
    }

    static Applied none() {
        return Applied.NONE;
    }

    /**
     * Returns NONE without touching the model when the mod is unavailable, an argument is null,
     * the frame cap is reached or no valid meshes exist. A null modelType counts as the wide
     * model. A part gets a mesh only when its config switch is on. If any injection throws, all
     * six parts are cleared so no model is left half-injected.
     */
    static Applied apply(class_310 client, class_591 model, class_2960 skinTexture, ModelData.PlayerModel modelType) {
        if (client == null || model == null || skinTexture == null || !isAvailable()) {
            return Applied.NONE;
        }
        if (perFrameCount >= MAX_SKINLAYERS_PER_FRAME) {
            return Applied.NONE;
        }

        boolean slim = modelType != null && modelType.isSlim();
        // The version is part of the cache key, so when a texture's version changes the skin gets
        // a new key and its meshes are rebuilt.
        long skinVersion = NpcSkinStorage.getSkinTextureVersion(client, skinTexture);
        MeshSet meshes = getOrCreateMeshes(client, skinTexture, slim, skinVersion);
        if (meshes == null) {
            return Applied.NONE;
        }

        try {
            if (configEnabled("enableHat", true)) {
                inject(model.field_3394, meshes.head, headOffset);
            }
            if (configEnabled("enableJacket", true)) {
                inject(model.field_3483, meshes.body, bodyOffset);
            }
            if (configEnabled("enableLeftSleeve", true)) {
                inject(model.field_3484, meshes.leftArm, slim ? leftArmSlimOffset : leftArmOffset);
            }
            if (configEnabled("enableRightSleeve", true)) {
                inject(model.field_3486, meshes.rightArm, slim ? rightArmSlimOffset : rightArmOffset);
            }
            if (configEnabled("enableLeftPants", true)) {
                inject(model.field_3482, meshes.leftLeg, leftLegOffset);
            }
            if (configEnabled("enableRightPants", true)) {
                inject(model.field_3479, meshes.rightLeg, rightLegOffset);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            RalriLioMod.LOGGER.warn("Failed to apply 3D Skin Layers meshes to NPC player model.", exception);
            clear(model);
            return Applied.NONE;
        }

        perFrameCount++;
        return new Applied(model);
    }

    /**
     * On a cache hit it returns the stored set, or null when INVALID was stored. On a miss it
     * copies the skin image, builds all six meshes and caches either the full set or INVALID; a
     * set with any null mesh counts as invalid.
     */
    private static MeshSet getOrCreateMeshes(class_310 client, class_2960 skinTexture, boolean slim, long version) {
        Key key = new Key(skinTexture, slim, version);
        MeshSet cached = CACHE.get(key);
        if (cached != null) {
            return cached.valid() ? cached : null;
        }

        class_1011 image = NpcSkinStorage.copyPreparedSkinImage(client, skinTexture);
        if (image == null) {
            CACHE.put(key, MeshSet.INVALID);
            return null;
        }

        try {
            // Only 64 by 64 images get meshes; a 64 by 32 or a 128 by 128 skin is cached as
            // INVALID and apply returns NONE for it.
            if (image.method_4307() != 64 || image.method_4323() != 64) {
                CACHE.put(key, MeshSet.INVALID);
                return null;
            }
            // Overlay meshes for head, body, arms and legs; slim arms are 3 pixels wide.
            MeshSet meshes = new MeshSet(
                    createMesh(image, 8, 8, 8, 32, 0, false, 0.6f),
                    createMesh(image, 8, 12, 4, 16, 32, true, 0.0f),
                    createMesh(image, slim ? 3 : 4, 12, 4, 48, 48, true, -2.0f),
                    createMesh(image, slim ? 3 : 4, 12, 4, 40, 32, true, -2.0f),
                    createMesh(image, 4, 12, 4, 0, 48, true, 0.0f),
                    createMesh(image, 4, 12, 4, 0, 32, true, 0.0f)
            );
            CACHE.put(key, meshes.valid() ? meshes : MeshSet.INVALID);
            return meshes.valid() ? meshes : null;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            RalriLioMod.LOGGER.warn("Failed to build 3D Skin Layers meshes for NPC skin {}.", skinTexture, exception);
            CACHE.put(key, MeshSet.INVALID);
            return null;
        } finally {
            // Closes the copied image on every path, including the size rejection and failed
            // builds, after the meshes have been created inside the try.
            image.close();
        }
    }

    private static Object createMesh(
            class_1011 image,
            int sizeX,
            int sizeY,
            int sizeZ,
            int texU,
            int texV,
            boolean layer,
            float rotation
    ) throws ReflectiveOperationException {
        // Arguments follow the eight-parameter create3DMesh found by findCreate3dMeshMethod; the
        // int, boolean and float values are boxed for invoke.
        return create3dMeshMethod.invoke(meshHelper, image, sizeX, sizeY, sizeZ, texU, texV, layer, rotation);
    }

    private static void inject(class_630 part, Object mesh, Object offset) throws ReflectiveOperationException {
        // Skips null meshes and offsets, and parts that are not ModelPartInjector instances,
        // leaving such a part untouched.
        if (part == null || mesh == null || offset == null || !modelPartInjectorClass.isInstance(part)) {
            return;
        }
        setInjectedMeshMethod.invoke(part, mesh, offset);
    }

    /**
     * Clears all six overlay parts whether or not they were injected; used by Applied.close and
     * after a failed apply. Returns early when the setter was never found or the model is null, as
     * with Applied.NONE.
     */
    private static void clear(class_591 model) {
        if (model == null || setInjectedMeshMethod == null || modelPartInjectorClass == null) {
            return;
        }
        clearPart(model.field_3394);
        clearPart(model.field_3483);
        clearPart(model.field_3484);
        clearPart(model.field_3486);
        clearPart(model.field_3482);
        clearPart(model.field_3479);
    }

    private static void clearPart(class_630 part) {
        if (part == null || !modelPartInjectorClass.isInstance(part)) {
            return;
        }
        try {
            // A null mesh and offset remove the injection; errors are ignored so the remaining
            // parts are still cleared.
            setInjectedMeshMethod.invoke(part, null, null);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Reads a public boolean field of that name from the mod's config. When the config is missing,
     * or the field is absent or not boolean, the fallback is used, and every caller passes true.
     */
    private static boolean configEnabled(String fieldName, boolean fallback) {
        if (config == null) {
            return fallback;
        }
        try {
            Field field = config.getClass().getField(fieldName);
            return field.getBoolean(config);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Availability needs the mod to be loaded, both methods found and all eight offsets non-null.
     * Any exception leaves it false for the rest of the session, because initialized is already
     * true.
     */
    private static boolean isAvailable() {
        if (initialized) {
            return available;
        }
        initialized = true;
        if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) {
            available = false;
            return false;
        }
        try {
            modelPartInjectorClass = Class.forName("dev.tr7zw.skinlayers.accessor.ModelPartInjector");
            offsetProviderClass = Class.forName("dev.tr7zw.skinlayers.api.OffsetProvider");
            Class<?> skinLayersApiClass = Class.forName("dev.tr7zw.skinlayers.api.SkinLayersAPI");
            meshHelper = skinLayersApiClass.getMethod("getMeshHelper").invoke(null);
            create3dMeshMethod = findCreate3dMeshMethod(meshHelper.getClass());
            setInjectedMeshMethod = findSetInjectedMeshMethod(modelPartInjectorClass);
            headOffset = getStaticField(offsetProviderClass, "HEAD");
            bodyOffset = getStaticField(offsetProviderClass, "BODY");
            leftArmOffset = getStaticField(offsetProviderClass, "LEFT_ARM");
            rightArmOffset = getStaticField(offsetProviderClass, "RIGHT_ARM");
            leftArmSlimOffset = getStaticField(offsetProviderClass, "LEFT_ARM_SLIM");
            rightArmSlimOffset = getStaticField(offsetProviderClass, "RIGHT_ARM_SLIM");
            leftLegOffset = getStaticField(offsetProviderClass, "LEFT_LEG");
            rightLegOffset = getStaticField(offsetProviderClass, "RIGHT_LEG");
            // The config is read but not part of the availability test, so a null config keeps
            // compatibility on with every part enabled.
            config = Class.forName("dev.tr7zw.skinlayers.SkinLayersModBase").getField("config").get(null);
            available = create3dMeshMethod != null
                    && setInjectedMeshMethod != null
                    && headOffset != null
                    && bodyOffset != null
                    && leftArmOffset != null
                    && rightArmOffset != null
                    && leftArmSlimOffset != null
                    && rightArmSlimOffset != null
                    && leftLegOffset != null
                    && rightLegOffset != null;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            RalriLioMod.LOGGER.warn("3D Skin Layers is loaded, but NPC Studio could not initialize compatibility.", exception);
            available = false;
        }
        // This block runs at most once, so the reset listener is registered a single time.
        if (available) {
            // Reset the per-frame cap once entities have been rendered.
            WorldRenderEvents.AFTER_ENTITIES.register(ctx -> perFrameCount = 0);
        }
        return available;
    }

    /**
     * Matches by name and parameter count only and takes the first public method found. Null means
     * isAvailable reports false.
     */
    private static Method findCreate3dMeshMethod(Class<?> helperClass) {
        for (Method method : helperClass.getMethods()) {
            if ("create3DMesh".equals(method.getName()) && method.getParameterCount() == 8) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Same lookup rule for the two-argument setInjectedMesh; null also makes isAvailable report
     * false.
     */
    private static Method findSetInjectedMeshMethod(Class<?> injectorClass) {
        for (Method method : injectorClass.getMethods()) {
            if ("setInjectedMesh".equals(method.getName()) && method.getParameterCount() == 2) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * A missing field throws NoSuchFieldException, which isAvailable catches.
     */
    private static Object getStaticField(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getField(name);
        return field.get(null);
    }

    /**
     * Record equality over all three components makes it work as a HashMap key.
     */
    private record Key(class_2960 skinTexture, boolean slim, long version) {
    }

    /**
     * Holds the meshes in injection order: head, body, left arm, right arm, left leg, right leg.
     */
    private record MeshSet(
            Object head,
            Object body,
            Object leftArm,
            Object rightArm,
            Object leftLeg,
            Object rightLeg
    ) {
        /**
         * Shared marker for failed builds; all components are null, so valid() is false.
         */
        private static final MeshSet INVALID = new MeshSet(null, null, null, null, null, null);

        private boolean valid() {
            return head != null
                    && body != null
                    && leftArm != null
                    && rightArm != null
                    && leftLeg != null
                    && rightLeg != null;
        }
    }

    /**
     * Handle for try-with-resources around rendering: closing it removes the injected meshes from
     * the model. NONE holds a null model, so closing it does nothing.
     */
    static final class Applied implements AutoCloseable {
        private static final Applied NONE = new Applied(null);

        private final class_591 model;

        private Applied(class_591 model) {
            this.model = model;
        }

        @Override
        public void close() {
            clear(model);
        }
    }
}
