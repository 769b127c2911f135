/*
 * Builds on the creative-inventory screen so that slot clicks either pick a stack or toggle it as
 * a favorite, and so that the grid's item list can show a favorites or filtered set instead of the
 * usual one. refreshPickerItems rewrites the handler's list from cached favorites or from a
 * filtered list built once. It runs before each background draw and after each favorite toggle.
 * replaceHandlerItems skips the write when the contents already match. A left-click pick stores a
 * stack and closes the screen, which returns to the parent. The stored stack reaches onPicked only
 * from method_25432. Init resets both cache flags, so re-initialising rebuilds them.
 */
package com.ralrilio.client.editor.ui;

import com.ralrilio.client.settings.PickerFavorites;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_481;
import net.minecraft.class_7699;
import net.minecraft.class_7706;

/**
 * Vanilla-style inventory item picker.
 *
 * Using {@link class_481} keeps Minecraft's creative inventory layout active:
 * search box, category tabs, scrolling item grid, and correct hotbar gaps.
 * Left-clicking an allowed item picks it, right-clicking toggles it as a
 * favorite, and an extra button switches between all items and favorites.
 */
public final class ItemPickerScreen extends class_481 {

    private final class_437 parent;
    private final Consumer<class_1799> onPicked;
    private final Predicate<class_1799> filter;
    private final boolean filteredDisplayOnly;
    private final boolean renderParentBehind;
    /**
     * Changed only by a left-click on an allowed slot, and read once in method_25432.
     */
    private class_1799 selectedStack = class_1799.field_8037;
    private boolean favoritesOnly;
    /**
     * Starts true so the first favorites view loads from PickerFavorites. Init, each right-click
     * toggle and entering favorites mode set it again.
     */
    private boolean favoritesDirty = true;
    /**
     * Stays false until the filtered list has been built once. Init clears it so a re-init scans
     * again.
     */
    private boolean filteredItemsInitialized;
    private StyledButton favoritesButton;
    /**
     * Holds a copy of the grid's list taken on entering favorites mode. It is put back on leaving
     * that mode and then dropped.
     */
    private List<class_1799> allItemsSnapshot = List.of();
    private List<class_1799> favoriteItems = List.of();
    private List<class_1799> filteredItems = List.of();

    public ItemPickerScreen(class_437 parent, Consumer<class_1799> onPicked,
                            class_7699 enabledFeatures, boolean operatorTabEnabled) {
        this(parent, onPicked, enabledFeatures, operatorTabEnabled, null, false);
    }

    public ItemPickerScreen(class_437 parent, Consumer<class_1799> onPicked,
                            class_7699 enabledFeatures, boolean operatorTabEnabled,
                            Predicate<class_1799> filter) {
        this(parent, onPicked, enabledFeatures, operatorTabEnabled, filter, false);
    }

    public ItemPickerScreen(class_437 parent, Consumer<class_1799> onPicked,
                            class_7699 enabledFeatures, boolean operatorTabEnabled,
                            Predicate<class_1799> filter, boolean filteredDisplayOnly) {
        this(parent, onPicked, enabledFeatures, operatorTabEnabled, filter, filteredDisplayOnly, false);
    }

    public ItemPickerScreen(class_437 parent, Consumer<class_1799> onPicked,
                            class_7699 enabledFeatures, boolean operatorTabEnabled,
                            Predicate<class_1799> filter, boolean filteredDisplayOnly,
                            boolean renderParentBehind) {
        // The superclass gets the player from class_310.method_1551().field_1724 as it is at
        // construction time.
        super(class_310.method_1551().field_1724, enabledFeatures, operatorTabEnabled);
        this.parent = parent;
        this.onPicked = onPicked;
        this.filter = filter;
        this.filteredDisplayOnly = filteredDisplayOnly;
        this.renderParentBehind = renderParentBehind;
    }

    @Override
    protected void method_25426() {
        // The superclass init runs first so the panel fields read below already hold current
        // values.
        super.method_25426();
        this.favoritesDirty = true;
        this.filteredItemsInitialized = false;

        int buttonWidth = 82;
        int buttonHeight = 18;
        // Right-aligns the button to field_2776 + field_2792 but keeps it at x 4 or more. For
        // example, 100 + 195 - 82 gives 213.
        int buttonX = Math.max(4, this.field_2776 + this.field_2792 - buttonWidth);
        // Places the button 3 px below field_2800 + field_2779, capped so it ends at least 4 px
        // above field_22790. For example, with a height of 240 and 200 + 166 + 3 = 369, y becomes
        // min(218, 369) = 218.
        int buttonY = Math.min(this.field_22790 - buttonHeight - 4, this.field_2800 + this.field_2779 + 3);
        this.favoritesButton = new StyledButton(buttonX, buttonY, buttonWidth, buttonHeight,
                class_2561.method_43473(), btn -> toggleFavoritesOnly(), StyledButtonStyle.PANEL);
        updateFavoritesButtonLabel();
        this.method_37063(this.favoritesButton);
    }

    @Override
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
        // Null slots, empty slots and player-inventory slots keep the superclass click handling
        // unchanged.
        if (slot == null || !slot.method_7681() || isPlayerInventorySlot(slot)) {
            super.method_2383(slot, slotId, button, actionType);
            return;
        }

        class_1799 candidate = slot.method_7677();
        // A null filter allows every stack. A disallowed stack, or a button other than 0 or 1,
        // matches neither branch below, so the click does nothing.
        boolean allowed = this.filter == null || this.filter.test(candidate);
        if (button == 1 && allowed) {
            String favoriteKey = PickerFavorites.itemKey(candidate);
            // A stack whose itemKey is null cannot be favorited, yet the right-click is still
            // consumed by the return.
            if (favoriteKey != null) {
                PickerFavorites.toggle(PickerFavorites.ITEMS, favoriteKey);
                this.favoritesDirty = true;
                refreshPickerItems();
            }
            return;
        }

        if (button == 0 && allowed) {
            // Keeps method_46651(1) of the candidate and closes. The callback is not called here
            // but later, from method_25432.
            this.selectedStack = candidate.method_46651(1);
            method_25419();
        }
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Refreshing first resets the grid whenever the superclass has refilled it since the last
        // draw.
        refreshPickerItems();
        renderParentBehind(context, delta);
        drawPickerBackdrop(context);
        // The layers are drawn in this order: parent, then backdrop, then the superclass content
        // on top.
        super.method_2389(context, delta, mouseX, mouseY);
    }

    /**
     * Replaces the superclass darkening pass with the same full-screen fill.
     */
    public void method_52752(class_332 context) {
        drawPickerBackdrop(context);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        drawFavoriteMarkers(context, mouseX, mouseY);

        // The hint sits 5 px below the favorites button's top. Without a button it sits 16 px
        // above field_2800, clamped to y 4.
        int hintX = Math.max(4, this.field_2776);
        int hintY = favoritesButton != null
                ? favoritesButton.method_46427() + 5
                : Math.max(4, this.field_2800 - 16);
        context.method_27535(this.field_22793, class_2561.method_43470("R-click: favorite"), hintX, hintY, 0xFF9AA3AD);
    }

    public void method_48267() {
        // No vanilla blur; the picker draws its own backdrop.
    }

    @Override
    public void method_25419() {
        // When a client exists, closing switches straight to the parent instead of running the
        // superclass close.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        } else {
            super.method_25419();
        }
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Only a stack stored by a left-click pick is passed on, and only when method_7960 returns
        // false for it.
        if (this.onPicked != null && this.selectedStack != null && !this.selectedStack.method_7960()) {
            this.onPicked.accept(this.selectedStack);
        }
    }

    private boolean isPlayerInventorySlot(class_1735 slot) {
        class_310 mc = class_310.method_1551();
        // Compares the slot's field_7871 by reference with the player's method_31548 result. It
        // returns false while there is no player.
        return slot != null && mc.field_1724 != null && slot.field_7871 == mc.field_1724.method_31548();
    }

    private void drawPickerBackdrop(class_332 context) {
        // Alpha 0xA0 lets the parent drawn behind show through. Alpha 0xE0 is used when no parent
        // is drawn.
        context.method_25294(0, 0, this.field_22789, this.field_22790,
                this.renderParentBehind ? 0xA0101010 : 0xE0101010);
    }

    private void renderParentBehind(class_332 context, float delta) {
        // The parent == this check stops the screen from drawing itself as its own parent.
        if (!this.renderParentBehind || this.parent == null || this.parent == this) {
            return;
        }
        // The mouse position is far off-screen so no parent widget shows as
        // hovered underneath the picker.
        this.parent.method_25394(context, -10000, -10000, delta);
    }

    private void toggleFavoritesOnly() {
        favoritesOnly = !favoritesOnly;
        if (favoritesOnly) {
            // The snapshot is taken before favorites overwrite the grid, so leaving the mode
            // restores whatever list was showing.
            allItemsSnapshot = copyStacks(this.field_2797.field_2897);
            favoritesDirty = true;
            refreshPickerItems();
        } else {
            // Restores the snapshot rather than rebuilding; filteredItemsInitialized stays true,
            // so the filtered list is not rebuilt.
            replaceHandlerItems(allItemsSnapshot);
            allItemsSnapshot = List.of();
        }
        updateFavoritesButtonLabel();
    }

    private void updateFavoritesButtonLabel() {
        if (this.favoritesButton != null) {
            this.favoritesButton.method_25355(class_2561.method_43470(this.favoritesOnly ? "All items" : "Favorites"));
        }
    }

    private void refreshPickerItems() {
        if (favoritesOnly) {
            if (favoritesDirty) {
                // Favorites are reloaded only when dirty, and the same filter is passed to
                // collectFavoriteItems.
                favoriteItems = copyStacks(PickerFavorites.collectFavoriteItems(filter));
                favoritesDirty = false;
            }
            replaceHandlerItems(favoriteItems);
            return;
        }
        // The filtered list is built once; the grid is reset to it whenever vanilla refills it.
        if (filteredDisplayOnly && filter != null) {
            if (filteredItemsInitialized) {
                replaceHandlerItems(filteredItems);
                return;
            }
            // This branch runs only with filteredDisplayOnly set and a non-null filter; otherwise
            // the superclass list is left alone. The LinkedHashMap keyed by method_7909 keeps the
            // first match per key in group order, so a later group's duplicate is dropped.
            Map<class_1792, class_1799> matching = new LinkedHashMap<>();
            for (class_1761 group : class_7706.method_47335()) {
                for (class_1799 stack : group.method_47313()) {
                    if (stack != null && !stack.method_7960() && filter.test(stack)) {
                        matching.putIfAbsent(stack.method_7909(), stack.method_46651(1));
                    }
                }
            }
            filteredItems = copyStacks(new ArrayList<>(matching.values()));
            replaceHandlerItems(filteredItems);
            filteredItemsInitialized = true;
        }
    }

    private void replaceHandlerItems(List<class_1799> stacks) {
        List<class_1799> safeStacks = stacks != null ? stacks : List.of();
        // An equal list skips the clear, the copy and the method_2473(0.0f) call. Without this
        // check they would run on every refresh.
        if (sameItemList(this.field_2797.field_2897, safeStacks)) {
            return;
        }
        this.field_2797.field_2897.clear();
        this.field_2797.field_2897.addAll(copyStacks(safeStacks));
        this.field_2797.method_2473(0.0f);
    }

    private static boolean sameItemList(List<class_1799> left, List<class_1799> right) {
        // Null lists or lists of different sizes count as different. Otherwise method_31577 must
        // hold at every index.
        if (left == null || right == null || left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            if (!class_1799.method_31577(left.get(i), right.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static List<class_1799> copyStacks(List<class_1799> stacks) {
        // Null or empty input gives List.of(). Otherwise a new list is built without null entries
        // or entries where method_7960 is true.
        if (stacks == null || stacks.isEmpty()) {
            return List.of();
        }
        List<class_1799> copies = new ArrayList<>(stacks.size());
        for (class_1799 stack : stacks) {
            if (stack != null && !stack.method_7960()) {
                copies.add(stack.method_46651(1));
            }
        }
        return copies;
    }

    private void drawFavoriteMarkers(class_332 context, int mouseX, int mouseY) {
        // Draws a diamond at slotX + 10, slotY with size 5 on each grid slot that is a favorite or
        // under the mouse. It is filled only for favorites.
        for (class_1735 slot : this.field_2797.field_7761) {
            if (slot == null || !slot.method_7681() || isPlayerInventorySlot(slot)) {
                continue;
            }
            int slotX = this.field_2776 + slot.field_7873;
            int slotY = this.field_2800 + slot.field_7872;
            // Hover uses a 16 px square from the slot's corner. For example, a slot at x 50 covers
            // x 50 to 65.
            boolean hovered = mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16;
            String favoriteKey = PickerFavorites.itemKey(slot.method_7677());
            boolean favorite = favoriteKey != null && PickerFavorites.isFavorite(PickerFavorites.ITEMS, favoriteKey);
            if (favorite || hovered) {
                FavoriteStar.drawDiamond(context, slotX + 10, slotY, 5, favorite);
            }
        }
    }
}
