// Stand-in for the PlaceholderAPI API: only the members WalletLite calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.StandInServer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /**
     * Succeeds only on StandInServer, not via PlaceholderAPI's manager.
     */
    public boolean register() {
        return Bukkit.getServer() instanceof StandInServer server && server.registerExpansion(this);
    }
}
