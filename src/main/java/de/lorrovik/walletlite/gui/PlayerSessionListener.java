/*
 * Handles player join and quit for the wallet data. On join, messages stored on the account are
 * sent to the player, then cleared and saved. On quit, the player's data is saved.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerSessionListener implements Listener {

	private final CoinWallet plugin;

	public PlayerSessionListener(CoinWallet plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public final void onJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		// The account is read without a null check, so this handler relies on getPlayerData
		// returning an account for every joining player.
		WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);

		// Pending Benachrichtigungen senden
		if (acc.pendingNotifications != null && !acc.pendingNotifications.isEmpty()) {
			for (String msg : acc.pendingNotifications) {
				p.sendMessage(msg);
			}
			acc.pendingNotifications.clear();
			plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
		}
	}

	@EventHandler
	public final void onQuit(PlayerQuitEvent e) {
		Player p = e.getPlayer();
		// Speichere Spielerdaten beim Verlassen
		plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
	}
}
