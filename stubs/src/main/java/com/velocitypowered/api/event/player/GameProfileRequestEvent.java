// Stand-in for the Velocity API: only the members that the plug-in and the stand-in proxy use.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.util.GameProfile;

/** Fired at login; the profile set here is the one the proxy goes on with. */
public final class GameProfileRequestEvent {
    private final String username;
    private GameProfile gameProfile;

    public GameProfileRequestEvent(GameProfile originalProfile) {
        this.username = originalProfile.getName();
        this.gameProfile = originalProfile;
    }

    public String getUsername() {
        return username;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public void setGameProfile(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }
}
