/*
 * Builds and opens a 27-slot settings inventory that shows a player's price-alert count and their
 * daily and weekly spending limits, each with a coloured usage bar. openLimitMenu first lets the
 * account reset its spending periods for the plugin's time zone, then reads the limits and spent
 * amounts. It places the fixed items in their slots and fills every empty slot with a grey pane
 * before opening the inventory. Slot 16 holds the reset button only while a limit is active;
 * otherwise it ends up as filler.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class LimitMenu {
  private final CoinWallet plugin;

  public LimitMenu(CoinWallet plugin) {
    this.plugin = plugin;
  }

  public final void openLimitMenu(Player player) {
    Inventory inv = MenuTitles.createInventory(27, MenuTitles.settingsTitle(), MenuTitles.settingsTitleLegacy());
    WalletAccount account = plugin.getPlayerDataManager().getPlayerData(player);
    // Runs before any limit or spent value is read, so the amounts shown are the ones left after
    // this call.
    account.resetSpendingPeriods(plugin.getZoneId());

    int alertCount = account.alerts.size();
    int maxAlerts  = plugin.getConfig().getInt("alerts.max_per_player", 10);
    inv.setItem(10, buildItem(Material.BELL,
        "§6§l⬥ §e§lPrice Alerts §6§l⬥",
        "§7Aktive Alerts: §e" + alertCount + "§8/§7" + maxAlerts,
        "",
        "§7Klicke zum Öffnen"));

    double dLimit = account.dailyLimit;
    double dSpent = account.dailySpent;
    // The -1 for "no limit" is never displayed, because the remaining line is added only when
    // dLimit > 0. With limit 5000 and spent 6000, max clamps the remaining amount to 0 instead of
    // -1000.
    double dRemaining = dLimit > 0 ? Math.max(0, dLimit - dSpent) : -1;
    String dailyStatus = dLimit <= 0 ? "§7Kein Limit gesetzt" :
        ("§7Limit: §e" + plugin.getCryptoFetcher().formatPrice(dLimit));

    List<String> dailyLore = new ArrayList<>();
    dailyLore.add("");
    dailyLore.add(dailyStatus);
    // A limit of 0 or below means unlimited, so spent, remaining and the bar are left out and only
    // the status line and click hints remain.
    if (dLimit > 0) {
      dailyLore.add("§7Ausgegeben: §c" + plugin.getCryptoFetcher().formatPrice(dSpent));
      dailyLore.add("§7Verbleibend: §a" + plugin.getCryptoFetcher().formatPrice(dRemaining));
      dailyLore.add("");
      dailyLore.add(usageBar(dSpent, dLimit));
    }
    dailyLore.add("");
    dailyLore.add("§aLinksklick: §7Limit erhöhen (+1.000$)");
    dailyLore.add("§cRechtsklick: §7Limit verringern (-1.000$)");
    dailyLore.add("§eShift+Klick: §7Eigenen Betrag eingeben");
    inv.setItem(12, buildItem(Material.CLOCK, "§b§l⬥ §3§lTageslimit §b§l⬥", dailyLore));

    double wLimit = account.weeklyLimit;
    double wSpent = account.weeklySpent;
    double wRemaining = wLimit > 0 ? Math.max(0, wLimit - wSpent) : -1;
    String weeklyStatus = wLimit <= 0 ? "§7Kein Limit gesetzt" :
        ("§7Limit: §e" + plugin.getCryptoFetcher().formatPrice(wLimit));

    List<String> weeklyLore = new ArrayList<>();
    weeklyLore.add("");
    weeklyLore.add(weeklyStatus);
    if (wLimit > 0) {
      weeklyLore.add("§7Ausgegeben: §c" + plugin.getCryptoFetcher().formatPrice(wSpent));
      weeklyLore.add("§7Verbleibend: §a" + plugin.getCryptoFetcher().formatPrice(wRemaining));
      weeklyLore.add("");
      weeklyLore.add(usageBar(wSpent, wLimit));
    }
    weeklyLore.add("");
    weeklyLore.add("§aLinksklick: §7Limit erhöhen (+5.000$)");
    weeklyLore.add("§cRechtsklick: §7Limit verringern (-5.000$)");
    weeklyLore.add("§eShift+Klick: §7Eigenen Betrag eingeben");
    inv.setItem(14, buildItem(Material.RECOVERY_COMPASS, "§d§l⬥ §5§lWochenlimit §d§l⬥", weeklyLore));

    // The reset button appears if either limit is positive; with both at 0 the slot stays empty
    // and the filler loop covers it.
    boolean hasAnyLimit = (dLimit > 0) || (wLimit > 0);
    if (hasAnyLimit) {
      inv.setItem(16, buildItem(Material.BARRIER,
          "§c§lLimits zurücksetzen",
          "",
          "§7Setzt Tages- und Wochenlimit auf §e0§7.",
          "§7(Kein Limit = unbegrenztes Trading)",
          "",
          "§cKlicke zum Zurücksetzen"));
    }

    inv.setItem(22, buildItem(Material.BOOK, "§3§lInfo: Limits",
        "",
        "§7Limits begrenzen, wie viel du",
        "§7pro Tag / Woche handeln kannst.",
        "",
        "§7Tageslimit: §eReset täglich um Mitternacht",
        "§7Wochenlimit: §eReset montags",
        "",
        "§7Limit = §e0 §8→ §7Unbegrenztes Trading",
        "",
        "§8Limits gelten für Käufe (Buy)."));

    inv.setItem(18, buildItem(Material.ARROW, "§c§l« Zurück", "§7Zurück zum Hauptmenü"));

    ItemStack deco = buildItem(Material.GRAY_STAINED_GLASS_PANE, " ");
    // Runs after all other items are placed, so only slots that are still null get the pane.
    for (int i = 0; i < inv.getSize(); i++) {
      if (inv.getItem(i) == null) inv.setItem(i, deco);
    }
    player.openInventory(inv);
  }

  /**
   * Draws a 15-cell bar, with the ratio capped at 1 so overspending shows a full bar and 100%.
   * Example: spent 750, limit 1000 gives ratio 0.75, round(11.25) = 11 filled cells and 4 empty
   * ones, yellow because 0.75 is at least 0.7 but below 0.9, followed by "75%".
   */
  private static String usageBar(double spent, double limit) {
    if (limit <= 0) return "";
    double ratio = Math.min(1.0, spent / limit);
    int filled = (int) Math.round(ratio * 15);
    StringBuilder bar = new StringBuilder("§7[");
    String color = ratio >= 0.9 ? "§c" : ratio >= 0.7 ? "§e" : "§a";
    bar.append(color);
    for (int i = 0; i < filled; i++) bar.append("█");
    bar.append("§8");
    for (int i = filled; i < 15; i++) bar.append("░");
    bar.append("§7] ").append(String.format("%.0f%%", ratio * 100));
    return bar.toString();
  }

  /**
   * Null lore entries are dropped. Lore is set only when at least one line is passed, so a
   * name-only item has no lore. The flags hide attribute and enchantment tooltips.
   */
  private static ItemStack buildItem(Material m, String name, String... lore) {
    ItemStack item = new ItemStack(m);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(name);
      if (lore != null && lore.length > 0) {
        List<String> loreList = new ArrayList<>();
        for (String line : lore) {
          if (line != null) loreList.add(line);
        }
        meta.setLore(loreList);
      }
      meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
      item.setItemMeta(meta);
    }
    return item;
  }

  /**
   * Converts the list to an array so list-built lore goes through the same null filtering and
   * flags.
   */
  private static ItemStack buildItem(Material m, String name, List<String> lore) {
    return buildItem(m, name, lore.toArray(new String[0]));
  }
}
