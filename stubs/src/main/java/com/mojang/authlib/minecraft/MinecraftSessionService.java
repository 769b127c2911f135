// Stand-in for Mojang authlib's MinecraftSessionService: looks up player profiles.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

public interface MinecraftSessionService {
    /** The profile of the player with this id, or null when it is unknown. */
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);
}
