// Stand-in for Minecraft's PlayerSkinProvider (class_1071): the skin textures of a player profile.
// The stand-in host downloads no skins, so every profile gets the default (wide) skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.function.Supplier;

public class class_1071 {
    private static final class_8685 DEFAULT_SKIN = new class_8685(
            new class_12079.class_10726(class_2960.method_60656("entity/player/wide/steve")), null, null, class_7920.field_41123, true);

    /** supplySkinTextures (1.21.9+): the profile's skin, available at once. */
    public Supplier<class_8685> method_73544(GameProfile profile, boolean requireSecure) {
        return () -> DEFAULT_SKIN;
    }
}
