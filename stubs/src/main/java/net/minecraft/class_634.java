// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client's play connection, with
// the profile the client plays as. In the stand-in host it joins the client directly to the server
// player at the other end, to whom the payloads the client sends are handed.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_634 {
    private final class_2535 connection;
    private final GameProfile profile;
    private final class_3222 serverPlayer;

    public class_634(class_2535 connection, GameProfile profile, class_3222 serverPlayer) {
        this.connection = connection;
        this.profile = profile;
        this.serverPlayer = serverPlayer;
    }

    /** getConnection */
    public class_2535 method_48296() {
        return connection;
    }

    /** getProfile */
    public GameProfile method_52790() {
        return profile;
    }

    /** The server-side player of this connection (stand-in host only). */
    public class_3222 serverPlayer() {
        return serverPlayer;
    }
}
