/*
 * Records where an NPC's skin comes from as four strings: source defaults to "username" and the
 * other three to empty strings. fromNbt passes each field's DEFAULT value as its fallback and
 * returns DEFAULT itself for a null compound; toNbt writes the same four keys.
 */
package com.ralrilio.data;

import net.minecraft.class_2487;

public record SkinData(String source, String username, String file, String hash) {

    public static final String DEFAULT_SOURCE = "username";
    public static final SkinData DEFAULT = new SkinData(DEFAULT_SOURCE, "", "", "");

    /**
     * No field is normalized on load, so blank strings are kept as read.
     */
    public static SkinData fromNbt(class_2487 compound) {
        if (compound == null) {
            return DEFAULT;
        }
        String source = RalriLioNbtHelper.getString(compound, "source", DEFAULT.source());
        String username = RalriLioNbtHelper.getString(compound, "username", DEFAULT.username());
        String file = RalriLioNbtHelper.getString(compound, "file", DEFAULT.file());
        String hash = RalriLioNbtHelper.getString(compound, "hash", DEFAULT.hash());
        return new SkinData(source, username, file, hash);
    }

    public class_2487 toNbt() {
        class_2487 compound = new class_2487();
        compound.method_10582("source", source);
        compound.method_10582("username", username);
        compound.method_10582("file", file);
        compound.method_10582("hash", hash);
        return compound;
    }
}
