package com.ralrilio.client.editor;
import com.ralrilio.client.batch.BatchScreenshotConfig;
import com.ralrilio.client.batch.BatchScreenshotRunner;
import com.ralrilio.client.batch.FabrishotBridge;
import com.ralrilio.client.batch.ShaderpackDiscovery;
import com.ralrilio.client.batch.WemCutoutSupport;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3532;

public final class BatchScreenshotScreen extends RalriLioAdaptiveScreen {

    /** Persisted batch screenshot config. */
    private final BatchScreenshotConfig cfg;

    /** Horizontal layout state. */
    private int sidebarWidth = lastSidebarWidth;
    private int npcSlideWidth = lastNpcSlideWidth;
    /**
     * Zero means the open animation has not started yet.
     */
    private long wsmoothieOpenTimeMs;

    /** Live in-memory state, written back to cfg before a run. */
    private BatchScreenshotConfig.ResolutionPreset resolutionPreset;
    private boolean viewportSelected;
    private boolean includeMergedRender;
    private boolean includeEmptyRender;
    private boolean wemCutoutEnabled;
    private String selectedWemCutoutShaderId;
    private String outputDirectoryPath;
    private final Set<UUID> selectedCameraUuids = new LinkedHashSet<>();
    private final Set<String> selectedShaderIds = new LinkedHashSet<>();
    private final Set<UUID> selectedNpcUuids = new LinkedHashSet<>();

    /** Source data. */
    private List<ShaderpackDiscovery.Entry> shaders = List.of();
    private List<NpcTileEntry> npcs = List.of();
    private List<WemCutoutSupport.Profile> wemCutoutProfiles = List.of();
    private WemCutoutSupport.Profile wemCutoutProfile;

    /** Selected tag groups and per-group shader overrides. */
    private final Set<String> selectedTagGroups = new LinkedHashSet<>();
    /**
     * This maps a tag group key to that group's own shader set, which replaces the batch selection
     * for that group.
     */
    private final Map<String, LinkedHashSet<String>> groupShaderOverrides = new LinkedHashMap<>();
    private boolean wemProfilePopupOpen;
    private int wemProfilePopupScroll;

    /** Pre-flight confirmation modal. */
    private boolean preflightOpen = false;

    /** Layout metrics for the current screen size. */
    private int guiWidth;
    private int innerX;
    private int innerWidth;
    private int leftX, rightX;
    private int leftColumnWidth, rightColumnWidth;
    private int sourceCardY, sourceCardH;
    private int outputRowY, footerY;
    private ScrollArea activeScrollbarDrag;

    /** Widgets we must reference after init(). */
    private StyledTextField globalDelayField;
    private StyledTextField outputPathField;
    private StyledButton runButton, cancelButton;
    private StyledButton resetOutputButton;
    private StyledButton openOutputButton;
    private StyledButton selectAllNpcsButton, clearNpcsButton;
    private StyledButton wemCutoutButton;
    private StyledButton wemCutoutPickerButton;
    private final List<StyledButton> resolutionTabs = new ArrayList<>();

    private boolean npcSlidePanelOpen = false;
    private StyledButton npcSlideToggleButton;

    private enum ScrollArea {
        SOURCES,
        SHADERS,
        NPCS,
        SHADER_POPUP,
        WEM_PROFILE_POPUP
    }

    private record ShaderFooterLayout(int y, int wemX, int wemButtonW, int wemPickerX, int wemPickerW, int delayLabelX,
            String delayLabel, int delayFieldX, int delayFieldW) {}

    private record NpcTileEntry(UUID uuid, String label, double distance, RalriLioEntity entity, RalriLioData data,
            class_2338 blockPos, boolean isBlock) {}

    private enum StyledButtonStyle {
        PANEL,
        TAB,
        TOGGLE,
        PRIMARY
    }

    private int clampedSidebarWidth(int desired) {
        // The sidebar never exceeds 500 px, and its floor of 260 px drops to whatever the screen
        // allows. With the NPC drawer open, up to 260 px is kept free for it. Example: on a 400 px
        // screen with the drawer open, the reserve is 180 and both min and max are 220, so the
        // result is 220. With the drawer closed, max is 380 and min is 260.
        int absoluteMin = Math.min(220, Math.max(1, field_22789));
        // Leave room for the NPC drawer when it is open.
        int drawerReserve = npcSlidePanelOpen ? Math.min(260, Math.max(0, field_22789 - absoluteMin)) : 0;
        int screenMax = npcSlidePanelOpen ? Math.max(absoluteMin, field_22789 - drawerReserve)
                : Math.max(absoluteMin, field_22789 - 20);
        int max = Math.min(500, screenMax);
        int min = Math.min(260, max);
        return class_3532.method_15340(desired, min, max);
    }

    private int clampedNpcSlideWidth(int desired, int availableWidth) {
        // Negative space counts as zero. The minimum is capped at the maximum, so the clamp range
        // is never inverted. For example, 200 px available gives exactly 200.
        int available = Math.max(0, availableWidth);
        int max = Math.min(560, available);
        int min = Math.min(260, max);
        return class_3532.method_15340(desired, min, max);
    }

    private int currentPanelSlideWidth() {
        return guiWidth + (npcSlidePanelOpen ? rightColumnWidth : 0);
    }

    private int panelNpcToggleY() {
        // This is the 22 px toggle height plus a 6 px gap above the footer buttons.
        return footerY - 22 - 6;
    }

    private int panelOutputRowY() {
        // The output row, 18 px high with a 6 px gap, sits directly above the NPC toggle.
        return panelNpcToggleY() - 18 - 6;
    }

    private int panelFooterSummaryY() {
        // The summary line sits one font line plus 4 px above the output row.
        return outputRowY - field_22793.field_2000 - 4;
    }

    private void buildWidgets() {
        resolutionTabs.clear();
        // In panel mode with the drawer closed, no NPC action buttons exist. The fields are nulled
        // so that code checking them sees no stale widgets from a previous build.
        if (isPanelMode() && !npcSlidePanelOpen) {
            selectAllNpcsButton = null;
            clearNpcsButton = null;
        } else {
            int actionY = npcActionButtonsY();
            // The two NPC buttons split the column after 10 px padding on each side and a 6 px
            // gap. For example, a 300 px column gives 137 px each. The floor of 1 keeps the width
            // positive on very narrow columns.
            int actionW = Math.max(1, (rightColumnWidth - 20 - 6) / 2);
            selectAllNpcsButton = new StyledButton(rightX + 10, actionY, actionW, 18,
                    class_2561.method_43470("Select All"), b -> selectAllNpcs(), StyledButtonStyle.PANEL);
            method_37063(selectAllNpcsButton);
            clearNpcsButton = new StyledButton(rightX + 10 + actionW + 6, actionY, actionW, 18,
                    class_2561.method_43470("Clear"), b -> clearNpcSelection(), StyledButtonStyle.PANEL);
            method_37063(clearNpcsButton);
            syncNpcActionButtonBounds();
        }
        ShaderFooterLayout shaderFooter = shaderFooterLayout();
        globalDelayField = new StyledTextField(field_22793, shaderFooter.delayFieldX(), shaderFooter.y(),
                shaderFooter.delayFieldW(), 18, class_2561.method_43470("Delay (ms)"));
        globalDelayField.method_1880(6);
        globalDelayField.method_1852(Integer.toString(cfg.defaultDelayMs()));
        // Only digits may be typed, and length is capped at 6 above.
        globalDelayField.method_1890(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
        globalDelayField.method_1863(s -> {
            try {
                // Clearing the field leaves the previous delay in the config.
                if (!s.isEmpty()) {
                    cfg.setDefaultDelayMs(Integer.parseInt(s));
                }
            } catch (NumberFormatException e) {
                // Keep the previous delay when the text is not a valid number.
            }
        });
        wemCutoutButton = new StyledButton(shaderFooter.wemX(), shaderFooter.y(), shaderFooter.wemButtonW(), 18,
                class_2561.method_43470("WEM Cutout"), b -> toggleWemCutout(), StyledButtonStyle.TOGGLE);
        method_37063(wemCutoutButton);
        wemCutoutPickerButton = new StyledButton(shaderFooter.wemPickerX(), shaderFooter.y(), shaderFooter.wemPickerW(),
                18, class_2561.method_43470("v"), b -> toggleWemProfilePopup(), StyledButtonStyle.TAB);
        method_37063(wemCutoutPickerButton);
        method_37063(globalDelayField);
        // This runs only after both WEM buttons exist, because it returns early while
        // wemCutoutButton is null.
        updateWemCutoutButtonState();
        int resLabelW = field_22793.method_1727("Resolution:");
        int resY = sourceCardY + sourceCardH - 10 - 18;
        int resX = leftX + 10;
        int resTabGap = 6;
        // Two resolution tabs follow the label with an 8 px gap, a 6 px gap between them and 10 px
        // padding. For example, a 260 px column with a 60 px label gives 83 px tabs. If the 58 px
        // floor would overflow the column, the width is recomputed with a 48 px floor.
        int resTabW = Math.max(58, (leftColumnWidth - 20 - resLabelW - 8 - resTabGap) / 2);
        int resTabsX = resX + resLabelW + 8;
        int resTabsY = resY;
        if (resTabsX + resTabW * 2 + resTabGap > leftX + leftColumnWidth - 10) {
            resTabW = Math.max(48, (leftX + leftColumnWidth - 10 - resTabsX - resTabGap) / 2);
        }
        StyledButton defaultTab = new StyledButton(resTabsX, resTabsY, resTabW, 18,
                class_2561.method_43470(labelFor(BatchScreenshotConfig.ResolutionPreset.WINDOW)),
                b -> setResolutionPreset(BatchScreenshotConfig.ResolutionPreset.WINDOW), StyledButtonStyle.TAB);
        defaultTab.setSelected(resolutionPreset == BatchScreenshotConfig.ResolutionPreset.WINDOW);
        method_37063(defaultTab);
        resolutionTabs.add(defaultTab);
        StyledButton fabrishotTab = new StyledButton(resTabsX + resTabW + resTabGap, resTabsY, resTabW, 18,
                class_2561.method_43470(labelFor(BatchScreenshotConfig.ResolutionPreset.CUSTOM)),
                b -> setResolutionPreset(BatchScreenshotConfig.ResolutionPreset.CUSTOM), StyledButtonStyle.TAB);
        fabrishotTab.setSelected(resolutionPreset == BatchScreenshotConfig.ResolutionPreset.CUSTOM);
        // This is set from Fabrishot availability, the same flag updateWemCutoutButtonState drives
        // from cutout availability.
        fabrishotTab.field_22763 = FabrishotBridge.isPresent();
        method_37063(fabrishotTab);
        resolutionTabs.add(fabrishotTab);
        if (isPanelMode()) {
            int outputLabelW = field_22793.method_1727("Output:");
            int outputButtonGap = 4;
            int openW = 42;
            int resetW = 42;
            // The output buttons are right-aligned, and the path field fills what is left, but
            // never less than 48 px.
            int openX = innerX + innerWidth - openW;
            int resetX = openX - outputButtonGap - resetW;
            int outputFieldX = innerX + outputLabelW + 6;
            outputPathField = new StyledTextField(field_22793, outputFieldX, outputRowY,
                    Math.max(48, resetX - outputButtonGap - outputFieldX), 18, class_2561.method_43470("Output folder"));
            outputPathField.method_1880(1024);
            outputPathField.method_1852(fullOutputDirectoryPath(outputDirectoryPath));
            outputPathField.method_1863(s -> outputDirectoryPath = s);
            method_37063(outputPathField);
            resetOutputButton = new StyledButton(resetX, outputRowY, resetW, 18, class_2561.method_43470("Reset"),
                    b -> resetOutputPath(), StyledButtonStyle.PANEL);
            method_37063(resetOutputButton);
            openOutputButton = new StyledButton(openX, outputRowY, openW, 18, class_2561.method_43470("Open"),
                    b -> openOutputFolder(), StyledButtonStyle.PANEL);
            method_37063(openOutputButton);
            int npcToggleY = panelNpcToggleY();
            npcSlideToggleButton = new StyledButton(innerX, npcToggleY, innerWidth, 22,
                    class_2561.method_43470(npcSlidePanelOpen ? "NPC Groups <" : "NPC Groups >"),
                    b -> toggleNpcSlidePanel(), StyledButtonStyle.TOGGLE);
            npcSlideToggleButton.setSelected(npcSlidePanelOpen);
            method_37063(npcSlideToggleButton);
            // The Run button takes the remainder, so an odd pixel goes to it. For example, a 201
            // px inner width gives Close 97 and Run 98.
            int closeW = (innerWidth - 6) / 2;
            int runW2 = innerWidth - closeW - 6;
            cancelButton = new StyledButton(innerX, footerY, closeW, 22, class_2561.method_43470("Close"),
                    b -> method_25419(), StyledButtonStyle.PANEL);
            method_37063(cancelButton);
            runButton = new StyledButton(innerX + closeW + 6, footerY, runW2, 22, class_2561.method_43470("Run"),
                    b -> onRun(), StyledButtonStyle.PRIMARY);
            method_37063(runButton);
        } else {
            npcSlideToggleButton = null;
            int cancelW = 96;
            int runW = 110;
            int runX = innerX + innerWidth - runW;
            runButton = new StyledButton(runX, footerY, runW, 22, class_2561.method_43470("Run Batch"), b -> onRun(),
                    StyledButtonStyle.PRIMARY);
            method_37063(runButton);
            cancelButton = new StyledButton(runButton.method_46426() - 10 - cancelW, footerY, cancelW, 22,
                    class_2561.method_43470("Cancel"), b -> method_25419(), StyledButtonStyle.PANEL);
            method_37063(cancelButton);
            String outputLabel = "Output:";
            int outputLabelW = field_22793.method_1727(outputLabel);
            int outputFieldX = innerX + outputLabelW + 8;
            int outputButtonGap = 6;
            int resetW = 54;
            int openW = 54;
            int openX = innerX + innerWidth - openW;
            int resetX = openX - outputButtonGap - resetW;
            outputPathField = new StyledTextField(field_22793, outputFieldX, outputRowY,
                    resetX - outputButtonGap - outputFieldX, 18, class_2561.method_43470("Output folder"));
            outputPathField.method_1880(1024);
            outputPathField.method_1852(fullOutputDirectoryPath(outputDirectoryPath));
            outputPathField.method_1863(s -> outputDirectoryPath = s);
            method_37063(outputPathField);
            resetOutputButton = new StyledButton(resetX, outputRowY, resetW, 18, class_2561.method_43470("Reset"),
                    b -> resetOutputPath(), StyledButtonStyle.PANEL);
            method_37063(resetOutputButton);
            openOutputButton = new StyledButton(openX, outputRowY, openW, 18, class_2561.method_43470("Open"),
                    b -> openOutputFolder(), StyledButtonStyle.PANEL);
            method_37063(openOutputButton);
        }
        updateRunButtonState();
    }

    private void startWsmoothieOpenAnimationIfNeeded() {
        // Zero means the animation has not started, so reopening or re-initialising does not
        // restart it.
        if (wsmoothieOpenTimeMs == 0L) {
            wsmoothieOpenTimeMs = System.currentTimeMillis();
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // The NPC list is rebuilt on every tick while the screen is open.
        rebuildNpcList();
    }

    /** Selects every NPC not already covered by a selected tag group. */
    private void selectAllNpcs() {
        for (NpcTileEntry t : npcs) {
            // NPCs already covered by a selected tag group are skipped, so they are not selected
            // twice.
            if (!isEntryIncludedBySelectedTag(t)) {
                selectedNpcUuids.add(t.uuid());
            }
        }
        updateRunButtonState();
    }

    private void clearNpcSelection() {
        selectedNpcUuids.clear();
        updateRunButtonState();
    }

    private void setResolutionPreset(BatchScreenshotConfig.ResolutionPreset preset) {
        resolutionPreset = preset;
        for (StyledButton t : resolutionTabs) {
            // All tabs are cleared first, so at most the matching tab ends up selected.
            t.setSelected(false);
        }
        for (StyledButton t : resolutionTabs) {
            // Tabs are matched by their label text, so tab labels must stay identical to
            // labelFor's output.
            if (t.method_25369().getString().equals(labelFor(preset))) {
                t.setSelected(true);
            }
        }
        updateRunButtonState();
    }

    private void toggleWemCutout() {
        // If the cutout cannot be selected, it is forced off rather than toggled.
        if (!isWemCutoutSelectable()) {
            wemCutoutEnabled = false;
            updateWemCutoutButtonState();
            return;
        }
        wemCutoutEnabled = !wemCutoutEnabled;
        updateWemCutoutButtonState();
        updateRunButtonState();
    }

    private void toggleWemProfilePopup() {
        if (wemCutoutProfiles.isEmpty()) {
            return;
        }
        // Only one popup is open at a time, and the profile list always opens scrolled to the top.
        closeShaderPopup();
        wemProfilePopupOpen = !wemProfilePopupOpen;
        wemProfilePopupScroll = 0;
        updateWemCutoutButtonState();
    }

    private void updateWemCutoutButtonState() {
        if (wemCutoutButton == null) {
            return;
        }
        boolean available = isWemCutoutSelectable();
        // The cutout stays enabled only while its profile's shader is selected; deselecting that
        // shader turns it off.
        if (!available) {
            wemCutoutEnabled = false;
        }
        wemCutoutButton.field_22763 = available;
        wemCutoutButton.setSelected(wemCutoutEnabled && available);
        if (wemCutoutPickerButton != null) {
            wemCutoutPickerButton.field_22763 = !wemCutoutProfiles.isEmpty();
            wemCutoutPickerButton.setSelected(wemProfilePopupOpen);
        }
    }

    private boolean isWemCutoutSelectable() {
        // This is false when there is no profile, or when the profile's shader is not part of the
        // current selection.
        return wemCutoutProfile != null && selectedShaderIds.contains(wemCutoutProfile.shaderId());
    }

    /**
     * Picks the active WEM cutout profile: the remembered one if still present, else the first
     * profile whose shader is selected, else the first profile.
     */
    private void refreshSelectedWemCutoutProfile() {
        if (wemCutoutProfiles.isEmpty()) {
            wemCutoutProfile = null;
            selectedWemCutoutShaderId = "";
            wemCutoutEnabled = false;
            wemProfilePopupOpen = false;
            return;
        }
        // The remembered shader id wins. After that comes the first profile whose shader is
        // selected, and the first profile is the last resort.
        WemCutoutSupport.Profile selected = profileForWemShaderId(selectedWemCutoutShaderId);
        if (selected == null) {
            for (WemCutoutSupport.Profile profile : wemCutoutProfiles) {
                if (selectedShaderIds.contains(profile.shaderId())) {
                    selected = profile;
                    break;
                }
            }
        }
        if (selected == null) {
            selected = wemCutoutProfiles.get(0);
        }
        wemCutoutProfile = selected;
        selectedWemCutoutShaderId = selected.shaderId();
    }

    private WemCutoutSupport.Profile profileForWemShaderId(String shaderId) {
        // A null or blank id matches no profile.
        if (shaderId != null && !shaderId.isBlank()) {
            for (WemCutoutSupport.Profile profile : wemCutoutProfiles) {
                if (shaderId.equals(profile.shaderId())) {
                    return profile;
                }
            }
            return null;
        }
        return null;
    }

    /** Makes the profile active and keeps only its shader selected among the WEM profile shaders. */
    private void selectWemCutoutProfile(WemCutoutSupport.Profile profile) {
        if (profile == null) {
            return;
        }
        selectedWemCutoutShaderId = profile.shaderId();
        wemCutoutProfile = profile;
        // At most one WEM profile shader stays selected. Shaders that belong to no profile are
        // left as they are.
        for (WemCutoutSupport.Profile other : wemCutoutProfiles) {
            if (!profile.shaderId().equals(other.shaderId())) {
                selectedShaderIds.remove(other.shaderId());
            }
        }
        selectedShaderIds.add(profile.shaderId());
        wemProfilePopupOpen = false;
        updateWemCutoutButtonState();
        updateRunButtonState();
    }

    private void closeWemProfilePopup() {
        if (activeScrollbarDrag == ScrollArea.WEM_PROFILE_POPUP) {
            clearScrollbarDrag();
        }
        wemProfilePopupOpen = false;
        updateWemCutoutButtonState();
    }

    private String labelFor(BatchScreenshotConfig.ResolutionPreset preset) {
        return switch (preset) {
            case WINDOW -> "Default";
            case CUSTOM -> "Fabrishot";
        };
    }

    private String resolutionSummaryLabel() {
        if (resolutionPreset == BatchScreenshotConfig.ResolutionPreset.CUSTOM) {
            return "Fabrishot " + fabrishotResolutionLabel();
        }
        return labelFor(resolutionPreset);
    }

    private static String cameraSourceId(int cameraIndex) {
        // Cameras are numbered from 1, so index 0 becomes "cam1".
        return "cam" + (cameraIndex + 1);
    }

    private static String cameraDisplayLabel(int cameraIndex) {
        return "Camera " + (cameraIndex + 1);
    }

    /** Opens the pre-flight confirmation if there is anything to shoot. */
    private void onRun() {
        closeWemProfilePopup();
        // Sources are reloaded and the shot count recomputed before the confirmation opens. With
        // nothing to shoot, the modal stays closed.
        reloadSources();
        updateRunButtonState();
        if (estimateShotCount() <= 0) {
            return;
        }
        preflightOpen = true;
    }

    private void reallyRun() {
        // Sources are reloaded again, since they may have changed while the confirmation was open.
        // A null plan aborts before anything is saved.
        reloadSources();
        BatchScreenshotRunner.Plan plan = buildPlan();
        if (plan == null) {
            return;
        }
        persistSelections();
        // The config is saved before the runner starts. The screen closes only if the run actually
        // started.
        cfg.save();
        BatchScreenshotRunner runner = BatchScreenshotRunner.get();
        if (runner.start(plan) && field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    private void persistSelections() {
        // The field text is copied first, so a typed path is saved even without a change callback.
        syncOutputDirectoryPathFromField();
        // NPCs already covered by a selected tag group are dropped from the individual list before
        // it is saved.
        removeTagCoveredIndividualSelections();
        cfg.setResolutionPreset(resolutionPreset);
        cfg.setViewportSelected(viewportSelected);
        cfg.setSourceSelectionInitialized(true);
        cfg.setIncludeMergedRender(includeMergedRender);
        cfg.setIncludeEmptyRender(includeEmptyRender);
        // Cutout is stored as enabled only when a profile exists.
        cfg.setWemCutoutEnabled(wemCutoutEnabled && wemCutoutProfile != null);
        cfg.setSelectedWemCutoutShaderId(selectedWemCutoutShaderId);
        cfg.setOutputDirectoryPath(outputDirectoryPath);
        cfg.setSidebarPanelWidth(sidebarWidth);
        cfg.setNpcDrawerWidth(npcSlideWidth);
        // Each persisted list is replaced wholesale, so deselected entries do not linger.
        cfg.lastSelectedCameraUuids().clear();
        for (UUID u : selectedCameraUuids) {
            cfg.lastSelectedCameraUuids().add(u.toString());
        }
        cfg.lastSelectedShaderIds().clear();
        cfg.lastSelectedShaderIds().addAll(selectedShaderIds);
        cfg.lastSelectedNpcUuids().clear();
        for (UUID u : selectedNpcUuids) {
            cfg.lastSelectedNpcUuids().add(u.toString());
        }
        cfg.lastSelectedTagGroups().clear();
        cfg.lastSelectedTagGroups().addAll(selectedTagGroups);
        cfg.groupShaderOverrides().clear();
        // Only overrides that differ from the batch-wide shader selection are stored.
        LinkedHashSet<String> batchSelected = currentBatchSelectedShaderIds();
        for (Map.Entry<String, LinkedHashSet<String>> e : groupShaderOverrides.entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                // Overrides are sanitized before comparing, so a group set that only differs in
                // non-output shaders is not stored.
                LinkedHashSet<String> sanitized = sanitizeOutputShaderSet(e.getValue());
                if (!sanitized.isEmpty() && !sanitized.equals(batchSelected)) {
                    cfg.groupShaderOverrides().put(e.getKey(), new ArrayList<>(sanitized));
                }
            }
        }
    }

    private LinkedHashSet<String> currentBatchSelectedShaderIds() {
        LinkedHashSet<String> batchSelected = new LinkedHashSet<>();
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (isOutputShaderSelected(e.id())) {
                batchSelected.add(e.id());
            }
        }
        // An empty selection is represented by "__none__", so the returned set is never empty.
        if (batchSelected.isEmpty()) {
            batchSelected.add("__none__");
        }
        return batchSelected;
    }

    private boolean isOutputShaderSelected(String shaderId) {
        if (!selectedShaderIds.contains(shaderId)) {
            return false;
        }
        // The WEM mask shader is excluded from output while the cutout is enabled.
        return !isWemMaskProviderOnly(shaderId);
    }

    /** True for the WEM cutout shader, which only supplies the mask and produces no output of its own. */
    private boolean isWemMaskProviderOnly(String shaderId) {
        return wemCutoutEnabled && wemCutoutProfile != null && shaderId != null
                && shaderId.equals(wemCutoutProfile.shaderId());
    }

    private Set<String> effectiveShaderSet(String groupKey, Set<String> batchSelected) {
        LinkedHashSet<String> override = groupShaderOverrides.get(groupKey);
        // An override applies only if it is still non-empty after sanitizing.
        if (override != null && !override.isEmpty()) {
            LinkedHashSet<String> sanitized = sanitizeOutputShaderSet(override);
            if (!sanitized.isEmpty()) {
                return sanitized;
            }
        }
        // This returns a copy, so callers may modify it without touching batchSelected.
        return new LinkedHashSet<>(batchSelected);
    }
}
