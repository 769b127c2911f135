package com.ralrilio.client.settings;

/**
 * How the editor's transform keys behave (RalriLioConfig.movementType). BLENDER, the default,
 * takes the Blender-style G/R/S keys for grab, rotate and scale; under SIMPLE the gizmo leaves
 * G and plain S unhandled.
 */
public enum MovementType {
    SIMPLE,
    BLENDER
}
