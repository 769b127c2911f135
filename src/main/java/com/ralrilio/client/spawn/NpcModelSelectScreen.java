/*
 * Picks a model for an NPC to spawn at the position and yaw given to the constructor, sends it to
 * the server, and returns to the parent screen. The Steve button sends a SpawnNpcPayload; Alex, a
 * mob row or a pick from CustomModelSelectScreen send a SpawnPresetPayload carrying NBT text of
 * RalriLioData.DEFAULT with that model. The mob list is built once from the entity registry,
 * refiltered on each search edit, and shown as a scrollable dropdown between the search field and
 * the button row. method_25426 computes the layout fields that mobRowAt, drawMobList and the
 * scroll handler read, and input coordinates pass through the adaptive helpers before any hit
 * test.
 */
package com.ralrilio.client.spawn;

import com.ralrilio.client.SearchMatcher;
import com.ralrilio.client.editor.CustomModelSelectScreen;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.SpawnNpcPayload;
import com.ralrilio.network.SpawnPresetPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3730;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public class NpcModelSelectScreen extends RalriLioAdaptiveScreen {
    private static final int MIN_LAYOUT_WIDTH = 360;
    private static final int MIN_LAYOUT_HEIGHT = 240;
    private static final int PANEL_BORDER_COLOR = 0xFF1E1E1E;
    private static final int PANEL_FILL_COLOR = 0xFF2A2A2A;
    private static final int PLACEHOLDER_COLOR = 0xFF6E6E6E;
    private static final int MOB_ROW_HEIGHT = 14;
    private static final int MOB_ROW_COLOR = 0xFF333333;
    private static final int MOB_TEXT_COLOR = 0xFFFFFFFF;

    private static final class_2960 STEVE_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
    private static final class_2960 ALEX_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/slim/alex.png");

    // 64x64 skin atlas layout.
    private static final int PLAYER_SKIN_SIZE = 64;
    /**
     * Face region starts at u=8, v=8 and its overlay layer at u=40, v=8, each 8 texels square;
     * drawPlayerFaceIcon draws both in that order.
     */
    private static final int FACE_U = 8;
    private static final int FACE_V = 8;
    private static final int FACE_SIZE = 8;
    private static final int FACE_HAT_U = 40;
    private static final int FACE_HAT_V = 8;

    /**
     * Screen shown again on close and handed to the custom model picker.
     */
    private final class_437 parent;
    /**
     * Position and yaw are copied into every spawn payload this screen sends.
     */
    private final class_243 spawnPos;
    private final float spawnYaw;

    private class_342 searchField;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int searchX;
    private int searchY;

    private class_4185 steveButton;
    private class_4185 alexButton;

    // The mobs dropdown: the living entity types of the registry, narrowed by the search field,
    // listed between the search field and the button row while it is open.
    private List<class_2960> mobTypes;
    /**
     * Starts empty so hit tests and drawing see no rows until filterMobs first runs.
     */
    private List<class_2960> shownMobs = List.of();
    /**
     * Flipped by the mobs button and forced on by any edit to the search field.
     */
    private boolean mobListOpen;
    /**
     * Index of the first shown entry, kept between 0 and the shown count minus mobListRows.
     */
    private int mobScroll;
    private int mobListX;
    private int mobListY;
    private int mobListWidth;
    private int mobListRows;

    public NpcModelSelectScreen(class_437 parent, class_243 spawnPos, float spawnYaw) {
        super(class_2561.method_43470("Model Selection"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.parent = parent;
        this.spawnPos = spawnPos;
        this.spawnYaw = spawnYaw;
    }

    @Override
    protected void method_25426() {
        applyAdaptiveLayoutSize();

        int margin = 40;
        // Panel width is the window width less 80, held between 280 and 360: a width of 500 gives
        // 360, a width of 300 gives 280. Height is the window height less 120, held between 160
        // and 220.
        panelWidth = Math.min(360, Math.max(280, field_22789 - margin * 2));
        panelHeight = Math.min(220, Math.max(160, field_22790 - 120));

        panelX = (field_22789 - panelWidth) / 2;
        panelY = (field_22790 - panelHeight) / 2;

        int padding = 12;
        int searchHeight = 20;
        searchX = panelX + padding;
        searchY = panelY + padding;

        int searchWidth = panelWidth - padding * 2;
        searchField = new class_342(field_22793, searchX, searchY, searchWidth, searchHeight, class_2561.method_43470("search"));
        // Typing opens the dropdown and refilters, which also reclamps the scroll offset.
        searchField.method_1863(text -> {
            mobListOpen = true;
            filterMobs();
        });
        method_37063(searchField);
        method_48265(searchField);

        int rowHeight = 32;
        int gap = 8;
        int squareSize = rowHeight;
        int rowY = panelY + panelHeight - padding - rowHeight;

        // Space left after three 32-pixel squares and three 8-pixel gaps; with a 360-wide panel
        // that is 360 - 24 - 96 - 24 = 216, and a 280-wide panel gives 136.
        int firstDropdownWidth = panelWidth - padding * 2 - squareSize * 3 - gap * 3;
        if (firstDropdownWidth < 100) {
            firstDropdownWidth = 100;
        }

        // Row from left to right: Steve square, Alex square, mobs button, then the "C" square,
        // each separated by one gap.
        int steveX = panelX + padding;
        int alexX = steveX + squareSize + gap;
        int firstDropdownX = alexX + squareSize + gap;
        int customModelsX = firstDropdownX + firstDropdownWidth + gap;

        steveButton = class_4185.method_46430(class_2561.method_43473(), button -> spawnSteve())
            .method_46434(steveX, rowY, squareSize, squareSize)
            .method_46431();

        // Alex spawns the default model with its player model set to ALEX, through the preset
        // payload rather than the Steve one.
        alexButton = class_4185.method_46430(class_2561.method_43473(), button -> spawnModel(ModelData.DEFAULT.withPlayerModel(ModelData.PlayerModel.ALEX)))
            .method_46434(alexX, rowY, squareSize, squareSize)
            .method_46431();

        // Toggles the dropdown and refilters so the scroll offset is clamped against the current
        // matches.
        class_4185 firstDropdown = class_4185.method_46430(class_2561.method_43470("Minecraft mobs v"), button -> {
                mobListOpen = !mobListOpen;
                filterMobs();
            })
            .method_46434(firstDropdownX, rowY, firstDropdownWidth, squareSize)
            .method_46431();

        // The custom model picker returns to this screen's parent, as a spawn from here does.
        class_4185 customModels = class_4185.method_46430(class_2561.method_43470("C"), button -> field_22787.method_1507(
                new CustomModelSelectScreen(parent, id -> sendSpawn(new ModelData(ModelData.CUSTOM_TYPE, id, ModelData.DEFAULT_PLAYER_MODEL)))))
            .method_46434(customModelsX, rowY, squareSize, squareSize)
            .method_46431();

        method_37063(steveButton);
        method_37063(alexButton);
        method_37063(firstDropdown);
        method_37063(customModels);

        mobListX = searchX;
        mobListY = searchY + searchHeight + 4;
        mobListWidth = searchWidth;
        // Rows fill the space from 4 pixels under the search field to 4 pixels above the button
        // row: with panelY 90 and height 220, mobListY is 126, rowY is 266, and (266 - 4 - 126) /
        // 14 gives 9 rows, never fewer than one.
        mobListRows = Math.max(1, (rowY - 4 - mobListY) / MOB_ROW_HEIGHT);
        // The first call builds mobTypes and reads the client's field_1687, so the screen must be
        // opened while that world is set.
        filterMobs();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        renderAdaptive(context, mouseX, mouseY, delta, (ctx, actualMouseX, actualMouseY, actualDelta) -> {
            super.method_25394(ctx, actualMouseX, actualMouseY, actualDelta);
            // Icons are drawn after the widgets so they sit on top of the label-less Steve and
            // Alex buttons.
            drawPlayerFaceIcon(ctx, steveButton, STEVE_TEXTURE);
            drawPlayerFaceIcon(ctx, alexButton, ALEX_TEXTURE);
            // The dropdown is drawn after the widgets so it covers anything beneath it.
            drawMobList(ctx);

            // Placeholder text shows only while the field is empty and method_25370 reports false.
            if (searchField != null && searchField.method_1882().isEmpty() && !searchField.method_25370()) {
                ctx.method_25303(field_22793, "search",
                    searchX + 4, searchY + 6, PLACEHOLDER_COLOR);
            }
        });
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Fills the whole panel with the border color, then a fill inset by one pixel, leaving a
        // one-pixel frame.
        context.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, PANEL_BORDER_COLOR);
        context.method_25294(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + panelHeight - 1, PANEL_FILL_COLOR);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Converted once so both the row hit test and the widgets receive the same adapted
        // coordinates.
        click = adaptiveClick(click);
        int row = mobRowAt(click.comp_4798(), click.comp_4799());
        if (row >= 0) {
            // A click on an empty row past the last match is still consumed, so it never reaches
            // widgets under the open dropdown.
            if (mobScroll + row < shownMobs.size()) {
                spawnModel(new ModelData(ModelData.ENTITY_TYPE, shownMobs.get(mobScroll + row).toString(), ModelData.DEFAULT_PLAYER_MODEL));
            }
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mobRowAt(adaptiveMouse(mouseX), adaptiveMouse(mouseY)) >= 0) {
            // Moves one row per wheel event whatever its amount, toward the start for positive
            // amounts. The upper limit is shown count minus rows, e.g. 30 matches and 9 rows allow
            // offsets 0 to 21; with fewer matches than rows the outer max keeps it at 0.
            mobScroll = Math.max(0, Math.min(shownMobs.size() - mobListRows, mobScroll - (int) Math.signum(verticalAmount)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /** The open dropdown's row under the point, or -1. */
    private int mobRowAt(double x, double y) {
        // The lower edge is checked through the row count below, so a closed list never reports a
        // row.
        if (!mobListOpen || x < mobListX || x >= mobListX + mobListWidth || y < mobListY) {
            return -1;
        }
        // Example: a point 30 pixels under mobListY falls in row 30 / 14 = 2.
        int row = (int) ((y - mobListY) / MOB_ROW_HEIGHT);
        return row < mobListRows ? row : -1;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return super.method_25406(adaptiveClick(click));
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return super.method_25403(adaptiveClick(click), adaptiveDelta(offsetX), adaptiveDelta(offsetY));
    }

    /**
     * Returning to the parent replaces the default close; without a client nothing happens.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    /**
     * The registry's living entity types but the mod's own NPCs (those its entity type creates in
     * the client world), in id order, whose id matches the search.
     */
    private void filterMobs() {
        // Built once per screen: each registry entry creates a throwaway entity in the client
        // world with class_3730.field_16462 only to test its class, and the entity is not kept.
        if (mobTypes == null) {
            mobTypes = new ArrayList<>();
            for (var entry : class_7923.field_41177.method_29722()) {
                if (entry.getValue().method_5883(field_22787.field_1687, class_3730.field_16462) instanceof class_1309 living
                        && !(living instanceof RalriLioEntity)) {
                    mobTypes.add(entry.getKey().method_29177());
                }
            }
            // Sorted by the full id string, so namespace decides before path.
            mobTypes.sort(java.util.Comparator.comparing(class_2960::toString));
        }
        SearchMatcher.Query query = SearchMatcher.compile(searchField.method_1882());
        shownMobs = mobTypes.stream().filter(id -> query.matches(id.toString())).toList();
        // Reclamps so a shorter match list does not leave the offset past its end.
        mobScroll = Math.max(0, Math.min(mobScroll, shownMobs.size() - mobListRows));
    }

    private void drawMobList(class_332 context) {
        if (!mobListOpen) {
            return;
        }
        // The backdrop covers all rows even when fewer matches exist.
        context.method_25294(mobListX, mobListY, mobListX + mobListWidth, mobListY + mobListRows * MOB_ROW_HEIGHT, PANEL_BORDER_COLOR);
        if (shownMobs.isEmpty()) {
            context.method_25303(field_22793, "No mobs found", mobListX + 4, mobListY + 3, PLACEHOLDER_COLOR);
        }
        // Stops at the last visible row or at the end of the matches, whichever comes first.
        for (int row = 0; row < mobListRows && mobScroll + row < shownMobs.size(); row++) {
            int y = mobListY + row * MOB_ROW_HEIGHT;
            // Each row fill stops one pixel short of the next row, leaving a backdrop-colored line
            // between entries.
            context.method_25294(mobListX, y, mobListX + mobListWidth, y + MOB_ROW_HEIGHT - 1, MOB_ROW_COLOR);
            context.method_25303(field_22793, shownMobs.get(mobScroll + row).toString(), mobListX + 4, y + 3, MOB_TEXT_COLOR);
        }
    }

    /** Spawns an NPC of that model, then closes back to the parent. */
    private void spawnModel(ModelData model) {
        sendSpawn(model);
        method_25419();
    }

    /**
     * Sends the stored position and yaw with that model's NPC data: SpawnNpcPayload carries no
     * model, SpawnPresetPayload carries the data.
     */
    private void sendSpawn(ModelData model) {
        // Only the model differs from RalriLioData.DEFAULT; the NBT is encoded with the world's
        // method_30349 result and sent as its string form.
        String data = RalriLioData.DEFAULT.withModel(model).toNbt(field_22787.field_1687.method_30349()).toString();
        ClientPlayNetworking.send(new SpawnPresetPayload(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350, spawnYaw, data));
    }

    private void spawnSteve() {
        ClientPlayNetworking.send(new SpawnNpcPayload(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350, spawnYaw));
        method_25419();
    }

    private void drawPlayerFaceIcon(class_332 context, class_4185 button, class_2960 texture) {
        if (button == null || texture == null) {
            return;
        }

        int inset = 4;
        // Icon fills the button less a 4-pixel inset on each side, at least 8: a 32-pixel button
        // gives 24.
        int iconSize = Math.max(8, Math.min(button.method_25368(), button.method_25364()) - inset * 2);
        int iconX = button.method_46426() + (button.method_25368() - iconSize) / 2;
        int iconY = button.method_46427() + (button.method_25364() - iconSize) / 2;

        // Scales the whole 64-texel atlas so one texel becomes scale pixels: for a 24-pixel icon
        // scale is 3, the atlas is drawn 192 wide, and the offset 8 * 3 = 24 with a 24-pixel span
        // selects texels 8 to 16.
        float scale = iconSize / (float) FACE_SIZE;
        int scaledSkinSize = PLAYER_SKIN_SIZE * iconSize / FACE_SIZE;
        context.method_25290(class_10799.field_56883, texture, iconX, iconY,
            FACE_U * scale, FACE_V * scale,
            iconSize, iconSize,
            scaledSkinSize, scaledSkinSize);

        // Overlay layer drawn at the same place on top of the face.
        context.method_25290(class_10799.field_56883, texture, iconX, iconY,
            FACE_HAT_U * scale, FACE_HAT_V * scale,
            iconSize, iconSize,
            scaledSkinSize, scaledSkinSize);
    }
}
