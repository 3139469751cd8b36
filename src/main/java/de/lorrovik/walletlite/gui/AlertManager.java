package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Verwaltet die Preisalarme der Spieler und prueft sie nach jedem Preis-Update.
 */
public final class AlertManager {

    private final CoinWallet plugin;

    public AlertManager(CoinWallet plugin) {
        this.plugin = plugin;
    }

    public List<PriceAlert> getAlerts(Player player) {
        return plugin.getPlayerDataManager().getPlayerData(player).alerts;
    }

    /**
     * @return wie viele Alerts geloescht wurden
     */
    public int clearAlerts(Player player) {
        List<PriceAlert> alerts = getAlerts(player);
        int count = alerts.size();
        alerts.clear();
        plugin.getPlayerDataManager().markDirty(player.getUniqueId());
        return count;
    }

    /**
     * @return false, wenn index ausserhalb der Liste liegt
     */
    public boolean removeAlert(Player player, int index) {
        List<PriceAlert> alerts = getAlerts(player);
        if (index < 0 || index >= alerts.size()) {
            return false;
        }
        alerts.remove(index);
        plugin.getPlayerDataManager().markDirty(player.getUniqueId());
        return true;
    }

    /** Krypto-Preis, sonst Aktienpreis; 0, wenn keiner bekannt ist. */
    public double getCurrentPrice(String symbol) {
        double price = plugin.getCryptoFetcher().getPrice(symbol);
        return price > 0 ? price : plugin.getStockFetcher().getPrice(symbol);
    }

    /**
     * Removes every alert of a loaded wallet whose target the current price has reached and tells
     * its player, or queues the message for the next join. Runs on the main thread, like all
     * account work.
     */
    public void checkAlerts() {
        ServerPlatform.runGlobal(plugin, () -> {
            PlayerDataCache cache = plugin.getPlayerDataManager();
            for (Map.Entry<UUID, WalletAccount> entry : cache.players.entrySet()) {
                WalletAccount account = entry.getValue();
                Iterator<PriceAlert> it = account.alerts.iterator();
                while (it.hasNext()) {
                    PriceAlert alert = it.next();
                    double price = getCurrentPrice(alert.symbol);
                    if (price <= 0 || (alert.rises() ? price < alert.targetPrice : price > alert.targetPrice)) {
                        continue;
                    }
                    it.remove();
                    String msg = plugin.getPrefix() + "§6§lPrice Alert! §e" + alert.symbol + " §7hat dein Ziel von §e"
                            + plugin.getCryptoFetcher().formatPrice(alert.targetPrice) + " §7erreicht. §8(§7Jetzt: §e"
                            + plugin.getCryptoFetcher().formatPrice(price) + "§8)";
                    Player player = Bukkit.getPlayer(entry.getKey());
                    if (player != null && player.isOnline()) {
                        player.sendMessage(msg);
                    } else {
                        account.pendingNotifications.add(msg);
                    }
                    cache.markDirty(entry.getKey());
                }
            }
        });
    }
}
