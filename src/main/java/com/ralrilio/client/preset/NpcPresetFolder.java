/*
 * Holds a preset folder's path and name with an integer depth value.
 */
package com.ralrilio.client.preset;

import java.nio.file.Path;

public record NpcPresetFolder(Path path, String name, int depth) {
}
