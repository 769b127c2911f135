/*
 * Holds cape settings, made up of several strings and an enabled flag, and converts them to and
 * from an NBT compound with fixed keys. fromNbt returns DEFAULT for a null tag and takes each
 * missing key from DEFAULT, so a partial tag still yields a full record.
 */
package com.ralrilio.data;

import net.minecraft.class_2487;

public record CapeData(String source, String mojangOwner, String file, String url, String hash,
                       boolean enabled, String texture) {
    public static final String DEFAULT_SOURCE = "none";
    public static final String DEFAULT_TEXTURE = "textures/entity/cloak_test.png";
    /**
     * DEFAULT is disabled, uses source "none" and a fixed texture path, and supplies every
     * fallback in fromNbt.
     */
    public static final CapeData DEFAULT = new CapeData(DEFAULT_SOURCE, "", "", "", "", false, DEFAULT_TEXTURE);

    public static CapeData fromNbt(class_2487 tag) {
        if (tag == null) {
            return DEFAULT;
        }
        String source = RalriLioNbtHelper.getString(tag, "source", DEFAULT.source());
        String mojangOwner = RalriLioNbtHelper.getString(tag, "mojang_owner", DEFAULT.mojangOwner());
        String file = RalriLioNbtHelper.getString(tag, "file", DEFAULT.file());
        String url = RalriLioNbtHelper.getString(tag, "url", DEFAULT.url());
        String hash = RalriLioNbtHelper.getString(tag, "hash", DEFAULT.hash());
        boolean enabled = RalriLioNbtHelper.getBoolean(tag, "enabled", DEFAULT.enabled());
        String texture = RalriLioNbtHelper.getString(tag, "texture", DEFAULT.texture());
        return new CapeData(source, mojangOwner, file, url, hash, enabled, texture);
    }

    /**
     * Every field is written even when it equals the default, so the tag always holds all seven
     * keys.
     */
    public class_2487 toNbt() {
        class_2487 tag = new class_2487();
        tag.method_10582("source", this.source);
        tag.method_10582("mojang_owner", this.mojangOwner);
        tag.method_10582("file", this.file);
        tag.method_10582("url", this.url);
        tag.method_10582("hash", this.hash);
        tag.method_10556("enabled", this.enabled);
        tag.method_10582("texture", this.texture);
        return tag;
    }
}
