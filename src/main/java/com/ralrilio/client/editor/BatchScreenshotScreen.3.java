package com.ralrilio.client.editor;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.batch.BatchScreenshotConfig;
import com.ralrilio.client.batch.BatchScreenshotRunner;
import com.ralrilio.client.batch.FabrishotBridge;
import com.ralrilio.client.batch.NpcIconProvider;
import com.ralrilio.client.batch.ShaderpackDiscovery;
import com.ralrilio.client.batch.WemCutoutSupport;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.data.CameraState;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3532;

public final class BatchScreenshotScreen extends RalriLioAdaptiveScreen {
    private static final DateTimeFormatter OUTPUT_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");
    private final BatchScreenshotConfig cfg;

    private BatchScreenshotConfig.ResolutionPreset resolutionPreset;
    private boolean viewportSelected;
    private boolean includeMergedRender;
    private boolean includeEmptyRender;
    private boolean wemCutoutEnabled;
    private String outputDirectoryPath;

    private final Set<UUID> selectedCameraUuids = new LinkedHashSet<>();
    private final Set<UUID> selectedNpcUuids = new LinkedHashSet<>();

    private List<CameraState> cameras = List.of();
    private List<ShaderpackDiscovery.Entry> shaders = List.of();
    private List<NpcTileEntry> npcs = List.of();
    private WemCutoutSupport.Profile wemCutoutProfile;

    private final Set<String> selectedTagGroups = new LinkedHashSet<>();
    private final Map<String, LinkedHashSet<String>> groupShaderOverrides = new LinkedHashMap<>();

    private int leftX;
    private int rightX;
    private int leftColumnWidth;
    private int rightColumnWidth;
    private int sourceCardY;
    private int sourceCardH;
    private int npcsCardY;
    private int npcsCardH;
    private int shadersCardY;
    private int shadersCardH;

    private StyledTextField outputPathField;
    private StyledButton selectAllNpcsButton;
    private StyledButton clearNpcsButton;
    private boolean npcSlidePanelOpen = false;

    private record NpcTileEntry(UUID uuid, String label, double distance, RalriLioEntity entity, RalriLioData data,
            class_2338 blockPos, boolean isBlock) {}

    private record GroupDedupeKey(String targetKey, Set<String> shaderIds) {}

    /**
     * Toggles one shader in a group's override, starting from that override or, if none or empty,
     * from the batch selection. A result that matches the batch selection drops the override, so
     * the group goes back to following the batch.
     */
    private void toggleShaderForGroup(String groupKey, String shaderId) {
        LinkedHashSet<String> batchSelected = currentBatchSelectedShaderIds();
        if (!isAvailableOutputShader(shaderId)) return;

        LinkedHashSet<String> current = groupShaderOverrides.get(groupKey);
        LinkedHashSet<String> working = (current != null && !current.isEmpty())
            ? sanitizeOutputShaderSet(current)
            : new LinkedHashSet<>(batchSelected);

        // remove() returns false when the id was absent, so this one call turns the shader off or
        // on.
        if (!working.remove(shaderId)) {
            working.add(shaderId);
        }

        // Set equality ignores order, so an override holding the batch shaders in a different
        // order still counts as no override.
        if (working.equals(batchSelected)) {
            groupShaderOverrides.remove(groupKey);
        } else {
            groupShaderOverrides.put(groupKey, working);
        }
    }

    /**
     * Accepts only ids of discovered shaderpacks that are not WEM mask providers only, so stale or
     * unknown ids are never added.
     */
    private boolean isAvailableOutputShader(String shaderId) {
        if (shaderId == null || isWemMaskProviderOnly(shaderId)) return false;
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (shaderId.equals(e.id())) return true;
        }
        return false;
    }

    /**
     * The result follows the order of the shaders list, not the input order, and drops unknown and
     * mask-only ids. Null or empty input gives an empty set.
     */
    private LinkedHashSet<String> sanitizeOutputShaderSet(Set<String> shaderIds) {
        LinkedHashSet<String> sanitized = new LinkedHashSet<>();
        if (shaderIds == null || shaderIds.isEmpty()) return sanitized;
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (!isWemMaskProviderOnly(e.id()) && shaderIds.contains(e.id())) {
                sanitized.add(e.id());
            }
        }
        return sanitized;
    }

    private BatchScreenshotRunner.Plan buildPlan() {
        // Read the text field first so a path typed but not yet committed goes into the plan.
        syncOutputDirectoryPathFromField();

        LinkedHashSet<String> batchSelectedIds = new LinkedHashSet<>();
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (isOutputShaderSelected(e.id())) batchSelectedIds.add(e.id());
        }
        // "__none__" stands for a pass without any shaderpack
        if (batchSelectedIds.isEmpty())
            batchSelectedIds.add("__none__");

        List<BatchScreenshotRunner.SourceSelection> sourceSel = new ArrayList<>();
        if (viewportSelected) sourceSel.add(BatchScreenshotRunner.SourceSelection.viewport());
        for (int i = 0; i < cameras.size(); i++) {
            CameraState cam = cameras.get(i);
            if (selectedCameraUuids.contains(cam.uuid())) {
                sourceSel.add(new BatchScreenshotRunner.SourceSelection(cameraSourceId(i), cameraDisplayLabel(i),
                    cam.uuid(), false));
            }
        }
        // Null means nothing to shoot: no sources here, no groups or no shaders below.
        if (sourceSel.isEmpty()) return null;

        List<BatchScreenshotRunner.GroupSelection> groupSel = new ArrayList<>();

        Set<GroupDedupeKey> seenTargets = new LinkedHashSet<>();
        Map<UUID, NpcTileEntry> entriesByUuid = npcEntriesByUuid();

        // Entries picked directly or through a selected tag are left out of the merged group, so
        // they are not shot again under it.
        Set<UUID> coveredByExplicitGroups = explicitlyCoveredEntryUuids(entriesByUuid);

        if (includeMergedRender) {

            addMergedTargetGroup(groupSel, "remaining-visible",
                coveredByExplicitGroups,
                effectiveShaderSet("merged", batchSelectedIds));
        }

        for (UUID id : selectedNpcUuids) {
            NpcTileEntry entry = entriesByUuid.get(id);
            // An NPC already inside a selected tag group is shot only through that tag group.
            if (entry == null || isEntryIncludedBySelectedTag(entry)) continue;
            addNpcTargetGroup(groupSel, seenTargets,
                "npc-" + entry.label() + "-" + shortUuid(entry.uuid()),
                entry,
                effectiveDirectNpcShaderSet(entry, batchSelectedIds));
        }

        for (String tag : selectedTagGroups) {
            addTagTargetGroup(groupSel, tag, effectiveShaderSet("tag:" + tag, batchSelectedIds));
        }

        if (includeEmptyRender) {

            groupSel.add(new BatchScreenshotRunner.GroupSelection("bg", List.of(), List.of(),
                effectiveShaderSet("bg", batchSelectedIds)));
        }
        if (groupSel.isEmpty()) return null;

        // Only shaders that some group actually uses are added to the plan, so unused packs are
        // never switched in.
        LinkedHashSet<String> unionIds = new LinkedHashSet<>();
        for (BatchScreenshotRunner.GroupSelection g : groupSel) unionIds.addAll(g.shaderIds());

        List<BatchScreenshotRunner.ShaderSelection> shaderSel = new ArrayList<>();
        for (String id : unionIds) {
            String label = id;
            for (ShaderpackDiscovery.Entry e : shaders) {
                if (e.id().equals(id)) { label = e.label(); break; }
            }
            if ("__none__".equals(id)) label = "No shader";
            shaderSel.add(new BatchScreenshotRunner.ShaderSelection(id, label));
        }
        // Unknown ids keep the id itself as their label, and "__none__" is always shown as "No
        // shader".
        if (shaderSel.isEmpty()) return null;

        return new BatchScreenshotRunner.Plan(shaderSel, sourceSel, groupSel,
            resolutionPreset,
            fallbackFabrishotWidth(),
            fallbackFabrishotHeight(),
            cfg.defaultDelayMs(),
            cfg.minFramesAfterShaderSwap(),
            cfg.perShaderDelayMs(),
            effectiveOutputDirectoryPath(),
            wemCutoutEnabled ? wemCutoutProfile : null);
    }

    private void syncOutputDirectoryPathFromField() {
        if (outputPathField != null) {
            outputDirectoryPath = outputPathField.method_1882();
        }
    }

    private void resetOutputPath() {
        outputDirectoryPath = fullOutputDirectoryPath("screenshots");
        if (outputPathField != null) {
            outputPathField.method_1852(outputDirectoryPath);
        }
    }

    private void openOutputFolder() {
        syncOutputDirectoryPathFromField();
        Path target = resolveCurrentOutputDirectory();
        if (target == null) {
            sendStatusMessage("Could not resolve output folder.");
            return;
        }
        try {
            Files.createDirectories(target);
        } catch (IOException ex) {
            sendStatusMessage("Could not create output folder.");
            return;
        }
        if (!openFolder(target)) {
            sendStatusMessage("Could not open output folder.");
        }
    }

    private Path resolveCurrentOutputDirectory() {
        class_310 c = field_22787 != null ? field_22787 : class_310.method_1551();
        if (c == null || c.field_1697 == null) return null;
        // The time stamp keeps folder names unique per run. The pattern uses dots in the time
        // because ':' is not allowed in Windows file names.
        String stamp = OUTPUT_TIMESTAMP.format(LocalDateTime.now());
        return BatchScreenshotRunner.resolveOutputDirectory(c.field_1697.toPath(), effectiveOutputDirectoryPath(), stamp);
    }

    /**
     * A blank or null path falls back to "screenshots" under the client directory, and surrounding
     * spaces are trimmed.
     */
    private String effectiveOutputDirectoryPath() {
        return outputDirectoryPath == null || outputDirectoryPath.isBlank()
            ? fullOutputDirectoryPath("screenshots")
            : outputDirectoryPath.trim();
    }

    private String outputSummaryLabel() {
        return effectiveOutputDirectoryPath();
    }

    /**
     * A relative path is joined onto the client directory with the platform separator, and both
     * slash kinds are converted. With base "C:\game" on Windows, "shots/a" gives
     * "C:\game\shots\a". Absolute paths, or a missing client, return the trimmed path unchanged.
     */
    private String fullOutputDirectoryPath(String rawPath) {
        String path = rawPath == null || rawPath.isBlank() ? "screenshots" : rawPath.trim();
        if (isLikelyAbsolutePath(path)) return path;

        class_310 c = field_22787 != null ? field_22787 : class_310.method_1551();
        if (c == null || c.field_1697 == null) return path;

        String base = c.field_1697.toPath().toAbsolutePath().normalize().toString();
        String separator = System.getProperty("file.separator", "\\");
        // An empty separator property falls back to a backslash.
        char separatorChar = separator.isEmpty() ? '\\' : separator.charAt(0);
        String normalizedRelative = path.replace('/', separatorChar).replace('\\', separatorChar);
        return base.endsWith(separator) ? base + normalizedRelative : base + separator + normalizedRelative;
    }

    /**
     * Treats UNC ("\\" or "//"), Unix ("/") and drive paths like "C:\" or "C:/" as absolute.
     * "C:shots" has no slash after the colon, so it counts as relative.
     */
    private static boolean isLikelyAbsolutePath(String path) {
        if (path == null || path.isBlank()) return false;
        if (path.startsWith("\\\\") || path.startsWith("//") || path.startsWith("/")) return true;
        return path.length() >= 3 && Character.isLetter(path.charAt(0))
            && path.charAt(1) == ':' && (path.charAt(2) == '\\' || path.charAt(2) == '/');
    }

    /**
     * Desktop.open is tried first. Any exception there is ignored, and the platform command is
     * used instead.
     */
    private boolean openFolder(Path target) {
        if (target == null) return false;
        Path normalized = target.toAbsolutePath().normalize();

        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN)) {
                    desktop.open(normalized.toFile());
                    return true;
                }
            }
        } catch (Exception ignored) { }

        return openFolderWithCommand(normalized);
    }

    private boolean openFolderWithCommand(Path target) {
        if (target == null) return false;

        String os = System.getProperty("os.name", "").toLowerCase();
        List<String> command;
        if (os.contains("win")) {
            command = List.of("explorer.exe", target.toString());
        } else if (os.contains("mac")) {
            command = List.of("open", target.toString());
        } else {
            command = List.of("xdg-open", target.toString());
        }

        try {
            // True only means the process started, not that a folder window actually opened.
            new ProcessBuilder(command).start();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private void sendStatusMessage(String message) {
        class_310 c = field_22787 != null ? field_22787 : class_310.method_1551();
        if (c != null && c.field_1724 != null) {
            RalriLioMod.sendStudioMessage(c.field_1724, message, false);
        }
    }

    /**
     * A repeated UUID keeps the later entry, at the position of the first.
     */
    private Map<UUID, NpcTileEntry> npcEntriesByUuid() {
        Map<UUID, NpcTileEntry> out = new LinkedHashMap<>();
        for (NpcTileEntry entry : npcs) out.put(entry.uuid(), entry);
        return out;
    }

    /**
     * A per-NPC override wins only if it still holds an available shader after sanitizing.
     * Otherwise the shared "selection" set applies.
     */
    private Set<String> effectiveDirectNpcShaderSet(NpcTileEntry entry, Set<String> batchSelected) {
        LinkedHashSet<String> npcOverride = groupShaderOverrides.get(npcGroupKey(entry.uuid()));
        if (npcOverride != null && !npcOverride.isEmpty()) {
            LinkedHashSet<String> sanitized = sanitizeOutputShaderSet(npcOverride);
            if (!sanitized.isEmpty()) return sanitized;
        }

        return effectiveShaderSet("selection", batchSelected);
    }

    /**
     * Block entries add their positions and the rest add their UUIDs. If nothing is left after
     * removing covered entries, no group is added.
     */
    private void addMergedTargetGroup(List<BatchScreenshotRunner.GroupSelection> groups, String name,
                                      Set<UUID> coveredEntryUuids, Set<String> shaderIds) {
        if (shaderIds == null || shaderIds.isEmpty() || npcs.isEmpty()) return;
        LinkedHashSet<UUID> npcUuids = new LinkedHashSet<>();
        LinkedHashSet<class_2338> blockPositions = new LinkedHashSet<>();
        for (NpcTileEntry entry : npcs) {
            if (entry == null) continue;
            if (coveredEntryUuids != null && coveredEntryUuids.contains(entry.uuid())) continue;
            if (entry.isBlock()) {
                if (entry.blockPos() != null) blockPositions.add(entry.blockPos().method_10062());
            } else {
                if (entry.uuid() != null) npcUuids.add(entry.uuid());
            }
        }
        if (npcUuids.isEmpty() && blockPositions.isEmpty()) return;
        groups.add(new BatchScreenshotRunner.GroupSelection(name,
            new ArrayList<>(npcUuids),
            new ArrayList<>(blockPositions),
            new LinkedHashSet<>(shaderIds)));
    }

    /**
     * Selected UUIDs count only if they are in the current NPC list.
     */
    private Set<UUID> explicitlyCoveredEntryUuids(Map<UUID, NpcTileEntry> entriesByUuid) {
        LinkedHashSet<UUID> covered = new LinkedHashSet<>();
        if (entriesByUuid == null || entriesByUuid.isEmpty()) return covered;
        for (UUID id : selectedNpcUuids) {
            if (entriesByUuid.containsKey(id)) covered.add(id);
        }
        if (!selectedTagGroups.isEmpty()) {
            for (NpcTileEntry entry : entriesByUuid.values()) {
                if (entry != null && isEntryIncludedBySelectedTag(entry)) covered.add(entry.uuid());
            }
        }
        return covered;
    }

    private void addNpcTargetGroup(List<BatchScreenshotRunner.GroupSelection> groups, Set<GroupDedupeKey> seenTargets,
                                   String name, NpcTileEntry entry, Set<String> shaderIds) {
        if (entry == null || shaderIds == null || shaderIds.isEmpty()) return;
        String targetKey = entry.isBlock() && entry.blockPos() != null
            ? "block:" + entry.blockPos().method_10063()
            : "npc:" + entry.uuid();
        // Set.copyOf makes the key ignore shader order. The same target with the same shader set
        // is added only once. It throws on a null shader id.
        GroupDedupeKey dedupeKey = new GroupDedupeKey(targetKey, Set.copyOf(shaderIds));
        if (!seenTargets.add(dedupeKey)) return;

        if (entry.isBlock()) {
            groups.add(new BatchScreenshotRunner.GroupSelection(name,
                List.of(),
                entry.blockPos() != null ? List.of(entry.blockPos()) : List.of(),
                new LinkedHashSet<>(shaderIds)));
        } else {
            groups.add(new BatchScreenshotRunner.GroupSelection(name,
                List.of(entry.uuid()),
                List.of(),
                new LinkedHashSet<>(shaderIds)));
        }
    }

    /**
     * Creates a group named "tag-<tag>" holding every entry that carries the tag. No group is
     * added if nothing matches.
     */
    private void addTagTargetGroup(List<BatchScreenshotRunner.GroupSelection> groups, String tag, Set<String> shaderIds) {
        if (tag == null || tag.isBlank() || shaderIds == null || shaderIds.isEmpty()) return;
        LinkedHashSet<UUID> npcUuids = new LinkedHashSet<>();
        LinkedHashSet<class_2338> blockPositions = new LinkedHashSet<>();

        for (NpcTileEntry entry : npcs) {
            if (entry == null || !NpcIconProvider.tagsOf(entry.data()).contains(tag)) continue;
            if (entry.isBlock()) {
                if (entry.blockPos() != null) blockPositions.add(entry.blockPos().method_10062());
            } else {
                if (entry.uuid() != null) npcUuids.add(entry.uuid());
            }
        }

        if (npcUuids.isEmpty() && blockPositions.isEmpty()) return;

        groups.add(new BatchScreenshotRunner.GroupSelection("tag-" + tag,
            new ArrayList<>(npcUuids),
            new ArrayList<>(blockPositions),
            new LinkedHashSet<>(shaderIds)));
    }

    /**
     * A positive Fabrishot capture size wins. Otherwise the configured custom resolution is used.
     */
    private int fallbackFabrishotWidth() {
        int configured = FabrishotBridge.configuredCaptureWidth();
        return configured > 0 ? configured : cfg.customResolutionWidth();
    }

    private int fallbackFabrishotHeight() {
        int configured = FabrishotBridge.configuredCaptureHeight();
        return configured > 0 ? configured : cfg.customResolutionHeight();
    }

    /**
     * Builds a full plan, which also copies the path field into outputDirectoryPath.
     */
    private int estimateShotCount() {
        BatchScreenshotRunner.Plan plan = buildPlan();
        return plan != null ? countPlanShots(plan) : 0;
    }

    /**
     * Each shader and group pair that uses it yields one shot per source. Two groups using two
     * shaders plus one group using one shader gives 5 pairs, so with 2 sources that is 10 shots.
     */
    private static int countPlanShots(BatchScreenshotRunner.Plan plan) {
        int count = 0;
        for (BatchScreenshotRunner.ShaderSelection shader : plan.shaders()) {
            for (BatchScreenshotRunner.GroupSelection group : plan.groups()) {
                if (group.shaderIds().contains(shader.id())) count += plan.sources().size();
            }
        }
        return count;
    }

    private record ListBounds(int x, int y, int w, int h) {}
    private record ScrollbarInfo(int x, int y, int w, int h, int contentHeight, int scroll, int maxScroll) {}

    private ShaderFooterLayout shaderFooterLayout() {
        int footerLeft = leftX + 10;
        int footerRight = leftX + leftColumnWidth - 10;
        int footerW = Math.max(1, footerRight - footerLeft);
        // The footer row sits above 10 px of padding and an 18 px control, with 1 px to spare.
        int y = shadersCardY + shadersCardH - 10 - 18 - 1;
        int controlRight = Math.max(footerLeft, footerRight - 2);
        int clusterGap = 12;
        int labelGap = 8;
        int wemPickerGap = 6;
        int wemPickerW = 28;
        int minWemButtonW = Math.max(86, field_22793.method_1727("WEM Cutout") + 14);

        String delayLabel = "Delay (ms):";
        int delayLabelW = field_22793.method_1727(delayLabel);
        int delayFieldW = 88;

        int requiredW = minWemButtonW + wemPickerGap + wemPickerW + clusterGap + delayLabelW + labelGap + delayFieldW;
        if (requiredW > footerW) {
            // The delay field shrinks first, by the overflow but not below 72. With footer 300 and
            // 320 needed, 88 - 20 = 68, which is raised to 72.
            delayFieldW = Math.max(72, delayFieldW - (requiredW - footerW));
            requiredW = minWemButtonW + wemPickerGap + wemPickerW + clusterGap + delayLabelW + labelGap + delayFieldW;
        }
        // If the row is still too wide, the shorter "Delay:" label is used.
        if (requiredW > footerW) {
            delayLabel = "Delay:";
            delayLabelW = field_22793.method_1727(delayLabel);
        }

        int availableFieldW = footerW - minWemButtonW - wemPickerGap - wemPickerW - clusterGap - delayLabelW - labelGap;
        delayFieldW = class_3532.method_15340(delayFieldW, 64, Math.max(64, availableFieldW));

        int delayFieldX = controlRight - delayFieldW;
        int delayLabelX = delayFieldX - labelGap - delayLabelW;
        int wemAreaW = Math.max(1, delayLabelX - clusterGap - footerLeft);
        // When the WEM area is too narrow, the picker shrinks but not below 18, and the button
        // takes what is left, at least 1.
        if (wemAreaW < minWemButtonW + wemPickerGap + wemPickerW) {
            wemPickerW = Math.max(18, Math.min(wemPickerW, Math.max(18, wemAreaW - minWemButtonW - wemPickerGap)));
        }
        int wemButtonW = Math.max(1, wemAreaW - wemPickerGap - wemPickerW);
        int wemPickerX = footerLeft + wemButtonW + wemPickerGap;

        return new ShaderFooterLayout(y, footerLeft, wemButtonW, wemPickerX, wemPickerW, delayLabelX, delayLabel, delayFieldX, delayFieldW);
    }

    private record ShaderFooterLayout(int y, int wemX, int wemButtonW, int wemPickerX, int wemPickerW,
                                      int delayLabelX, String delayLabel, int delayFieldX, int delayFieldW) {}

    private ListBounds sourceListBounds() {
        int listY = sourceCardY + 28;
        // 28 px header above the list and 44 px of controls reserved below it. The height never
        // drops under 1.
        int bottomReserve = 44;
        return new ListBounds(leftX + 10, listY, leftColumnWidth - 20,
            Math.max(1, sourceCardH - (listY - sourceCardY) - bottomReserve));
    }

    private ListBounds shaderListBounds() {
        int listY = shadersCardY + 28;
        int bottomReserve = 36;
        return new ListBounds(leftX + 10, listY, leftColumnWidth - 20,
            Math.max(1, shadersCardH - (listY - shadersCardY) - bottomReserve));
    }

    private ListBounds npcGridBounds() {
        int listY = npcActionButtonsY() + 18 + 8;
        return new ListBounds(rightX + 10, listY, rightColumnWidth - 20,
            Math.max(1, npcsCardH - (listY - npcsCardY) - 10));
    }

    private ListBounds tagChipBounds() {
        int y = entityOutputOptionY() + entityOutputOptionHeight() + 8;
        int w = rightColumnWidth - 20;
        return new ListBounds(rightX + 10, y, w, tagChipBoxHeight(w));
    }

    private int npcActionButtonsY() {
        ListBounds chips = tagChipBounds();
        // The 8 px gap is added only when the tag chip box has height, so no blank space is left
        // when there are no chips.
        return chips.y() + chips.h() + (chips.h() > 0 ? 8 : 0);
    }

    private void syncNpcActionButtonBounds() {
        if (selectAllNpcsButton == null || clearNpcsButton == null) return;
        // In panel mode the buttons are positioned only while the slide panel is open.
        if (isPanelMode() && !npcSlidePanelOpen) return;
        int actionY = npcActionButtonsY();
        // Two equal buttons with a 6 px gap between them. A right column of 220 gives (220 - 20 -
        // 6) / 2 = 97 each, and clear starts at x + 103.
        int actionW = Math.max(1, (rightColumnWidth - 20 - 6) / 2);
        int selectX = rightX + 10;
        int clearX = selectX + actionW + 6;
        selectAllNpcsButton.method_46421(selectX);
        selectAllNpcsButton.method_46419(actionY);
        selectAllNpcsButton.method_25358(actionW);
        selectAllNpcsButton.method_53533(18);
        clearNpcsButton.method_46421(clearX);
        clearNpcsButton.method_46419(actionY);
        clearNpcsButton.method_25358(actionW);
        clearNpcsButton.method_53533(18);
    }
}
