/*
 * Renders a paged, filterable 54-slot chest view of a player's transaction history. showPage reads
 * the player's data from the wallet, filters the records by type, clamps the page into range and
 * lays out up to 44 entries, a balance item, a control row and glass-pane filler before opening
 * the inventory. The chosen page and filter are kept per player UUID in a static map shared by all
 * instances, which open uses to restore the last view and stateOf exposes to other code.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;
import de.lorrovik.coinwallet.data.TransactionRecord;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class TransactionMenu {
  private final CoinWallet wallet;

  public TransactionMenu(CoinWallet wallet) {
    this.wallet = wallet;
  }

  public enum TransactionFilter {
    ALL, WALLET, CRYPTO, STOCK
  }

  /**
   * Keyed by player UUID in a concurrent map; a player's entry is overwritten on every showPage
   * call.
   */
  private static final Map<UUID, PageState> pageStates = new ConcurrentHashMap<>();

  public void open(Player player) {
    // Without a stored state the player starts on page 0 with no filter.
    PageState state = pageStates.getOrDefault(player.getUniqueId(), new PageState(0, TransactionFilter.ALL));
    showPage(player, state.page, state.filter);
  }

  public void showPage(Player player, int page, TransactionFilter filter) {
    if (page < 0)
      page = 0;
    if (filter == null)
      filter = TransactionFilter.ALL;
    pageStates.put(player.getUniqueId(), new PageState(page, filter));

    Inventory inv = MenuTitles.createInventory(54, MenuTitles.transactionsTitle(), MenuTitles.transactionsTitleLegacy());

    // Wallet balance (top right)
    var account = wallet.getPlayerDataManager().getPlayerData(player);
    // The balance sits in slot 8 of the top row, so the entry loop below steps over that slot.
    inv.setItem(8, balanceItem(account.walletBalance));

    // Collect and filter transactions
    List<TransactionRecord> list = account.transactions == null ? new ArrayList<>() : account.transactions;
    List<TransactionRecord> filtered = new ArrayList<>();
    for (TransactionRecord tr : list) {
      if (matchesFilter(filter, tr))
        filtered.add(tr);
    }

    // 44 transactions per page: slots 0-44 without the balance slot 8
    int perPage = 44;
    // Example: 100 matching records give ceil(100/44) = 3 pages, and page 2 then shows indices 88
    // to 99.
    int totalPages = (int) Math.ceil(filtered.size() / (double) perPage);
    // No matching records give 0 pages, which is raised to 1 so the view reads page 1/1 and from
    // stays 0.
    if (totalPages <= 0)
      totalPages = 1;
    if (page >= totalPages)
      page = totalPages - 1;
    // Stores the clamped page so a later open or stateOf sees a valid index; for example, a
    // requested page 5 with only 2 pages is saved as page 1.
    pageStates.put(player.getUniqueId(), new PageState(page, filter));

    int from = page * perPage;
    int to = Math.min(from + perPage, filtered.size());

    // Slots run 0 to 7, skip 8, then continue 9 to 44, which gives exactly 44 positions for a full
    // page.
    int slot = 0;
    for (int i = from; i < to; i++) {
      TransactionRecord tr = filtered.get(i);
      if (slot >= 45)
        break;
      inv.setItem(slot, transactionItem(tr));
      slot++;
      // Skip slot 8 used by balance
      if (slot == 8)
        slot++;
    }

    // Controls row (bottom)
    inv.setItem(45, createItem(Material.ARROW, "§e§l← Vorherige", "§7Seite " + (page + 1) + "/" + totalPages));
    inv.setItem(46, createItem(Material.HOPPER, "§b§lFilter: §f" + filterLabel(filter), "§7Klicke zum Wechseln"));
    inv.setItem(47, createItem(Material.LIME_DYE, "§a§lNur Wallet", "§7Ein-/Auszahlungen"));
    inv.setItem(48, createItem(Material.AMETHYST_SHARD, "§d§lNur Krypto", "§7Käufe/Verkäufe"));
    inv.setItem(49, createItem(Material.PAPER, "§f§lNur Aktien", "§7Käufe/Verkäufe"));
    inv.setItem(51, createItem(Material.BARRIER, "§c§lReset Filter", "§7Alles anzeigen"));
    inv.setItem(53, createItem(Material.ARROW, "§e§lNächste →", "§7Seite " + (page + 1) + "/" + totalPages));
    inv.setItem(52, createItem(Material.ARROW, "§c§l« Zurück", "§7Zurück zum Hauptmenü"));

    // Filler
    ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
    // Only empty slots get the pane, so slot 50 and any unused entry slots are filled while
    // entries and controls stay in place.
    for (int i = 0; i < inv.getSize(); i++)
      if (inv.getItem(i) == null)
        inv.setItem(i, filler);

    player.openInventory(inv);
  }

  /**
   * Returns the last stored view, or page 0 with ALL, without storing that default.
   */
  public static PageState stateOf(Player player) {
    return pageStates.getOrDefault(player.getUniqueId(), new PageState(0, TransactionFilter.ALL));
  }

  public static final class PageState {
    public final int page;
    public final TransactionFilter filter;

    public PageState(int p, TransactionFilter f) {
      this.page = p;
      this.filter = f;
    }
  }

  /**
   * ALL or null accept every record; each other filter accepts only the deposit/withdraw or
   * buy/sell pair of its category.
   */
  private static boolean matchesFilter(TransactionFilter f, TransactionRecord t) {
    if (f == null || f == TransactionFilter.ALL)
      return true;
    switch (f) {
      case WALLET:
        return (t.type == TransactionRecord.Type.DEPOSIT
            || t.type == TransactionRecord.Type.WITHDRAW);
      case CRYPTO:
        return (t.type == TransactionRecord.Type.BUY_CRYPTO
            || t.type == TransactionRecord.Type.SELL_CRYPTO);
      case STOCK:
        return (t.type == TransactionRecord.Type.BUY_STOCK
            || t.type == TransactionRecord.Type.SELL_STOCK);
    }
    return true;
  }

  private static String filterLabel(TransactionFilter f) {
    switch (f) {
      case WALLET:
        return "Wallet";
      case CRYPTO:
        return "Krypto";
      case STOCK:
        return "Aktien";
      default:
        return "Alle";
    }
  }

  /**
   * Picks icon and title by record type; unlisted types fall back to paper with a generic title,
   * and a null symbol shows as a dash.
   */
  private ItemStack transactionItem(TransactionRecord tr) {
    Material mat;
    String name;
    switch (tr.type) {
      case DEPOSIT:
        mat = Material.LIME_DYE;
        name = "§aEinzahlung";
        break;
      case WITHDRAW:
        mat = Material.RED_DYE;
        name = "§cAuszahlung";
        break;
      case BUY_CRYPTO:
        mat = Material.GOLD_NUGGET;
        name = "§aKauf §e" + nullToDash(tr.symbol);
        break;
      case SELL_CRYPTO:
        mat = Material.GOLD_NUGGET;
        name = "§cVerkauf §e" + nullToDash(tr.symbol);
        break;
      case BUY_STOCK:
        mat = Material.PAPER;
        name = "§aKauf Aktie §e" + nullToDash(tr.symbol);
        break;
      case SELL_STOCK:
        mat = Material.PAPER;
        name = "§cVerkauf Aktie §e" + nullToDash(tr.symbol);
        break;
      default:
        mat = Material.PAPER;
        name = "§7Transaktion";
        break;
    }

    List<String> lore = new ArrayList<>();
    // The timestamp is epoch milliseconds, shown in the wallet's zone as day.month.year and time.
    lore.add("§8" + dateFormatter().format(Instant.ofEpochMilli(tr.timestampMillis)));
    lore.add("");
    // Deposits and withdrawals show only the amount as a price, while trades also show quantity,
    // unit price, fee and total.
    if (tr.type == TransactionRecord.Type.DEPOSIT || tr.type == TransactionRecord.Type.WITHDRAW) {
      lore.add("§7Betrag: §e" + wallet.getCryptoFetcher().formatPrice(tr.amount));
    } else {
      lore.add("§7Menge: §e" + formatAmount(tr.amount) + " §7(" + nullToDash(tr.symbol) + ")");
      lore.add("§7Kurs: §a" + wallet.getCryptoFetcher().formatPrice(tr.unitPrice));
      lore.add("§7Gebühr: §c" + wallet.getCryptoFetcher().formatPrice(tr.fee));
      lore.add("§7Gesamt: §e" + wallet.getCryptoFetcher().formatPrice(tr.total));
    }

    ItemStack it = new ItemStack(mat);
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      meta.setDisplayName("§d§l✦ " + name + " §d§l✦");
      meta.setLore(lore);
      it.setItemMeta(meta);
    }
    return it;
  }

  private ItemStack balanceItem(double walletBalance) {
    ItemStack it = new ItemStack(Material.NETHER_STAR);
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      meta.setDisplayName("§6§lWallet §8• §eGuthaben");
      List<String> lore = new ArrayList<>();
      lore.add("§7Dein aktuelles Guthaben:");
      lore.add("§a" + wallet.getCryptoFetcher().formatPrice(walletBalance));
      lore.add("");
      lore.add("§8Info: Wird für Trading genutzt");
      meta.setLore(lore);
      it.setItemMeta(meta);
    }
    return it;
  }

  private static ItemStack createItem(Material material, String name, String... lore) {
    ItemStack it = new ItemStack(material);
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(name);
      if (lore.length > 0) {
        List<String> l = new ArrayList<>();
        for (String s : lore)
          l.add(s);
        meta.setLore(l);
      }
      it.setItemMeta(meta);
    }
    return it;
  }

  private static String nullToDash(String s) {
    return s == null ? "-" : s;
  }

  /**
   * Prints eight decimals, then strips trailing zeros and a trailing dot; for example, 1.5 gives
   * 1.50000000 then 1.5, and 2 gives 2.00000000, then 2. and finally 2.
   */
  private static String formatAmount(double value) {
    // Locale.ROOT forces a dot as the decimal separator, which the trailing-dot strip relies on.
    String s = String.format(Locale.ROOT, "%.8f", value);
    // trim trailing zeros
    s = s.replaceAll("0+$", "");
    s = s.replaceAll("\\.$", "");
    return s;
  }

  private DateTimeFormatter dateFormatter() {
    // A new formatter is built on each call, using the wallet's zone id.
    return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(wallet.getZoneId());
  }
}
