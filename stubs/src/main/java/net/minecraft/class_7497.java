// Stand-in for Minecraft's ApiServices (class_7497): the Mojang services the client talks to. Only
// the session service is kept.
package net.minecraft;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record class_7497(MinecraftSessionService comp_837) {
}
