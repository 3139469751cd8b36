/*
 * Builds and opens a 54-slot chest view of one player's price alerts. It reads the player's alerts
 * from the wallet's alert manager and the per-player cap from config, then puts an info book in
 * slot 8 and one item per alert in slots 0 to 44. After the alerts it may add a create hint, then
 * a back arrow at 49 and a delete-all item at 53 when alerts exist. Every slot still empty is
 * filled with gray glass. Each alert item shows its direction, target, start and live price and a
 * ten-step progress bar, and buildItem turns a material, name and lore lines into each displayed
 * stack.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class AlertsMenu {

    private final CoinWallet wallet;

    public AlertsMenu(CoinWallet wallet) {
        this.wallet = wallet;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Alerts Menu (54 Slots)
    // ═══════════════════════════════════════════════════════════════════════════

    public final void openAlertsMenu(Player player) {
        Inventory inv = MenuTitles.createInventory(54,
                MenuTitles.alertsTitle(), MenuTitles.alertsTitleLegacy());
        List<PriceAlert> playerAlerts = wallet.getAlertManager().getAlerts(player);
        // The cap defaults to 10 and only feeds the counter on the info book and whether the
        // create button appears.
        int maxAlerts = wallet.getConfig().getInt("alerts.max_per_player", 10);

        // --- Slot 8: Info Buch ---
        inv.setItem(8, buildItem(Material.BOOK,
                "§3§lPrice Alerts", "",
                "§7Alerts: §e" + playerAlerts.size() + "§8/§7" + maxAlerts, "",
                "§7Alerts benachrichtigen dich,", "§7wenn ein Preis dein Ziel erreicht.", "",
                "§eLinksklick §7auf Alert = §cLöschen", "",
                "§7Neuen Alert erstellen:", "§e/wallet alert <Symbol> <Preis>"));

        // --- Alerts anzeigen ---
        int slot = 0;
        for (int i = 0; i < playerAlerts.size(); i++) {
            PriceAlert alert = playerAlerts.get(i);
            // Slot 8 holds the info book, so the alert that would land there moves to 9; since
            // slot only grows by one per pass, this happens at most once.
            if (slot == 8) {
                slot++;
            }
            String sym = alert.symbol;
            // The crypto fetcher is asked first, and a result of zero or less falls back to the
            // stock fetcher; if that is also not positive, the alert shows N/A and zero progress.
            double currentPrice = wallet.getCryptoFetcher().getPrice(sym);

            if (currentPrice <= 0) {
                currentPrice = wallet.getStockFetcher().getPrice(sym);
            }

            boolean isCrypto = CoinWallet.CRYPTO_SYMBOLS.contains(alert.symbol);
            boolean above = alert.targetPrice >= alert.priceAtCreation;

            double progress;
            if (currentPrice <= 0) {
                progress = 0;
            } else {
                double range = alert.targetPrice - alert.priceAtCreation;
                // A near-zero range would mean dividing by almost nothing, so a target equal to
                // the start price counts as already reached.
                if (Math.abs(range) < 0.000001) {
                    progress = 1.0;
                } else {
                    // Dividing by the signed range makes falling alerts work too: start 100,
                    // target 150, current 120 gives 20/50 = 0.4, and start 100, target 80, current
                    // 90 gives -10/-20 = 0.5.
                    progress = (currentPrice - alert.priceAtCreation) / range;
                }
            }

            // GOLD_NUGGET fuer Crypto, MAP fuer ETFs, sonst PAPER
            Material material = isCrypto ? Material.GOLD_NUGGET : Material.PAPER;
            // The ETF check comes last, so an ETF symbol gets a map whatever the crypto check
            // chose.
            if (CoinWallet.ETF_SYMBOLS.contains(alert.symbol)) {
                material = Material.MAP;
            }

            String direction = above ? "§a▲ Steigt auf" : "§c▼ Fällt auf";

            // Progress-Bar: 10 Zeichen, gefüllt mit ▰, leer mit ▱
            int filled = (int) Math.round(Math.min(1.0, Math.max(0, progress)) * 10);
            StringBuilder bar = new StringBuilder();
            bar.append("§a");
            for (int p = 0; p < filled; p++) {
                bar.append("▰");
            }
            bar.append("§7");
            for (int p = filled; p < 10; p++) {
                bar.append("▱");
            }

            // The label is clamped the same way, so 0.4 prints as 40.0%.
            String pct = String.format("%.1f%%", Math.min(100, Math.max(0, progress * 100)));

            List<String> alertLore = new ArrayList<>();
            // createdAt is epoch milliseconds, shown in the wallet's configured time zone.
            alertLore.add("§8Erstellt: " + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                    .withZone(wallet.getZoneId()).format(Instant.ofEpochMilli(alert.createdAt)));
            alertLore.add("");
            alertLore.add("§7Richtung: " + direction);
            alertLore.add("§7Zielpreis: §e" + wallet.getCryptoFetcher().formatPrice(alert.targetPrice));
            alertLore.add("§7Startpreis: §7" + wallet.getCryptoFetcher().formatPrice(alert.priceAtCreation));
            alertLore.add("§7Aktuell: §e"
                    + (currentPrice > 0 ? wallet.getCryptoFetcher().formatPrice(currentPrice) : "§8N/A"));
            alertLore.add("");
            alertLore.add("§7Fortschritt: " + bar.toString() + " §f" + pct);
            alertLore.add("");
            alertLore.add("§c§lKlicke zum Löschen");

            inv.setItem(slot, buildItem(material,
                    alert.getTypeLabel() + " §e§l" + alert.symbol + " §8→ §7"
                            + wallet.getCryptoFetcher().formatPrice(alert.targetPrice),
                    alertLore.toArray(new String[0])));
            slot++;
            // Slots 45 and up form the control row, so at most 44 alerts are shown (0 to 7 and 9
            // to 44) and any further ones are left out.
            if (slot >= 45)
                break;
        }

        // "Neuer Alert" Button im naechsten freien Slot, wenn Platz
        if (playerAlerts.size() < maxAlerts) {
            // The button goes right after the last alert: after exactly eight alerts slot is 8, so
            // it moves to 9, and when the loop stopped at 45 no button is placed.
            int rem = Math.max(slot, 0);
            if (rem == 8)
                rem = 9;
            if (rem < 45) {
                inv.setItem(rem, buildItem(Material.LIME_DYE,
                        "§a§l+ Neuen Alert erstellen", "",
                        "§7Nutze den Befehl:", "§e/wallet alert <Symbol> <Preis>", "",
                        "§7Beispiel: §e/wallet alert BTC 70000", "§7Beispiel: §e/wallet alert NVDA 150", "",
                        "§7Klicke zum Schließen & Eingeben"));
            }
        }

        // Zurueck
        inv.setItem(49, buildItem(Material.ARROW, "§c§l« Zurück", "§7Zurück zum Hauptmenü"));
        // Alles loeschen
        if (!playerAlerts.isEmpty()) {
            inv.setItem(53, buildItem(Material.TNT,
                    "§c§lAlle Alerts löschen", "",
                    "§7Löscht alle §e" + playerAlerts.size() + " §7aktiven Alerts.", "",
                    "§c§lKlicke zum Löschen"));
        }

        // Deko: leere Slots mit Glas fuellen
        ItemStack glass = buildItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, glass);
            }
        }

        player.openInventory(inv);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // HILFSMETHODEN
    // ═══════════════════════════════════════════════════════════════════════════

    private static ItemStack buildItem(Material material, String displayName, String... loreLines) {
        // Null lore lines are dropped, an empty array leaves the lore unset, and attribute and
        // enchant tooltips are hidden; a material without item meta comes back as a bare stack.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            if (loreLines != null && loreLines.length > 0) {
                List<String> lore = new ArrayList<>();
                for (String l : loreLines) {
                    if (l != null)
                        lore.add(l);
                }
                meta.setLore(lore);
            }
            meta.addItemFlags(
                    ItemFlag.HIDE_ATTRIBUTES,
                    ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return item;
    }
}
