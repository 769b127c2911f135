/*
 * Pairs a preset file's path with the name used to match it.
 */
package com.ralrilio.client.preset;

import java.nio.file.Path;

public record NpcPresetFile(Path path, String name) {
}
