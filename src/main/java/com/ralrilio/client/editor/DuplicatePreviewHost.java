package com.ralrilio.client.editor;

import java.util.List;

import net.minecraft.class_243;

/**
 * Contract between the duplicate ghost preview and the editor that owns
 * the active duplicate settings.
 */
public interface DuplicatePreviewHost {

    boolean isDuplicatePreviewActive();

    List<class_243> computeGhostPositions(class_243 basePos);

    /**
     * Ghost positions for paste preview.
     */
    List<class_243> computePasteGhostPositions();

    DuplicateParams getDuplicateParams();

    /**
     * Suppress duplicate ghost preview while modal UI is open.
     * Hosts that do not support suppression may no-op.
     */
    default void suppressDuplicatePreview() {
    }

    /**
     * countX, countZ, dx, dy and dz match the line and square inputs; radius and the circle layer
     * fields match the circle inputs.
     */
    record DuplicateParams(
        RalriLioEditorState.DuplicateMode mode,
        int countX,
        int countZ,
        double dx,
        double dy,
        double dz,
        double radius,
        int circleLayerCount,
        double circleLayerOffset
    ) {
    }
}
