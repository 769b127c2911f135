/*
 * Shows a panel listing named variant sets read from VariantSetStorage, with favorites sorted
 * first, and lets the user save the live ComplexDuplicateConfig variants under a new or the loaded
 * name, load a set into the config, delete one, or toggle its favorite star. The widget pass
 * (layoutBounds, buildHeader, buildSaveBar, clampScroll, buildList) reruns after each save,
 * delete, scroll step and star toggle, so widgets and rowLayouts follow setNames and scrollY.
 * Rendering draws the panel, then widgets, then clipped row labels and stars taken from
 * rowLayouts. Closing is deferred: the request records a timestamp and the render pass switches to
 * the parent once the exit animation ends. Overwrites, loads over unsaved edits and deletes go
 * through a confirmation screen whose yes-callback runs the matching commit method.
 */
package com.ralrilio.client.editor.complex;

import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.FavoriteStar;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.editor.ui.StyledButton;
import com.ralrilio.client.editor.ui.StyledButtonStyle;
import com.ralrilio.client.editor.ui.StyledTextField;
import com.ralrilio.client.preset.NpcPresetConfirmScreen;
import com.ralrilio.client.settings.PickerFavorites;
import com.ralrilio.client.wsmoothie.WSmoothieAnimations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Picker for named, on-disk sets of {@link Variant}s. A set is a snapshot of
 * {@link ComplexDuplicateConfig#variants()}; loading replaces the live variants
 * and marks the loaded set as synced in the config.
 *
 * <p>UX:<ul>
 *   <li>List of saved sets, favorites first. Each row offers Load + Delete
 *       buttons; Load fires directly or asks for confirmation when the live
 *       config has unsaved edits.</li>
 *   <li>Save bar at the top: name text field plus a "Save as..." button that
 *       writes the live config under the typed name (with overwrite confirm);
 *       and, when a set is currently loaded, a "Save '&lt;name&gt;'" button
 *       that writes back to the loaded name without prompting.</li>
 *   <li>Empty state explains how to create a set.</li>
 * </ul>
 */
public final class VariantSetPickerScreen extends RalriLioAdaptiveScreen {

    /**
     * Passed to the adaptive base screen and also used as the lower bounds for the panel size in
     * layoutBounds.
     */
    private static final int MIN_LAYOUT_WIDTH = 420;
    private static final int MIN_LAYOUT_HEIGHT = 360;

    private static final int PANEL_BG_TOP = -401533670;
    private static final int PANEL_BG_BOTTOM = -435483376;
    private static final int PANEL_BORDER = -10854554;

    private static final int CARD_FILL = -15921131;
    private static final int CARD_BORDER = -11775398;

    /**
     * Not final because syncRuntimeThemeColors copies it from EditorColors every frame, so a theme
     * change shows without reopening the screen.
     */
    private static int TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
    private static final int TEXT_MUTED = -6642771;

    private static final int BUTTON_HEIGHT = 20;
    /**
     * Row pitch is ROW_HEIGHT + ROW_GAP = 25 px; buildList positions rows and clampScroll sizes
     * the content with this same pitch.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int ROW_GAP = 3;

    /**
     * Shown again by wsmoothieActuallyClose once the exit animation has finished.
     */
    private final class_437 parent;
    private final ComplexDuplicateConfig cfg;

    /**
     * Zero means the open animation has not started; it is set only once, so later rebuilds do not
     * restart the animation.
     */
    private long wsmoothieOpenTimeMs;
    private long wsmoothieCloseTimeMs;
    /**
     * Once true, further close requests are ignored and renderScaled uses the exit transform
     * instead of the open one.
     */
    private boolean wsmoothieClosing;

    private int guiX, guiY, guiWidth, guiHeight;
    private int innerX, innerY, innerWidth, innerHeight;
    /**
     * Set by buildSaveBar and read for row culling, the scroll hit test, the clip region and the
     * separators.
     */
    private int listAreaX, listAreaY, listAreaW, listAreaH;
    /**
     * Pixel offset of the list content, kept in [0, max] by clampScroll.
     */
    private int scrollY;

    private final List<String> setNames = new ArrayList<>();
    /**
     * Holds only rows that passed culling in buildList, so stars of culled rows are neither drawn
     * nor clickable.
     */
    private final List<RowLayout> rowLayouts = new ArrayList<>();

    /**
     * Recreated on every rebuild and emptied by buildSaveBar, so typed text does not survive a
     * save, delete, scroll or star toggle.
     */
    private class_342 nameField;

    private static void syncRuntimeThemeColors() {
        TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
    }

    /**
     * Reads the config once; every action below mutates and saves this same object.
     */
    public VariantSetPickerScreen(class_437 parent) {
        super(class_2561.method_43470("Variant Sets"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.parent = parent;
        this.cfg = ComplexDuplicateConfig.get();
    }

    /**
     * Does nothing when there is no client instance to show the screen on.
     */
    public static void open(class_437 parent) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        client.method_1507(new VariantSetPickerScreen(parent));
    }

    @Override
    protected void method_25426() {
        // Guarded by the zero check, so this rebuild pass can run many times without resetting the
        // animation clock.
        startWsmoothieOpenAnimationIfNeeded();

        applyAdaptiveLayoutSize();

        // Bounds must exist before the save bar is built, since buildSaveBar positions everything
        // from innerX, innerY and innerWidth.
        layoutBounds();
        method_37067();

        // Both lists are refilled from scratch; keeping old entries would draw stale rows and
        // stars at old positions.
        rowLayouts.clear();
        setNames.clear();
        setNames.addAll(VariantSetStorage.listSets());
        PickerFavorites.sortFavoritesFirst(setNames, PickerFavorites.VARIANT_SETS,
                PickerFavorites::variantSetKey, null);
        buildHeader();
        buildSaveBar();
        // Uses listAreaH as just recalculated by buildSaveBar.
        clampScroll();
        buildList();
    }

    @Override
    public void method_25419() {
        // A second close request during the exit animation is ignored.
        if (this.wsmoothieClosing) {
            return;
        }
        // Without a client instance no frame would finish the animation, so the base close runs at
        // once.
        if (this.field_22787 == null) {
            super.method_25419();
            return;
        }
        this.wsmoothieClosing = true;
        this.wsmoothieCloseTimeMs = System.currentTimeMillis();
    }

    /**
     * Called from renderScaled once the exit animation is no longer active.
     */
    private void wsmoothieActuallyClose() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        } else {
            super.method_25419();
        }
    }

    private void layoutBounds() {
        // Width is screen width minus 80, clamped to [420, 560]; on an 854x480 screen that gives
        // 774 clamped to 560 and guiX 147, while height 400 stays within [360, 520] and guiY is
        // 40.
        guiWidth = Math.min(560, Math.max(MIN_LAYOUT_WIDTH, field_22789 - 80));
        guiHeight = Math.min(520, Math.max(MIN_LAYOUT_HEIGHT, field_22790 - 80));
        guiX = (field_22789 - guiWidth) / 2;
        guiY = (field_22790 - guiHeight) / 2;
        innerX = guiX + 14;
        innerY = guiY + 14;
        innerWidth = guiWidth - 28;
        innerHeight = guiHeight - 28;
    }

    private void buildHeader() {
        method_37063(new StyledButton(
                innerX, innerY, 60, BUTTON_HEIGHT,
                class_2561.method_43470("< Back"),
                b -> method_25419(),
                StyledButtonStyle.PANEL
        ));
    }

    private void buildSaveBar() {
        // The bar sits 10 px below the back button row.
        int barY = innerY + BUTTON_HEIGHT + 10;

        int saveAsW = 90;
        int saveW = 130;
        int gap = 6;
        int rightEdge = innerX + innerWidth;
        // Save as is pinned to the right edge; the name field takes the space left of it.
        int saveAsX = rightEdge - saveAsW;

        StyledButton saveAsBtn = new StyledButton(
                saveAsX, barY, saveAsW, BUTTON_HEIGHT,
                class_2561.method_43470("Save as..."),
                b -> onSaveAs(),
                StyledButtonStyle.PANEL
        );
        method_37063(saveAsBtn);

        // The Save button and its 130 px slot exist only while a set is loaded; otherwise the name
        // field starts at innerX.
        if (this.cfg.currentSetName() != null) {
            int saveX = innerX;
            String saveLabel = "Save '" + truncate(this.cfg.currentSetName(), 12) + "'";
            StyledButton saveBtn = new StyledButton(
                    saveX, barY, saveW, BUTTON_HEIGHT,
                    class_2561.method_43470(saveLabel),
                    b -> onSaveOverwrite(),
                    StyledButtonStyle.PANEL
            );
            // Only enabled while the loaded set has unsaved changes.
            saveBtn.field_22763 = this.cfg.isCurrentSetModified();
            method_37063(saveBtn);

            int nameFieldX = saveX + saveW + gap;
            // The field fills the gap between Save and Save as; with innerWidth 532 that is innerX
            // + 136 to innerX + 436, 300 px wide, and Math.max keeps it at least 40 px.
            int nameFieldW = saveAsX - gap - nameFieldX;
            this.nameField = new StyledTextField(field_22793,
                    nameFieldX, barY + 2, Math.max(40, nameFieldW), BUTTON_HEIGHT - 4,
                    class_2561.method_43470("new set name"));
        } else {
            int nameFieldX = innerX;
            int nameFieldW = saveAsX - gap - nameFieldX;
            this.nameField = new StyledTextField(field_22793,
                    nameFieldX, barY + 2, Math.max(40, nameFieldW), BUTTON_HEIGHT - 4,
                    class_2561.method_43470("new set name"));
        }
        this.nameField.method_1880(64);
        this.nameField.method_1852("");
        this.nameField.method_1887("Army");
        // The listener passes "Army" back to method_1887 whenever the text is null or empty and
        // null otherwise, so that value is set only while the field is blank.
        this.nameField.method_1863(t -> this.nameField.method_1887(t == null || t.isEmpty() ? "Army" : null));
        method_37063(this.nameField);

        this.listAreaX = innerX;
        this.listAreaY = barY + BUTTON_HEIGHT + 10;
        this.listAreaW = innerWidth;
        // The list fills the rest of the inner area; clampScroll reads this height right after.
        this.listAreaH = (innerY + innerHeight) - this.listAreaY;
    }

    private void buildList() {
        if (setNames.isEmpty()) {
            return;
        }

        int loadW = 60;
        int deleteW = 22;
        int gap = 4;

        for (int i = 0; i < setNames.size(); i++) {
            String name = setNames.get(i);
            // Rows start 4 px below the list top; with scrollY 0 the row at index 3 sits at
            // listAreaY + 79.
            int rowY = listAreaY + 4 + i * (ROW_HEIGHT + ROW_GAP) - scrollY;
            // Rows wholly outside the list area get no widgets. Partly visible rows keep their
            // labels, clipped by the scissor in renderScaled, but get buttons only when these do
            // not reach above the list area, over the save bar.
            if (rowY + ROW_HEIGHT < listAreaY || rowY > listAreaY + listAreaH) {
                continue;
            }

            // Controls are laid out right to left: delete button with a 6 px right margin, then
            // the load button 4 px to its left, then the star.
            int loadX = listAreaX + listAreaW - deleteW - gap - loadW - 6;
            int deleteX = listAreaX + listAreaW - deleteW - 6;
            int rowInteriorY = rowY + 1;
            int starX = loadX - gap - FavoriteStar.HIT_SIZE;
            // Centers the star vertically in the row; Math.max stops it rising above the row if
            // its hit size exceeds the row height.
            int starY = rowY + Math.max(0, (ROW_HEIGHT - FavoriteStar.HIT_SIZE) / 2);
            boolean buttonsFit = rowInteriorY >= listAreaY;

            StyledButton loadBtn = new StyledButton(
                    loadX, rowInteriorY, loadW, BUTTON_HEIGHT,
                    class_2561.method_43470("Load"),
                    b -> onLoad(name),
                    StyledButtonStyle.PANEL
            );
            if (buttonsFit) {
                method_37063(loadBtn);
            }

            StyledButton deleteBtn = new StyledButton(
                    deleteX, rowInteriorY, deleteW, BUTTON_HEIGHT,
                    class_2561.method_43470("x"),
                    b -> onDelete(name),
                    StyledButtonStyle.PANEL
            );
            if (buttonsFit) {
                method_37063(deleteBtn);
            }

            int labelX = listAreaX + 8;
            // The label stops one gap before the star; renderScaled trims the name to this width.
            int labelMaxW = starX - gap - labelX;
            rowLayouts.add(new RowLayout(name, rowY, labelX, rowInteriorY, labelMaxW, starX, starY));
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        syncRuntimeThemeColors();
        renderAdaptive(context, mouseX, mouseY, delta, this::renderScaled);
    }

    private void startWsmoothieOpenAnimationIfNeeded() {
        if (this.wsmoothieOpenTimeMs == 0L) {
            this.wsmoothieOpenTimeMs = System.currentTimeMillis();
        }
    }

    private void renderScaled(class_332 context, int mouseX, int mouseY, float delta) {
        // Records whether a transform was actually pushed so the finally block pops only in that
        // case.
        boolean wsAnimPushed = this.wsmoothieClosing
                ? WSmoothieAnimations.pushScreenExitTransform(context, this.wsmoothieCloseTimeMs, field_22789, field_22790)
                : WSmoothieAnimations.pushScreenTransform(context, this.wsmoothieOpenTimeMs, field_22789, field_22790);
        try {
            context.method_25296(guiX, guiY, guiX + guiWidth, guiY + guiHeight, PANEL_BG_TOP, PANEL_BG_BOTTOM);
            drawBorder(context, guiX, guiY, guiWidth, guiHeight, PANEL_BORDER);

            context.method_27535(field_22793, class_2561.method_43470("Variant Sets"),
                    innerX + 70, innerY + 6, TEXT_PRIMARY);

            String summary = setNames.isEmpty()
                    ? "No saved sets yet"
                    : (setNames.size() + " saved");
            // A trailing asterisk marks a loaded set with unsaved edits.
            if (this.cfg.currentSetName() != null) {
                String mod = this.cfg.isCurrentSetModified() ? " *" : "";
                summary += "  •  loaded: " + this.cfg.currentSetName() + mod;
            }
            context.method_27535(field_22793, class_2561.method_43470(summary),
                    innerX + 190, innerY + 6, TEXT_MUTED);

            context.method_25294(listAreaX, listAreaY, listAreaX + listAreaW, listAreaY + listAreaH, CARD_FILL);
            drawBorder(context, listAreaX, listAreaY, listAreaW, listAreaH, CARD_BORDER);

            if (setNames.isEmpty()) {
                String msg = "No saved sets yet. Type a name above and click Save as...";
                int w = field_22793.method_1727(msg);
                context.method_27535(field_22793, class_2561.method_43470(msg),
                        listAreaX + (listAreaW - w) / 2,
                        listAreaY + listAreaH / 2 - 4, TEXT_MUTED);
            }

            // Widgets are drawn over the panel background but before the clipped row labels and
            // stars.
            super.method_25394(context, mouseX, mouseY, delta);

            // The clip sits 1 px inside the list border, so partly visible rows cannot paint over
            // the border or the save bar.
            context.method_44379(listAreaX + 1, listAreaY + 1,
                    listAreaX + listAreaW - 1, listAreaY + listAreaH - 1);

            // Holds the tooltip of the hovered star; it is drawn only after the clip is ended so
            // it is not cut off.
            class_2561 favoriteTooltip = null;
            for (RowLayout row : rowLayouts) {
                int interiorY = row.interiorY;
                int textY = interiorY + (BUTTON_HEIGHT - 9) / 2;
                String shown = field_22793.method_27523(row.name, row.labelMaxW);
                context.method_27535(field_22793, class_2561.method_43470(shown),
                        row.labelX, textY, TEXT_PRIMARY);
                String favoriteKey = PickerFavorites.variantSetKey(row.name);
                boolean favorite = PickerFavorites.isFavorite(PickerFavorites.VARIANT_SETS, favoriteKey);
                boolean starHovered = FavoriteStar.contains(row.starX, row.starY, mouseX, mouseY);
                FavoriteStar.draw(context, row.starX, row.starY, favorite, starHovered);
                if (starHovered) {
                    favoriteTooltip = class_2561.method_43470(
                            favorite ? "Remove from favorites" : "Add to favorites");
                }

                // The separator goes 1 px below the row and is skipped once it would fall on or
                // past the list's bottom edge.
                int sepY = row.rowY + ROW_HEIGHT + 1;
                if (sepY < listAreaY + listAreaH) {
                    context.method_25294(listAreaX + 4, sepY, listAreaX + listAreaW - 4, sepY + 1, EditorColors.DIVIDER);
                }
            }

            context.method_44380();

            if (favoriteTooltip != null) {
                context.method_51438(field_22793, favoriteTooltip, mouseX, mouseY);
            }
        } finally {
            if (wsAnimPushed) {
                WSmoothieAnimations.popScreenTransform(context);
            }
        }

        // Finishing the close here, after the finally block, means the parent screen is set only
        // after this frame's transform has been popped.
        if (this.wsmoothieClosing && !WSmoothieAnimations.screenExitActive(this.wsmoothieCloseTimeMs)) {
            wsmoothieActuallyClose();
        }
    }

    private void onSaveAs() {
        String raw = this.nameField.method_1882();
        // Blank or invalid names, as judged by VariantSetStorage.isValidName, are ignored without
        // feedback.
        String name = raw == null ? "" : raw.trim();
        if (!VariantSetStorage.isValidName(name)) {
            return;
        }
        // The prompt appears only when another set already has this name; the check ignores case,
        // so with "Army" loaded, saving as "army" writes without asking.
        if (VariantSetStorage.exists(name) && !name.equalsIgnoreCase(this.cfg.currentSetName())) {
            askConfirm(
                    class_2561.method_43470("A set named '" + name + "' already exists."),
                    class_2561.method_43470("Overwrite"),
                    () -> commitSave(name));
        } else {
            commitSave(name);
        }
    }

    /**
     * Writes back to the loaded set without a prompt.
     */
    private void onSaveOverwrite() {
        String name = this.cfg.currentSetName();
        if (name == null) {
            return;
        }
        commitSave(name);
    }

    private void commitSave(String name) {
        // On a failed write nothing else changes, so the config keeps its previous synced state.
        boolean ok = VariantSetStorage.saveSet(name, this.cfg.variants());
        if (!ok) {
            return;
        }
        // The synced snapshot is built from the same variants just written, then the config is
        // saved, the field emptied and the screen rebuilt so the new name appears in the list.
        this.cfg.markSetSynced(name, VariantSetStorage.variantsToNbt(this.cfg.variants()));
        this.cfg.save();
        this.nameField.method_1852("");
        method_25426();
    }

    /**
     * Confirmation is asked only when the live variants have unsaved edits.
     */
    private void onLoad(String name) {
        if (this.cfg.isCurrentSetModified()) {
            askConfirm(
                    class_2561.method_43470("Loading '" + name + "' will discard unsaved edits to the current variants."),
                    class_2561.method_43470("Load"),
                    () -> commitLoad(name));
        } else {
            commitLoad(name);
        }
    }

    private void commitLoad(String name) {
        // readVariants returns an empty list for a missing or unreadable set, so loading such a
        // set replaces the live variants with none.
        List<Variant> loaded = VariantSetStorage.readVariants(name);
        this.cfg.setVariants(loaded);
        this.cfg.markSetSynced(name, VariantSetStorage.variantsToNbt(loaded));
        this.cfg.save();
        // Closing goes through the animated close, not straight to the parent.
        method_25419();
    }

    /**
     * Deletion always asks for confirmation.
     */
    private void onDelete(String name) {
        askConfirm(
                class_2561.method_43470("Permanently delete '" + name + "'? This can't be undone."),
                class_2561.method_43470("Delete"),
                () -> commitDelete(name));
    }

    private void commitDelete(String name) {
        // deleteIfExists yields false when the file is already gone, so a vanished set leaves
        // favorites and the config untouched.
        boolean ok = VariantSetStorage.deleteSet(name);
        if (!ok) {
            return;
        }
        String favoriteKey = PickerFavorites.variantSetKey(name);
        // Toggle flips the flag, so it is only called when the set is currently a favorite.
        if (PickerFavorites.isFavorite(PickerFavorites.VARIANT_SETS, favoriteKey)) {
            PickerFavorites.toggle(PickerFavorites.VARIANT_SETS, favoriteKey);
        }
        // Unlike the Save-as check, this comparison is case-sensitive.
        if (name.equals(this.cfg.currentSetName())) {
            this.cfg.clearCurrentSet();
            this.cfg.save();
        }
        method_25426();
    }

    private void askConfirm(class_2561 message, class_2561 confirmLabel, Runnable onYes) {
        // Without a client instance the action is dropped and onYes never runs.
        if (this.field_22787 == null) {
            return;
        }
        this.field_22787.method_1507(new NpcPresetConfirmScreen(
                this,
                message,
                confirmLabel,
                class_2561.method_43470("Cancel"),
                yes -> {
                    if (yes) {
                        onYes.run();
                    }
                }));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        mouseX = adaptiveMouse(mouseX);
        mouseY = adaptiveMouse(mouseY);
        // The hit test uses adapted coordinates, matching the scaled layout.
        if (mouseX >= listAreaX && mouseX <= listAreaX + listAreaW
                && mouseY >= listAreaY && mouseY <= listAreaY + listAreaH) {
            int step = 50;
            // Each notch moves 50 px; a vertical value of -1 from scrollY 0 gives 50 before
            // clamping.
            scrollY = Math.max(0, scrollY - (int) Math.round(vertical * step));
            clampScroll();
            // Button positions are fixed when built, so scrolling rebuilds every widget.
            method_25426();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        class_11909 adapted = adaptiveClick(click);
        // Only button 0 checks the stars; other buttons and star misses go to the widgets.
        if (adapted.method_74245() == 0) {
            for (RowLayout row : rowLayouts) {
                if (FavoriteStar.contains(row.starX, row.starY, adapted.comp_4798(), adapted.comp_4799())) {
                    PickerFavorites.toggle(PickerFavorites.VARIANT_SETS,
                            PickerFavorites.variantSetKey(row.name));
                    // Toggling a favorite reorders the list, so scroll returns to the top before
                    // the rebuild.
                    scrollY = 0;
                    method_25426();
                    return true;
                }
            }
        }
        return super.method_25402(adapted, doubleClick);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Converts the click into the scaled layout's coordinates before the widgets see it.
        return super.method_25406(adaptiveClick(click));
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return super.method_25403(adaptiveClick(click), adaptiveDelta(deltaX), adaptiveDelta(deltaY));
    }

    private void clampScroll() {
        int contentH = setNames.size() * (ROW_HEIGHT + ROW_GAP);
        // The visible height is listAreaH minus 8, at least 20; with 20 sets (500 px) and
        // listAreaH 300 the maximum is 500 - 292 = 208, and an empty list gives 0.
        int max = Math.max(0, contentH - Math.max(20, listAreaH - 8));
        if (scrollY > max) {
            scrollY = max;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        // Keeps max - 1 characters, trims them and adds an ellipsis; "Skeleton Horde" with max 12
        // becomes "Skeleton Ho…".
        return s.length() <= max ? s : (s.substring(0, Math.max(0, max - 1)).trim() + "…");
    }

    private static void drawBorder(class_332 context, int x, int y, int w, int h, int color) {
        // Empty or negative sizes draw nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Four 1 px edges lie inside the rectangle: top, bottom, left, right.
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Positions captured in buildList so rendering and star clicks use the same coordinates as the
     * row's buttons.
     */
    private record RowLayout(String name, int rowY, int labelX, int interiorY,
                             int labelMaxW, int starX, int starY) {
    }
}
