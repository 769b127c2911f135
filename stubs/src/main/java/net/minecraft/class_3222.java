// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player as the server keeps it, in a
// server world, with its game mode.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final class_3225 field_13974 = new class_3225();

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
    }

    public class_3218 method_51469() {
        return (class_3218) method_73183();
    }
}
