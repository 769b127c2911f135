/*
 * Registers the mod's key bindings in named categories through Fabric's KeyBindingHelper and
 * applies one-time migrations to saved bindings. It also answers what any binding is bound to.
 * register fills the public static fields, so they stay null until it has run, and a flag makes it
 * run once. Query helpers resolve the bound key through boundInput and poll GLFW directly, giving
 * false, -1 or an empty string for null or unbound bindings. The migrations rebind only keys still
 * on an old or default value, then save the options.
 */
package com.ralrilio.client;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class RalriLioKeybinds {
    private static final class_2960 GIZMO_CATEGORY_ID = class_2960.method_60655("ralrilio", "gizmo");
    private static final class_2960 GIZMO_AXIS_CATEGORY_ID = class_2960.method_60655("ralrilio", "gizmo_axis");
    private static final class_2960 CAMERA_SELECT_CATEGORY_ID = class_2960.method_60655("ralrilio", "camera_select");
    private static final class_2960 CAMERA_MOVE_CATEGORY_ID = class_2960.method_60655("ralrilio", "camera_move");
    private static final class_2960 EDITOR_CATEGORY_ID = class_2960.method_60655("ralrilio", "editor");
    private static final class_2960 BATCH_CATEGORY_ID = class_2960.method_60655("ralrilio", "batch_screenshots");

    /**
     * All of these category ids are in the "ralrilio" namespace, which isRalriLioBinding depends
     * on.
     */
    private static final class_304.class_11900 GIZMO_CATEGORY = class_304.class_11900.method_74698(GIZMO_CATEGORY_ID);
    private static final class_304.class_11900 GIZMO_AXIS_CATEGORY = class_304.class_11900.method_74698(GIZMO_AXIS_CATEGORY_ID);
    private static final class_304.class_11900 CAMERA_SELECT_CATEGORY = class_304.class_11900.method_74698(CAMERA_SELECT_CATEGORY_ID);
    private static final class_304.class_11900 CAMERA_MOVE_CATEGORY = class_304.class_11900.method_74698(CAMERA_MOVE_CATEGORY_ID);
    private static final class_304.class_11900 EDITOR_CATEGORY = class_304.class_11900.method_74698(EDITOR_CATEGORY_ID);
    private static final class_304.class_11900 BATCH_CATEGORY = class_304.class_11900.method_74698(BATCH_CATEGORY_ID);
    // Camera-tool keys share the camera tool's keybind category.
    private static final class_304.class_11900 CAMERA_TOOL_CATEGORY = RalriLioCameraToolState.CAMERA_KEYBIND_CATEGORY;

    /** Gizmo translate mode. */
    public static class_304 gizmoTranslate;
    /** Gizmo rotate mode. */
    public static class_304 gizmoRotate;
    /** Gizmo scale mode. */
    public static class_304 gizmoScale;
    /** Single-axis constraint shortcuts for the gizmo. */
    public static class_304 axisX;
    public static class_304 axisY;
    public static class_304 axisZ;

    /** Camera tool: delete. */
    public static class_304 cameraDelete;
    /** Camera tool: reset roll. */
    public static class_304 cameraResetRoll;
    /** Camera tool: toggle lock. */
    public static class_304 cameraLockToggle;
    /** Camera tool: toggle guide. */
    public static class_304 cameraGuideToggle;
    /** Quick-select shortcuts for cameras 1 to 9. */
    private static final class_304[] cameraSelects = new class_304[9];
    /** Camera movement shortcuts. */
    public static class_304 cameraMoveForward;
    public static class_304 cameraMoveBack;
    public static class_304 cameraStrafeLeft;
    public static class_304 cameraStrafeRight;
    public static class_304 cameraMoveUp;
    public static class_304 cameraMoveDown;
    public static class_304 cameraRollLeft;
    public static class_304 cameraRollRight;

    /** Editor: copy. */
    public static class_304 editorCopy;
    /** Editor: cut. */
    public static class_304 editorCut;
    /** Editor: paste. */
    public static class_304 editorPaste;
    /** Editor: select all. */
    public static class_304 editorSelectAll;
    /** Editor: duplicate. */
    public static class_304 editorDuplicate;
    /** Editor: deselect. */
    public static class_304 editorDeselect;
    /** Editor: save. */
    public static class_304 editorSave;
    /** Editor: delete. */
    public static class_304 editorDelete;
    /** Batch screenshots: open. */
    public static class_304 batchOpen;
    /** Batch screenshots: cancel. */
    public static class_304 batchCancel;

    /**
     * Set at the end of register, so any later call returns at once.
     */
    private static boolean registered;
    /**
     * Set only after both the default and the bound Advancements keys resolve, so a call that
     * could not read them lets a later call try again.
     */
    private static boolean defaultAdvancementsKeyChecked;
    /**
     * Set before any check, so the camera guide migration is attempted at most once per run, even
     * when cameraGuideToggle was still null.
     */
    private static boolean oldCameraGuideDefaultChecked;

    private RalriLioKeybinds() {}

    public static void register() {
        if (registered) return;

        // Several defaults repeat across categories, such as S for gizmo scale, camera move back
        // and editor save, and D for editor duplicate and deselect. matchesPress compares only key
        // codes, so telling these apart rests on the caller's context.
        gizmoTranslate = reg("key.ralrilio.gizmo.translate", GLFW.GLFW_KEY_G, GIZMO_CATEGORY);
        gizmoRotate = reg("key.ralrilio.gizmo.rotate", GLFW.GLFW_KEY_R, GIZMO_CATEGORY);
        gizmoScale = reg("key.ralrilio.gizmo.scale", GLFW.GLFW_KEY_S, GIZMO_CATEGORY);
        axisX = reg("key.ralrilio.gizmo.axis_x", GLFW.GLFW_KEY_X, GIZMO_AXIS_CATEGORY);
        axisY = reg("key.ralrilio.gizmo.axis_y", GLFW.GLFW_KEY_Y, GIZMO_AXIS_CATEGORY);
        axisZ = reg("key.ralrilio.gizmo.axis_z", GLFW.GLFW_KEY_Z, GIZMO_AXIS_CATEGORY);

        cameraDelete = reg("key.ralrilio.camera.delete", GLFW.GLFW_KEY_DELETE, CAMERA_TOOL_CATEGORY);
        cameraResetRoll = reg("key.ralrilio.camera.reset_roll", GLFW.GLFW_KEY_C, CAMERA_TOOL_CATEGORY);
        cameraLockToggle = reg("key.ralrilio.camera.lock_toggle", GLFW.GLFW_KEY_L, CAMERA_TOOL_CATEGORY);
        cameraGuideToggle = reg("key.ralrilio.camera.guide_toggle", GLFW.GLFW_KEY_B, CAMERA_TOOL_CATEGORY);
        // Index i gets id select_(i+1) and default GLFW_KEY_1 + i; GLFW digit codes are
        // consecutive, so i = 8 gives select_9 on key 9.
        for (int i = 0; i < cameraSelects.length; i++) {
            cameraSelects[i] = reg("key.ralrilio.camera.select_" + (i + 1),
                    GLFW.GLFW_KEY_1 + i, CAMERA_SELECT_CATEGORY);
        }
        cameraMoveForward = reg("key.ralrilio.camera.move_forward", GLFW.GLFW_KEY_W, CAMERA_MOVE_CATEGORY);
        cameraMoveBack = reg("key.ralrilio.camera.move_back", GLFW.GLFW_KEY_S, CAMERA_MOVE_CATEGORY);
        cameraStrafeLeft = reg("key.ralrilio.camera.strafe_left", GLFW.GLFW_KEY_A, CAMERA_MOVE_CATEGORY);
        cameraStrafeRight = reg("key.ralrilio.camera.strafe_right", GLFW.GLFW_KEY_D, CAMERA_MOVE_CATEGORY);
        cameraMoveUp = reg("key.ralrilio.camera.move_up", GLFW.GLFW_KEY_SPACE, CAMERA_MOVE_CATEGORY);
        cameraMoveDown = reg("key.ralrilio.camera.move_down", GLFW.GLFW_KEY_LEFT_SHIFT, CAMERA_MOVE_CATEGORY);
        cameraRollLeft = reg("key.ralrilio.camera.roll_left", GLFW.GLFW_KEY_Z, CAMERA_MOVE_CATEGORY);
        cameraRollRight = reg("key.ralrilio.camera.roll_right", GLFW.GLFW_KEY_X, CAMERA_MOVE_CATEGORY);

        editorCopy = reg("key.ralrilio.editor.copy", GLFW.GLFW_KEY_C, EDITOR_CATEGORY);
        editorCut = reg("key.ralrilio.editor.cut", GLFW.GLFW_KEY_X, EDITOR_CATEGORY);
        editorPaste = reg("key.ralrilio.editor.paste", GLFW.GLFW_KEY_V, EDITOR_CATEGORY);
        editorSelectAll = reg("key.ralrilio.editor.select_all", GLFW.GLFW_KEY_A, EDITOR_CATEGORY);
        editorDuplicate = reg("key.ralrilio.editor.duplicate", GLFW.GLFW_KEY_D, EDITOR_CATEGORY);
        editorDeselect = reg("key.ralrilio.editor.deselect", GLFW.GLFW_KEY_D, EDITOR_CATEGORY);
        editorSave = reg("key.ralrilio.editor.save", GLFW.GLFW_KEY_S, EDITOR_CATEGORY);
        editorDelete = reg("key.ralrilio.editor.delete", GLFW.GLFW_KEY_DELETE, EDITOR_CATEGORY);

        batchOpen = reg("key.ralrilio.batch.open",
                GLFW.GLFW_KEY_F7, BATCH_CATEGORY);
        batchCancel = reg("key.ralrilio.batch.cancel",
                GLFW.GLFW_KEY_F6, BATCH_CATEGORY);

        // registered is set before the defaults step. If the client or its options are not ready,
        // that step sets neither checked flag, so a later call to applyStartupKeybindDefaults can
        // still finish the work.
        registered = true;
        applyStartupKeybindDefaults(class_310.method_1551());
    }

    /**
     * Every binding uses the keyboard input type, the same type boundKeyCode accepts as a key.
     */
    private static class_304 reg(String id, int defaultKey, class_304.class_11900 category) {
        return KeyBindingHelper.registerKeyBinding(new class_304(
                id, class_3675.class_307.field_1668, defaultKey, category));
    }

    /**
     * Applies one-time default changes at startup. A bound key is preserved,
     * except when it still matches an old default being migrated.
     */
    public static void applyStartupKeybindDefaults(class_310 client) {
        if (client == null || client.field_1690 == null) return;

        // Each migration keeps its own checked flag, so once both have run, further calls do
        // nothing.
        applyOldCameraGuideDefault(client);
        applyAdvancementsKeyDefault(client);
    }

    /**
     * Moves the camera guide from its old default (O) to B. Only the old
     * default is migrated; customized bindings are never overwritten.
     */
    private static void applyOldCameraGuideDefault(class_310 client) {
        if (oldCameraGuideDefaultChecked) return;
        oldCameraGuideDefaultChecked = true;

        if (cameraGuideToggle == null) return;

        // Resolves the binding's current bound-key name; anything other than a keyboard O,
        // including an unbound or customized key, is left alone.
        class_3675.class_306 boundKey = class_3675.method_15981(cameraGuideToggle.method_1428());
        if (boundKey == null
                || boundKey.method_1442() != class_3675.class_307.field_1668
                || boundKey.method_1444() != GLFW.GLFW_KEY_O) {
            return;
        }

        // Rebinds to keyboard B, refreshes the binding lookup with class_304.method_1426 and saves
        // the options with method_1640, the same two steps that follow the rebind in
        // applyAdvancementsKeyDefault.
        cameraGuideToggle.method_1422(class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_B));
        class_304.method_1426();
        client.field_1690.method_1640();
    }

    /**
     * Unbinds the game's Advancements key once, if it is still on its
     * default key; a customized binding is preserved.
     */
    private static void applyAdvancementsKeyDefault(class_310 client) {
        if (defaultAdvancementsKeyChecked) return;
        if (client.field_1690.field_1844 == null) return;

        class_304 advancementsKey = client.field_1690.field_1844;
        class_3675.class_306 defaultKey = advancementsKey.method_1429();
        class_3675.class_306 boundKey = class_3675.method_15981(advancementsKey.method_1428());
        // Returns without marking the check done when either key cannot be resolved, so a later
        // call retries.
        if (defaultKey == null || boundKey == null) return;

        defaultAdvancementsKeyChecked = true;
        // Compares the names from method_1441; a differing name means the binding was changed from
        // its default, so it stays as it is while the check still counts as done.
        if (!defaultKey.method_1441().equals(boundKey.method_1441())) return;

        // Binds to class_3675.field_16237, the value the query helpers below treat as unbound.
        advancementsKey.method_1422(class_3675.field_16237);
        class_304.method_1426();
        client.field_1690.method_1640();
    }

    /**
     * Returns null for any index outside 0 to 8, for example 9 or -1, and the slots are also null
     * before register has run.
     */
    public static class_304 cameraSelect(int zeroBasedIndex) {
        return zeroBasedIndex >= 0 && zeroBasedIndex < cameraSelects.length
                ? cameraSelects[zeroBasedIndex] : null;
    }

    public static int cameraSelectCount() { return cameraSelects.length; }

    /**
     * Reads the physical state from GLFW instead of the binding's own state: keyboard bindings
     * through glfwGetKey and mouse-button bindings (type field_1672) through glfwGetMouseButton.
     * Unbound, null or other input types give false.
     */
    public static boolean isHeld(long window, class_304 binding) {
        class_3675.class_306 key = boundInput(binding);
        if (key == null || key == class_3675.field_16237) return false;
        if (key.method_1442() == class_3675.class_307.field_1668) {
            return GLFW.glfwGetKey(window, key.method_1444()) == GLFW.GLFW_PRESS;
        }
        if (key.method_1442() == class_3675.class_307.field_1672) {
            return GLFW.glfwGetMouseButton(window, key.method_1444()) == GLFW.GLFW_PRESS;
        }
        return false;
    }

    /** Returns the GLFW key code currently bound, or -1 if unbound or bound to the mouse. */
    public static int boundKeyCode(class_304 binding) {
        class_3675.class_306 key = boundInput(binding);
        if (key == null || key == class_3675.field_16237) return -1;
        return key.method_1442() == class_3675.class_307.field_1668 ? key.method_1444() : -1;
    }

    /** Returns the GLFW mouse button currently bound, or -1 if unbound or a keyboard binding. */
    public static int boundMouseButton(class_304 binding) {
        class_3675.class_306 key = boundInput(binding);
        if (key == null || key == class_3675.field_16237) return -1;
        return key.method_1442() == class_3675.class_307.field_1672 ? key.method_1444() : -1;
    }

    /**
     * A binding for which method_1415 is true never matches. With editorSave on its default S,
     * keyCode GLFW_KEY_S matches and every other code does not.
     */
    public static boolean matchesPress(class_304 binding, int keyCode) {
        if (binding == null || binding.method_1415()) return false;
        int bound = boundKeyCode(binding);
        return bound != -1 && bound == keyCode;
    }

    /**
     * Same rule for mouse buttons; a keyboard binding yields -1 from boundMouseButton and so never
     * matches.
     */
    public static boolean matchesMousePress(class_304 binding, int button) {
        if (binding == null || binding.method_1415()) return false;
        int bound = boundMouseButton(binding);
        return bound != -1 && bound == button;
    }

    public static String localizedBoundName(class_304 binding) {
        // Null or unbound bindings give an empty string instead of a key name.
        if (binding == null || binding.method_1415()) return "";
        class_3675.class_306 key = boundInput(binding);
        if (key == null || key == class_3675.field_16237) return "";
        return key.method_27445().getString();
    }

    /**
     * Shared by every query above. It resolves the binding's saved bound-key name with
     * class_3675.method_15981, or gives null for a null binding or one for which method_1415 is
     * true.
     */
    private static class_3675.class_306 boundInput(class_304 binding) {
        if (binding == null || binding.method_1415()) return null;
        return class_3675.method_15981(binding.method_1428());
    }

    /**
     * Whether the binding's category id is in NPC Studio's namespace.
     */
    public static boolean isRalriLioBinding(class_304 binding) {
        // Each step of the chain is null-checked, so a binding without a category or category id
        // gives false. CAMERA_TOOL_CATEGORY comes from RalriLioCameraToolState, so camera-tool
        // bindings pass only if that category's id is also in this namespace.
        return binding != null
                && binding.method_1423() != null
                && binding.method_1423().comp_4879() != null
                && "ralrilio".equals(binding.method_1423().comp_4879().method_12836());
    }
}
