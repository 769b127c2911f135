// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player as the server keeps it, in a
// server world, with its game mode and its play connection, through which messages and teleports
// reach its client.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final class_3225 field_13974 = new class_3225();
    /** networkHandler: set when the player connects. */
    public class_3244 field_13987;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
    }

    public class_3218 method_51469() {
        return (class_3218) method_73183();
    }

    /** requestTeleport: the player moves there, and its client is told so. */
    @Override
    public void method_5859(double x, double y, double z) {
        super.method_5859(x, y, z);
        if (field_13987 != null) {
            field_13987.method_14364(new class_2708(x, y, z));
        }
    }

    /** sendMessage: to the player's client, in the chat or in the overlay above the hotbar. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (field_13987 != null) {
            field_13987.method_14364(new class_7439(message, overlay));
        }
    }
}
