/*
 * Reaches an optional editor mod through reflection, so nothing breaks when the loader does not
 * report mod id "axiom". ensureReflection looks up a static isActive method and two public static
 * fields of its EditorUI class once, and caches the handles in static fields. The public methods
 * all go through that lookup first. captureEditorRenderState copies the two field values into an
 * EditorRenderState, and restoreEditorRenderState writes such a snapshot back. Any reflective
 * failure calls disableReflection, which switches the bridge off from then on.
 */
package com.ralrilio.compat;

import com.ralrilio.RalriLioMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

public final class AxiomCompat {
    /**
     * Read once when the class initializes. When it is false, ensureReflection returns before any
     * lookup, so no class is ever loaded by name.
     */
    private static final boolean AXIOM_LOADED = FabricLoader.getInstance().isModLoaded("axiom");

    private static Method isEditorActiveMethod;
    private static Field lastProjectionMatrixField;
    private static Field lastViewQuaternionField;
    /**
     * Once this flag is set, ensureReflection never retries the lookup.
     */
    private static boolean reflectionFailed;

    private AxiomCompat() {
    }

    public static boolean isEditorActive() {
        if (!ensureReflection()) {
            return false;
        }

        try {
            // The method is static, so it is invoked with a null receiver. A null or non-Boolean
            // result counts as inactive.
            return Boolean.TRUE.equals(isEditorActiveMethod.invoke(null));
        } catch (ReflectiveOperationException | LinkageError exception) {
            disableReflection(exception);
            return false;
        }
    }

    public static EditorRenderState captureEditorRenderState() {
        // This call also runs ensureReflection, so both fields are resolved before they are read
        // below.
        if (!isEditorActive()) {
            return null;
        }

        try {
            return new EditorRenderState(
                lastProjectionMatrixField.get(null),
                lastViewQuaternionField.get(null)
            );
        } catch (IllegalAccessException | LinkageError exception) {
            disableReflection(exception);
            return null;
        }
    }

    public static void restoreEditorRenderState(EditorRenderState state) {
        // Unlike capture, restore does not require the editor to be active.
        if (state == null || !ensureReflection()) {
            return;
        }

        try {
            lastProjectionMatrixField.set(null, state.projectionMatrix());
            lastViewQuaternionField.set(null, state.viewQuaternion());
        } catch (IllegalAccessException | LinkageError exception) {
            disableReflection(exception);
        }
    }

    private static boolean ensureReflection() {
        if (!AXIOM_LOADED || reflectionFailed) {
            return false;
        }
        // The method handle marks whether the lookup has completed. If a getField call fails after
        // the handle is assigned, disableReflection clears it again, so a half-resolved set is
        // never reused.
        if (isEditorActiveMethod != null) {
            return true;
        }

        try {
            Class<?> editorUiClass = Class.forName("com.moulberry.axiom.editor.EditorUI");
            isEditorActiveMethod = editorUiClass.getMethod("isActive");
            lastProjectionMatrixField = editorUiClass.getField("lastProjectionMatrix");
            lastViewQuaternionField = editorUiClass.getField("lastViewQuaternion");
        } catch (ReflectiveOperationException | LinkageError exception) {
            disableReflection(exception);
            return false;
        }

        return true;
    }

    private static void disableReflection(Throwable throwable) {
        // Only the first failure is logged; later failures just keep the handles cleared.
        if (!reflectionFailed) {
            RalriLioMod.LOGGER.warn("Axiom detected, but editor compatibility could not be initialized", throwable);
        }
        reflectionFailed = true;
        isEditorActiveMethod = null;
        lastProjectionMatrixField = null;
        lastViewQuaternionField = null;
    }

    public record EditorRenderState(Object projectionMatrix, Object viewQuaternion) {
    }
}
