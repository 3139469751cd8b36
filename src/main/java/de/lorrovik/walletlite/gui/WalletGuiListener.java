/*
 * Routes clicks in the plugin's chest-style wallet menus. It picks the menu by keywords in the
 * color-stripped inventory title and the button by keywords in the clicked item's display name.
 * Clicks and drags in a wallet menu are cancelled so items never move. The click then opens
 * another menu, asks the plugin for a typed amount, or runs a trade, deposit, withdrawal, alert
 * change or limit change. Trades read the player's WalletAccount and check price, spending limits
 * and balance before changing anything. They then update holdings and cost basis, log a
 * TransactionRecord and save the account; buys also record spending. Symbols reach the trade
 * screens inside titles (after «) or item lore, so the menus that build those strings must keep
 * the formats parsed here.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;
import de.lorrovik.coinwallet.data.TransactionRecord;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class WalletGuiListener implements Listener {

    private static final Map<UUID, TransactionMenu.PageState> PLAYER_TX_STATE = new ConcurrentHashMap<>();
    private static final Map<UUID, TimeRange> PLAYER_CHART_RANGE = new ConcurrentHashMap<>();

    public static TimeRange defaultFilter() {
        return TimeRange.ALL;
    }

    private final CoinWallet plugin;

    private final FeeCalculator fees;

    /**
     * One FeeCalculator is built here and shared by all four trade methods, so every buy and sell
     * prices its fee the same way.
     */
    public WalletGuiListener(CoinWallet plugin) {
        this.plugin = plugin;
        this.fees = new FeeCalculator(plugin);
    }

    /**
     * HIGHEST priority means the cancel set below is applied after most other listeners have run,
     * so they cannot leave a wallet-menu click uncancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent e) {
        HumanEntity who = e.getWhoClicked();
        if (!(who instanceof Player)) return;

        Player p = (Player) who;

        // The title is stripped of color codes once, and every later routing decision is a plain
        // substring test on this text.
        String rawTitle = ChatColor.stripColor(e.getView().getTitle());

        // Any inventory whose title contains one of the keywords in isWalletTitle is treated as a
        // wallet menu, including inventories from other plugins with such words in their titles.
        if (!isWalletTitle(rawTitle)) return;

        // The click is cancelled before the item is inspected, so even clicks on empty slots or
        // nameless items cannot move stacks in or out of a wallet menu.
        e.setCancelled(true);

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        // Routing keys only on the display name, so items without one (for example plain filler)
        // are ignored after the cancel.
        if (!clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) return;

        String name = clicked.getItemMeta().getDisplayName();

        // This branch takes every submenu: titles without "Wallet", or titles naming a crypto,
        // stock, ETF, deposit or withdraw screen. Only a title with "Wallet" and none of those
        // five words reaches the main-menu handling in the else branch. Inside this branch the
        // first matching keyword wins, so a buy screen whose title also says "Krypto" is handled
        // by the Krypto block, not the Kaufen block.
        if (!rawTitle.contains("Wallet") || rawTitle.contains("Krypto") || rawTitle.contains("Aktien") ||
                rawTitle.contains("ETF") || rawTitle.contains("Einzahlen") || rawTitle.contains("Auszahlen")) {
            if (rawTitle.contains("Krypto")) {
                ClickType click = e.getClick();
                // Barrier items are skipped before the name checks, so they never act as buttons,
                // not even as a back button.
                if (clicked.getType() == Material.BARRIER) return;

                if (name.contains("Zurück") || name.contains("«")) {
                    new WalletMenu(plugin).openMenu(p);
                    return;
                }

                // The list items carry their symbol in lore, e.g. a line "§7Symbol: §eBTC" yields
                // "BTC"; items without such a line do nothing.
                String symbol = readSymbolFromLore(clicked);
                if (symbol == null) return;

                // Left click opens the buy screen and right click the sell screen; shift or middle
                // clicks fall through and do nothing.
                if (click == ClickType.LEFT) {
                    p.closeInventory();
                    new TradeMenu(plugin).openBuyMenu(p, symbol);
                } else if (click == ClickType.RIGHT) {
                    p.closeInventory();
                    new TradeMenu(plugin).openSellMenu(p, symbol);
                }
                return;
            }
            if (rawTitle.contains("Aktien")) {
                ClickType click = e.getClick();
                if (clicked.getType() == Material.BARRIER) return;

                if (name.contains("Zurück") || name.contains("«")) {
                    new WalletMenu(plugin).openMenu(p);
                    return;
                }

                String symbol = readSymbolFromLore(clicked);
                if (symbol == null) return;

                // Stock and ETF lists share openStockBuy and openStockSell, so ETFs are traded
                // through the same StockMenu screens as stocks.
                if (click == ClickType.LEFT) {
                    openStockBuy(p, symbol);
                } else if (click == ClickType.RIGHT) {
                    openStockSell(p, symbol);
                }
                return;
            }
            if (rawTitle.contains("ETF")) {
                ClickType click = e.getClick();
                if (clicked.getType() == Material.BARRIER) return;

                if (name.contains("Zurück") || name.contains("«")) {
                    new WalletMenu(plugin).openMenu(p);
                    return;
                }

                String symbol = readSymbolFromLore(clicked);
                if (symbol == null) return;

                if (click == ClickType.LEFT) {
                    openStockBuy(p, symbol);
                } else if (click == ClickType.RIGHT) {
                    openStockSell(p, symbol);
                }
                return;
            }
            // The check is case-sensitive, so "Verkaufen" (lowercase "kaufen") does not match here
            // and reaches its own block below.
            if (rawTitle.contains("Kaufen")) {
                String clean = ChatColor.stripColor(name);
                if (clean.contains("Zurück") || clean.contains("«")) {
                    String symbol = parseSymbolFromTitle(rawTitle);
                    // A symbol is treated as crypto only when the crypto config has a
                    // "cryptocurrencies.<symbol>" entry; anything else is looked up as a stock.
                    // The stock lookup upper-cases the symbol and defaults its type to "STOCK",
                    // and a null symbol also counts as "STOCK", so it returns to the stock
                    // portfolio.
                    if (symbol != null && plugin.getCryptoConfig().contains("cryptocurrencies." + symbol)) {
                        new TradeMenu(plugin).openMainMenu(p);
                    } else if ("ETF".equals(symbol != null
                            ? plugin.getStockConfig().getString("stocks." + symbol.toUpperCase() + ".type", "STOCK").toUpperCase()
                            : "STOCK")) {
                        new EtfMenu(plugin).openMenu(p);
                    } else {
                        new StockMenu(plugin).openPortfolio(p);
                    }
                    return;
                }

                WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
                // Frozen wallets are stopped before any input prompt or trade. A null account
                // passes this check.
                if (acc != null && acc.frozen) {
                    p.sendMessage(plugin.getPrefix() + "§cDeine Wallet ist eingefroren.");
                    return;
                }

                // The two input buttons hand off to a chat-style amount prompt in the plugin. The
                // enum value records both asset kind and whether the typed number is money or
                // units.
                if (clean.contains("Betrag eingeben")) {
                    String symbol = parseSymbolFromTitle(rawTitle);
                    if (symbol != null) {
                        if (plugin.getCryptoConfig().contains("cryptocurrencies." + symbol)) {
                            plugin.requestAmountInputForSymbol(p, CoinWallet.PendingAmountInputType.BUY_CRYPTO_USD, symbol);
                        } else {
                            plugin.requestAmountInputForSymbol(p, CoinWallet.PendingAmountInputType.BUY_STOCK_USD, symbol);
                        }
                    }
                    return;
                }

                if (clean.contains("Anzahl eingeben")) {
                    String symbol = parseSymbolFromTitle(rawTitle);
                    if (symbol != null) {
                        if (plugin.getCryptoConfig().contains("cryptocurrencies." + symbol)) {
                            plugin.requestAmountInputForSymbol(p, CoinWallet.PendingAmountInputType.BUY_CRYPTO_UNITS, symbol);
                        } else {
                            plugin.requestAmountInputForSymbol(p, CoinWallet.PendingAmountInputType.BUY_STOCK_UNITS, symbol);
                        }
                    }
                    return;
                }

                // The remaining buttons are preset amounts whose value sits in the label itself,
                // and the symbol comes from the title text after «, e.g. "Kaufen « BTC" gives
                // "BTC".
                String symbol = parseSymbolFromTitle(rawTitle);
                if (symbol == null) return;

                boolean isCrypto = plugin.getCryptoConfig().contains("cryptocurrencies." + symbol);
                // A label showing $ or € is a money amount; any other preset is a unit count. For
                // crypto this flag is passed on as amountMode.
                boolean isUsdClick = clean.contains("$") || clean.contains("€");

                try {
                    // Everything but digits, dots and commas is dropped, e.g. a stripped label
                    // "100 $" becomes "100". A label with no digits at all does nothing.
                    String numStr = clean.replaceAll("[^0-9.,]", "").trim();
                    if (numStr.isEmpty()) return;

                    if (isCrypto) {
                        double amount = AmountParser.parseAmount(numStr);
                        handleDirectCryptoBuy(p, symbol, amount, isUsdClick);
                    } else {
                        if (isUsdClick) {
                            double totalUsd = AmountParser.parseAmount(numStr);
                            handleDirectStockBuy(p, symbol, totalUsd, true);
                        } else {
                            double shares = AmountParser.parseAmount(numStr);
                            handleDirectStockBuy(p, symbol, shares, false);
                        }
                    }
                } catch (NumberFormatException ignored) {}
                return;
            }
            if (rawTitle.contains("Verkaufen")) {
                String clean = ChatColor.stripColor(name);
                if (clean.contains("Zurück") || clean.contains("«")) {
                    String symbol = parseSymbolFromTitle(rawTitle);
                    if (symbol != null && plugin.getCryptoConfig().contains("cryptocurrencies." + symbol)) {
                        new TradeMenu(plugin).openMainMenu(p);
                    } else if ("ETF".equals(symbol != null
                            ? plugin.getStockConfig().getString("stocks." + symbol.toUpperCase() + ".type", "STOCK").toUpperCase()
                            : "STOCK")) {
                        new EtfMenu(plugin).openMenu(p);
                    } else {
                        new StockMenu(plugin).openPortfolio(p);
                    }
                    return;
                }

                WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
                if (acc != null && acc.frozen) {
                    p.sendMessage(plugin.getPrefix() + "§cDeine Wallet ist eingefroren.");
                    return;
                }

                String symbol = parseSymbolFromTitle(rawTitle);
                if (symbol == null) return;

                boolean isCrypto = plugin.getCryptoConfig().contains("cryptocurrencies." + symbol);

                if (clean.contains("Betrag eingeben")) {
                    if (isCrypto) {
                        plugin.requestAmountInputForSymbol(p, CoinWallet.PendingAmountInputType.SELL_CRYPTO_USD, symbol);
                    } else {
                        plugin.requestAmountInputForSymbol(p, CoinWallet.PendingAmountInputType.SELL_STOCK_USD, symbol);
                    }
                    return;
                }

                if (clean.contains("Anzahl eingeben")) {
                    if (isCrypto) {
                        plugin.requestAmountInputForSymbol(p, CoinWallet.PendingAmountInputType.SELL_CRYPTO_UNITS, symbol);
                    } else {
                        plugin.requestAmountInputForSymbol(p, CoinWallet.PendingAmountInputType.SELL_STOCK_UNITS, symbol);
                    }
                    return;
                }

                // Preset sell buttons are percentages of the current holding, so the amount to
                // sell is derived from what the account owns right now.
                double owned = isCrypto ? acc.getCryptoBalance(symbol) : acc.getStockShares(symbol);
                if (owned <= 0) {
                    p.sendMessage(plugin.getPrefix() + "§cDu besitzt keine " + symbol + "!");
                    p.closeInventory();
                    return;
                }

                double percentage = 0;
                // Only these four labels sell; any other button returns here. For example, owning
                // 8 units and clicking "25%" sells 2 units, and "100%" sells all 8.
                if (clean.contains("25%")) percentage = 0.25;
                else if (clean.contains("50%")) percentage = 0.50;
                else if (clean.contains("75%")) percentage = 0.75;
                else if (clean.contains("100%")) percentage = 1.0;
                else return;

                double sellAmount = owned * percentage;
                if (isCrypto) {
                    handleDirectCryptoSell(p, symbol, sellAmount);
                } else {
                    handleDirectStockSell(p, symbol, sellAmount);
                }
                return;
            }
            // This confirm screen must be tested before the "Einzahlen" block. Its title uses
            // lowercase "einzahlen", so the case-sensitive test there would not match it anyway.
            if (rawTitle.contains("Alles einzahlen")) {
                if (name.contains("Abbrechen") || name.contains("Zurück") || name.contains("«")) {
                    new DepositWithdrawMenu(plugin).openDepositMenu(p);
                    return;
                }
                if (name.contains("Bestätigen") || name.contains("Bestaetigen")) {
                    WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
                    if (acc != null && acc.frozen) {
                        p.sendMessage(plugin.getPrefix() + "§cDeine Wallet ist eingefroren.");
                        p.closeInventory();
                        return;
                    }
                    if (acc != null) {
                        // The amount is the player's whole balance in the server economy, not the
                        // wallet balance. Zero or less sends the player back to the deposit menu.
                        double balance = plugin.getEconomy().getBalance(p);
                        if (balance <= 0) {
                            p.sendMessage(plugin.getPrefix() + "§cDu hast kein Guthaben.");
                            new DepositWithdrawMenu(plugin).openDepositMenu(p);
                            return;
                        }
                        // The transaction is logged and announced only when the transfer reports
                        // success. The inventory closes either way.
                        if (VaultTransfers.depositFromVault(plugin, p, balance)) {
                            plugin.addTransaction(p.getUniqueId(),
                                    TransactionRecord.deposit(System.currentTimeMillis(), balance));
                            p.sendMessage(plugin.getPrefix() + "§a✦ " + plugin.getCryptoFetcher().formatPrice(balance) + " eingezahlt!");
                        }
                    }
                    p.closeInventory();
                    return;
                }
                return;
            }
            if (rawTitle.contains("Einzahlen")) {
                if (name.contains("Zurück") || name.contains("«")) {
                    new WalletMenu(plugin).openMenu(p);
                    return;
                }
                WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
                if (acc != null && acc.frozen) {
                    p.sendMessage(plugin.getPrefix() + "§cDeine Wallet ist eingefroren.");
                    return;
                }
                if (acc == null) return;
                if (name.contains("Betrag eingeben")) {
                    plugin.requestAmountInput(p, CoinWallet.PendingAmountInputType.DEPOSIT);
                    p.closeInventory();
                    return;
                }
                // "ALLES" does not deposit directly; it opens a confirm screen whose title is
                // handled by the "Alles einzahlen" block above.
                if (name.contains("ALLES")) {
                    new DepositConfirmMenu(plugin).openDepositConfirmMenu(p);
                    return;
                }
                // Preset deposit buttons carry their amount in the label. Only digits, dots and
                // commas are kept before parsing.
                String numStr = name.replaceAll("[^0-9.,]", "").trim();
                if (numStr.isEmpty()) return;
                try {
                    double amount = AmountParser.parseAmount(numStr);
                    if (VaultTransfers.depositFromVault(plugin, p, amount)) {
                        plugin.addTransaction(p.getUniqueId(),
                                TransactionRecord.deposit(System.currentTimeMillis(), amount));
                        p.sendMessage(plugin.getPrefix() + "§a✦ " + plugin.getCryptoFetcher().formatPrice(amount) + " eingezahlt!");
                        p.closeInventory();
                    }
                } catch (NumberFormatException ignored) {}
                return;
            }
            if (rawTitle.contains("Auszahlen")) {
                if (name.contains("Zurück") || name.contains("«")) {
                    new WalletMenu(plugin).openMenu(p);
                    return;
                }
                WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
                if (acc != null && acc.frozen) {
                    p.sendMessage(plugin.getPrefix() + "§cDeine Wallet ist eingefroren.");
                    return;
                }
                if (acc == null) return;
                if (name.contains("Betrag eingeben")) {
                    plugin.requestAmountInput(p, CoinWallet.PendingAmountInputType.WITHDRAW);
                    return;
                }
                if (name.contains("ALLES")) {
                    // Withdraw-all takes the wallet balance, the reverse of deposit-all which
                    // takes the economy balance. A zero or negative wallet does nothing.
                    double balance = acc.walletBalance;
                    if (balance <= 0) return;
                    if (VaultTransfers.withdrawToVault(plugin, p, balance)) {
                        plugin.addTransaction(p.getUniqueId(),
                                TransactionRecord.withdraw(System.currentTimeMillis(), balance));
                        p.sendMessage(plugin.getPrefix() + "§a✦ " + plugin.getCryptoFetcher().formatPrice(balance) + " ausgezahlt!");
                        p.closeInventory();
                    }
                    return;
                }
                String numStr = name.replaceAll("[^0-9.,]", "").trim();
                if (numStr.isEmpty()) return;
                try {
                    double amount = AmountParser.parseAmount(numStr);
                    if (VaultTransfers.withdrawToVault(plugin, p, amount)) {
                        plugin.addTransaction(p.getUniqueId(),
                                TransactionRecord.withdraw(System.currentTimeMillis(), amount));
                        p.sendMessage(plugin.getPrefix() + "§a✦ " + plugin.getCryptoFetcher().formatPrice(amount) + " ausgezahlt!");
                        p.closeInventory();
                    }
                } catch (NumberFormatException ignored) {}
                return;
            }
            if (rawTitle.contains("Markt")) {
                // The page is read from the title of the inventory the player has open, e.g.
                // "Seite 2 / 5" gives currentPage 1 (zero-based) and maxPages 5. Without a match
                // the defaults 0 and 1 disable both next and previous.
                String openTitle = p.getOpenInventory().getTitle();
                int currentPage = 0, maxPages = 1;
                try {
                    Matcher m = Pattern
                            .compile("Seite\\s+(\\d+)\\s*/\\s*(\\d+)")
                            .matcher(ChatColor.stripColor(openTitle));
                    if (m.find()) {
                        currentPage = Integer.parseInt(m.group(1)) - 1;
                        maxPages    = Integer.parseInt(m.group(2));
                    }
                } catch (Exception ignored) {}

                // The bounds stop paging past either end. On page index 4 of 5, "Nächste Seite"
                // does nothing and falls through to the back-button test.
                if (name.contains("Nächste Seite") && currentPage < maxPages - 1) {
                    new MarketMenu(plugin).openMarketPage(p, currentPage + 1);
                } else if (name.contains("Vorherige Seite") && currentPage > 0) {
                    new MarketMenu(plugin).openMarketPage(p, currentPage - 1);
                } else if (name.contains("Zurück") || name.contains("«")) {
                    new WalletMenu(plugin).openMenu(p);
                }
                return;
            }
            if (rawTitle.contains("Transaktionen")) {
                TransactionMenu txMenu = new TransactionMenu(plugin);
                // Page and filter come from TransactionMenu's per-player state. The listener only
                // asks for neighbouring pages and leaves showPage to decide what an out-of-range
                // page means.
                TransactionMenu.PageState state = TransactionMenu.stateOf(p);
                int page = state.page;
                TransactionMenu.TransactionFilter filter = state.filter;

                if (name.contains("Zurück") || name.contains("«")) {
                    new WalletMenu(plugin).openMenu(p);
                    return;
                }
                if (name.contains("Vorherige")) {
                    txMenu.showPage(p, page - 1, filter);
                    return;
                }
                if (name.contains("Nächste") || name.contains("Naechste")) {
                    txMenu.showPage(p, page + 1, filter);
                    return;
                }
                // Reset and every filter change restart at page 0, since the old page index may
                // not exist under the new filter.
                if (name.contains("Reset")) {
                    txMenu.showPage(p, 0, TransactionMenu.TransactionFilter.ALL);
                    return;
                }
                if (name.contains("Nur Wallet")) {
                    txMenu.showPage(p, 0, TransactionMenu.TransactionFilter.WALLET);
                    return;
                }
                if (name.contains("Nur Krypto")) {
                    txMenu.showPage(p, 0, TransactionMenu.TransactionFilter.CRYPTO);
                    return;
                }
                if (name.contains("Nur Aktien")) {
                    txMenu.showPage(p, 0, TransactionMenu.TransactionFilter.STOCK);
                    return;
                }
                if (name.contains("Filter:")) {
                    // The filter button cycles ALL → WALLET → CRYPTO → STOCK → ALL. The switch
                    // covers every constant, so a new filter value must be added here too.
                    TransactionMenu.TransactionFilter next = switch (filter) {
                        case ALL -> TransactionMenu.TransactionFilter.WALLET;
                        case WALLET -> TransactionMenu.TransactionFilter.CRYPTO;
                        case CRYPTO -> TransactionMenu.TransactionFilter.STOCK;
                        case STOCK -> TransactionMenu.TransactionFilter.ALL;
                    };
                    txMenu.showPage(p, 0, next);
                }
                return;
            }
            if (rawTitle.contains("Tutorial")) {
                if (name.contains("Zurück") || name.contains("«")) {
                    new WalletMenu(plugin).openMenu(p);
                }
                return;
            }
            if (rawTitle.contains("Alerts")) {
                int slot = e.getRawSlot();

                if (name.contains("Zurück") || name.contains("«")) {
                    new WalletMenu(plugin).openMenu(p);
                    return;
                }

                if (name.contains("Alle Alerts löschen")) {
                    int removed = plugin.getAlertManager().clearAlerts(p);
                    if (removed > 0) {
                        p.sendMessage(plugin.getPrefix() + "§a" + removed + " Alert(s) gelöscht.");
                    }
                    new AlertsMenu(plugin).openAlertsMenu(p);
                    return;
                }

                if (name.contains("Neuen Alert erstellen")) {
                    p.closeInventory();
                    p.sendMessage(plugin.getPrefix() + "§7Erstelle einen Alert mit:");
                    p.sendMessage(plugin.getPrefix() + "§e/wallet alert <Symbol> <Preis>");
                    return;
                }

                // Slots 0–44 are the alert area except slot 8. Alert indexes skip slot 8: slots
                // 0–7 map to indexes 0–7, and slot 9 maps to index 8, slot 10 to 9, and so on.
                if (slot >= 0 && slot < 45 && slot != 8) {
                    List<PriceAlert> alerts = plugin.getAlertManager().getAlerts(p);

                    int alertIndex;
                    if (slot < 8) {
                        alertIndex = slot;
                    } else {
                        alertIndex = slot - 1;
                    }

                    // The alert is read before removeAlert so its symbol and target price can
                    // still be shown in the message. Clicks past the last alert do nothing.
                    if (alertIndex >= 0 && alertIndex < alerts.size()) {
                        PriceAlert removed = alerts.get(alertIndex);
                        plugin.getAlertManager().removeAlert(p, alertIndex);
                        p.sendMessage(plugin.getPrefix() + "§cAlert für §e" + removed.symbol + " §8(§7Ziel: "
                                + plugin.getCryptoFetcher().formatPrice(removed.targetPrice) + "§8) §cgelöscht.");
                        new AlertsMenu(plugin).openAlertsMenu(p);
                    }
                }
                return;
            }
            if (rawTitle.contains("Einstellungen")) {
                ClickType click = e.getClick();

                if (name.contains("Zurück") || name.contains("«")) {
                    new WalletMenu(plugin).openMenu(p);
                    return;
                }

                // The test is a substring match, so any button whose name contains "Alert" opens
                // the alerts menu before the limit buttons are checked.
                if (name.contains("Alert")) {
                    new AlertsMenu(plugin).openAlertsMenu(p);
                    return;
                }

                WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
                // Spending periods are refreshed in the plugin's time zone before limits are read
                // or changed, so the limit menu reopened below shows current-period values.
                acc.resetSpendingPeriods(plugin.getZoneId()); // Stelle sicher, dass Daten aktuell sind

                if (name.contains("Tageslimit")) {
                    // A shift click asks for an exact typed limit. A plain left click adds 1000
                    // and a right click subtracts 1000, never going below 0, e.g. 500 becomes 0.
                    if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT) {
                        plugin.requestAmountInput(p, CoinWallet.PendingAmountInputType.SET_DAILY_LIMIT);
                        return;
                    }
                    double current = acc.dailyLimit;
                    if (click == ClickType.LEFT) current += 1000;
                    else if (click == ClickType.RIGHT) current = Math.max(0, current - 1000);
                    acc.dailyLimit = current;
                    plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
                    new LimitMenu(plugin).openLimitMenu(p);
                    return;
                }

                if (name.contains("Wochenlimit")) {
                    if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT) {
                        plugin.requestAmountInput(p, CoinWallet.PendingAmountInputType.SET_WEEKLY_LIMIT);
                        return;
                    }
                    double current = acc.weeklyLimit;
                    // The weekly limit moves in steps of 5000 with the same floor of 0, e.g. 3000
                    // after a right click becomes 0.
                    if (click == ClickType.LEFT) current += 5000;
                    else if (click == ClickType.RIGHT) current = Math.max(0, current - 5000);
                    acc.weeklyLimit = current;
                    plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
                    new LimitMenu(plugin).openLimitMenu(p);
                    return;
                }

                if (name.contains("Limits zurücksetzen")) {
                    // Both limits are set to 0 and saved together, then the menu is rebuilt to
                    // show the new values.
                    acc.dailyLimit = 0;
                    acc.weeklyLimit = 0;
                    plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
                    p.sendMessage(plugin.getPrefix() + "§aLimits zurückgesetzt.");
                    new LimitMenu(plugin).openLimitMenu(p);
                }
                return;
            }
        } else {
            ClickType click = e.getClick();

            // On the main wallet screen the balance button opens deposit on left click and
            // withdraw on right click; other click types do nothing.
            if (name.contains("Wallet") && name.contains("Deine")) {
                if (click == ClickType.LEFT) {
                    new DepositWithdrawMenu(plugin).openDepositMenu(p);
                } else if (click == ClickType.RIGHT) {
                    new DepositWithdrawMenu(plugin).openWithdrawMenu(p);
                }
                return;
            }

            if (name.contains("Kryptowährungen")) {
                new TradeMenu(plugin).openMainMenu(p);
                return;
            }
            // "ETF" is tested before "Aktien", so a button naming both opens the ETF menu. The
            // order of these substring tests decides which menu a name reaches.
            if (name.contains("ETF")) {
                new EtfMenu(plugin).openMenu(p);
                return;
            }
            if (name.contains("Aktien")) {
                new StockMenu(plugin).openPortfolio(p);
                return;
            }
            if (name.contains("Markt")) {
                new MarketMenu(plugin).openMarket(p);
                return;
            }
            if (name.contains("Transaktionshistorie") || name.contains("Transaktionen")) {
                new TransactionMenu(plugin).open(p);
                return;
            }
            if (name.contains("Alert")) {
                new AlertsMenu(plugin).openAlertsMenu(p);
                return;
            }
            if (name.contains("Einstellungen")) {
                new LimitMenu(plugin).openLimitMenu(p);
                return;
            }
            if (name.contains("Tutorial")) {
                // The tutorial is built here rather than in a menu class. Its items sit in slots
                // 10, 12, 14 and 16 with a back arrow in slot 18.
                Inventory tut = MenuTitles.createInventory(27, MenuTitles.tutorialTitle(), MenuTitles.tutorialTitleLegacy());
                tut.setItem(10, ItemBuilder.createItem(Material.BOOK,
                        "§3§lBegriffe (kurz)",
                        "",
                        "§bEntry (Ø Einstieg):",
                        "§7Dein durchschnittlicher Kaufpreis pro Coin/Aktie.",
                        "",
                        "§bP/L:",
                        "§7Profit/Loss = Gewinn/Verlust.",
                        "§7Wird als $ und % gezeigt.",
                        "",
                        "§bUnrealized P/L:",
                        "§7Noch nicht realisiert (nur auf dem Papier)",
                        "§7solange du nicht verkaufst.",
                        "",
                        "§bRealized P/L:",
                        "§7Wird beim Verkauf berechnet.",
                        "§7Dann ist es §lwirklich§7 dein Gewinn/Verlust."));
                tut.setItem(12, ItemBuilder.createItem(Material.PAPER,
                        "§3§lBeispiel",
                        "",
                        "§7Du kaufst 10x DOGE zu §e0,10$§7.",
                        "§7Dein Entry ist dann: §e0,10$§7.",
                        "",
                        "§7Steigt der Kurs auf §e0,108$§7 (+8%),",
                        "§7ist dein Bestand mehr wert.",
                        "§7Unrealized P/L: §a+0,08$ (+8%)§7.",
                        "",
                        "§7Fällt der Kurs auf §e0,092$§7 (-8%),",
                        "§7ist dein Bestand weniger wert.",
                        "§7Unrealized P/L: §c-0,08$ (-8%)§7.",
                        "",
                        "§7Erst beim Verkauf wird das Realized P/L."));
                tut.setItem(14, ItemBuilder.createItem(Material.COMPASS,
                        "§3§lWie Werte sich ändern",
                        "",
                        "§7Dein Wallet speichert pro Coin/Aktie:",
                        "§8• §7Menge (Units)",
                        "§8• §7Kostenbasis (wie viel du insgesamt bezahlt hast)",
                        "",
                        "§7Aktueller Wert = Menge × aktueller Preis.",
                        "§7Unrealized P/L = aktueller Wert - Kostenbasis.",
                        "",
                        "§7Die Markt-GUI zeigt außerdem Preisänderungen",
                        "§7für den All-Time Zeitraum."));
                tut.setItem(16, ItemBuilder.createItem(Material.EMERALD,
                        "§3§lWas ist was?",
                        "",
                        "§eAktie§7:",
                        "§7Ein kleiner Anteil an einem Unternehmen.",
                        "",
                        "§bETF§7:",
                        "§7Ein Fonds, der einen Index nachbildet.",
                        "§7Damit kaufst du viele Aktien auf einmal.",
                        "",
                        "§7§lBörsenzeiten (Aktien/ETF):",
                        "§7Mo–Sa §e06:00§7–§e23:00 §7Uhr",
                        "§7So §cgeschlossen",
                        "",
                        "§6Krypto§7:",
                        "§7Digitale Währungen – §a24/7§7 handelbar."));
                tut.setItem(18, ItemBuilder.createItem(Material.ARROW,
                        "§c§l« Zurück", "§7Zurück zum Hauptmenü"));

                ItemStack filler = ItemBuilder.createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
                // Every slot still empty is filled with a gray pane, so the 27-slot inventory
                // shows no gaps around the five items.
                for (int i = 0; i < tut.getSize(); i++) {
                    if (tut.getItem(i) == null) {
                        tut.setItem(i, filler);
                    }
                }

                p.openInventory(tut);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent e) {
        HumanEntity who = e.getWhoClicked();
        if (!(who instanceof Player)) return;

        String rawTitle = ChatColor.stripColor(e.getView().getTitle());

        if (!isWalletTitle(rawTitle)) return;
        // Drags are cancelled for the same keyword-matched titles as clicks, so items cannot be
        // spread into a wallet menu either.
        e.setCancelled(true);
    }

    /**
     * MONITOR priority runs this after all other listeners have seen the close.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent e) {
        HumanEntity who = e.getPlayer();
        if (!(who instanceof Player)) return;

        Player p = (Player) who;

        String rawTitle = ChatColor.stripColor(e.getView().getTitle());

        if (!isWalletTitle(rawTitle)) return;

        // Re-check once the close has been processed; switching between wallet menus keeps a wallet title open
        ServerPlatform.runGlobal(plugin, () -> {
            String currentTitle = ChatColor.stripColor(p.getOpenInventory().getTitle());
            if (!isWalletTitle(currentTitle)) {
                p.getUniqueId();
            }
        });
    }

    /**
     * The title is stripped again here, so callers may pass raw colored titles. A null title is
     * never treated as a wallet menu.
     */
    private static boolean isWalletTitle(String rawTitle) {
        if (rawTitle == null) return false;
        String t = ChatColor.stripColor(rawTitle);
        return t.contains("Wallet")
                || t.contains("Krypto")
                || t.contains("Aktien")
                || t.contains("ETF")
                || t.contains("Kaufen")
                || t.contains("Verkaufen")
                || t.contains("Einzahlen")
                || t.contains("Auszahlen")
                || t.contains("Alles einzahlen")
                || t.contains("Markt")
                || t.contains("Transaktionen")
                || t.contains("Tutorial")
                || t.contains("Alerts")
                || t.contains("Einstellungen");
    }

    private static String readSymbolFromLore(ItemStack item) {
        if (!item.hasItemMeta() || !item.getItemMeta().hasLore()) return null;
        List<String> lore = item.getItemMeta().getLore();
        for (String line : lore) {
            if (line.contains("Symbol: ")) {
                // Only the first lore line containing "Symbol: " is used. The "§7Symbol: §e"
                // prefix is removed, then any remaining § signs, and the result is trimmed.
                return line.replace("§7Symbol: §e", "").replace("§", "").trim();
            }
        }
        return null;
    }

    private static String parseSymbolFromTitle(String rawTitle) {
        // The symbol is the text after the first «, with color codes removed, e.g. "Kaufen « ETH"
        // gives "ETH". A title with nothing after « splits into one part and gives null.
        if (!rawTitle.contains("«")) return null;
        String[] parts = rawTitle.split("«");
        if (parts.length <= 1) return null;
        return parts[1].trim().replaceAll("§[0-9a-fk-or]", "").trim();
    }

    private void openStockBuy(Player p, String symbol) {
        // The current inventory is closed before the StockMenu screen is opened.
        p.closeInventory();
        new StockMenu(plugin).openBuyMenu(p, symbol);
    }

    private void openStockSell(Player p, String symbol) {
        p.closeInventory();
        new StockMenu(plugin).openSellMenu(p, symbol);
    }

    /**
     * In amountMode, amount is a money amount. Otherwise it is a coin count. Every check runs
     * before any balance changes, so a rejected buy leaves the account untouched.
     */
    private void handleDirectCryptoBuy(Player p, String symbol, double amount, boolean amountMode) {
        // The price is fetched once and used for the checks, the unit count and the logged record,
        // so all three use the same quote.
        WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
        double price = plugin.getCryptoFetcher().getPrice(symbol);

        if (price <= 0) {
            p.sendMessage(plugin.getPrefix() + "§cPreis nicht verfügbar!");
            return;
        }

        double cost;
        double fee;
        double totalCost;

        // In amountMode the fee is added on top of the entered money. Suppose calculateFee
        // returned 1: entering 100 at a price of 50 charges 101 and buys 2 units.
        if (amountMode) {
            // User hat USD eingegeben
            cost = amount; // amount = USD in diesem Fall
            fee = fees.calculateFee(cost);
            totalCost = cost + fee;

            // The minimum is compared with cost plus fee and read from config on every buy,
            // defaulting to 1.00.
            double minTotal = plugin.getConfig().getDouble("trading.min_total_usd", 1.00);
            if (totalCost < minTotal) {
                p.sendMessage(plugin.getPrefix() + "§cMind. Kaufwert: " + plugin.getCryptoFetcher().formatPrice(minTotal));
                return;
            }

            // Spending limits are checked and later recorded against cost without the fee, so fees
            // never count toward daily or weekly limits.
            String limitMsg = VaultTransfers.checkSpendingLimits(plugin, p, cost);
            if (limitMsg != null) {
                p.sendMessage(plugin.getPrefix() + limitMsg);
                p.closeInventory();
                return;
            }

            if (acc.walletBalance < totalCost) {
                p.sendMessage(plugin.getPrefix() + "§cNicht genug Geld auf der Wallet!");
                return;
            }

            double actualUnits = cost / price;

            acc.withdrawFromWallet(totalCost);
            acc.addCrypto(symbol, actualUnits);
            // The cost basis grows by totalCost, so the fee is included in the player's entry
            // price.
            acc.addCryptoCost(symbol, totalCost);

            plugin.addTransaction(p.getUniqueId(), new TransactionRecord(
                    TransactionRecord.Type.BUY_CRYPTO,
                    System.currentTimeMillis(),
                    symbol.toUpperCase(),
                    actualUnits,
                    price,
                    fee,
                    totalCost
            ));

            plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
            // Spending is recorded only after the account is saved, so a buy rejected by any check
            // above never uses up limit.
            VaultTransfers.recordSpending(plugin, p, cost);

            p.sendMessage(plugin.getPrefix() + "§a✓ Gekauft!");
            p.sendMessage(plugin.getPrefix() + "§7Menge: §e" + String.format("%.8f", actualUnits) + " " + symbol);
            p.sendMessage(plugin.getPrefix() + "§7Kosten: §c" + plugin.getCryptoFetcher().formatPrice(totalCost)
                    + " §8(§7inkl. Gebühr: §c" + plugin.getCryptoFetcher().formatPrice(fee) + "§8)");

            p.closeInventory();
        } else {
            // User hat Coins als Menge angegeben
            cost = amount * price;
            fee = fees.calculateFee(cost);
            totalCost = cost + fee;

            double minTotal = plugin.getConfig().getDouble("trading.min_total_usd", 1.00);
            if (totalCost < minTotal) {
                p.sendMessage(plugin.getPrefix() + "§cMind. Kaufwert: " + plugin.getCryptoFetcher().formatPrice(minTotal));
                return;
            }

            String limitMsg = VaultTransfers.checkSpendingLimits(plugin, p, cost);
            if (limitMsg != null) {
                p.sendMessage(plugin.getPrefix() + limitMsg);
                p.closeInventory();
                return;
            }

            if (acc.walletBalance < totalCost) {
                p.sendMessage(plugin.getPrefix() + "§cNicht genug Geld auf der Wallet!");
                return;
            }

            acc.withdrawFromWallet(totalCost);
            acc.addCrypto(symbol, amount);
            acc.addCryptoCost(symbol, totalCost);

            plugin.addTransaction(p.getUniqueId(), new TransactionRecord(
                    TransactionRecord.Type.BUY_CRYPTO,
                    System.currentTimeMillis(),
                    symbol.toUpperCase(),
                    amount,
                    price,
                    fee,
                    totalCost
            ));

            plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
            VaultTransfers.recordSpending(plugin, p, cost);

            p.sendMessage(plugin.getPrefix() + "§a✓ Gekauft!");
            p.sendMessage(plugin.getPrefix() + "§7Menge: §e" + String.format("%.8f", amount) + " " + symbol);
            p.sendMessage(plugin.getPrefix() + "§7Kosten: §c" + plugin.getCryptoFetcher().formatPrice(totalCost)
                    + " §8(§7inkl. Gebühr: §c" + plugin.getCryptoFetcher().formatPrice(fee) + "§8)");

            p.closeInventory();
        }
    }

    private void handleDirectCryptoSell(Player p, String symbol, double unitsToSell) {
        WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
        double price = plugin.getCryptoFetcher().getPrice(symbol);

        if (price <= 0) {
            p.sendMessage(plugin.getPrefix() + "§cPreis nicht verfügbar!");
            return;
        }

        // The holding is checked before anything changes; preset sells never fail here because
        // they sell a fraction of this same balance.
        if (acc.getCryptoBalance(symbol) < unitsToSell) {
            p.sendMessage(plugin.getPrefix() + "§cNicht genug " + symbol + "!");
            return;
        }

        // The fee is taken out of the proceeds, e.g. 2 units at 50 give 100 gross; with a fee of 1
        // the wallet gets 99.
        double grossRevenue = unitsToSell * price;
        double fee = fees.calculateFee(grossRevenue);
        double netRevenue = grossRevenue - fee;

        // The cost to release is taken while the units are still held, before removeCrypto reduces
        // the holding.
        double realizedCost = acc.reduceCryptoCost(symbol, unitsToSell);

        acc.removeCrypto(symbol, unitsToSell);
        acc.addToWallet(netRevenue);

        plugin.addTransaction(p.getUniqueId(), new TransactionRecord(
                TransactionRecord.Type.SELL_CRYPTO,
                System.currentTimeMillis(),
                symbol.toUpperCase(),
                unitsToSell,
                price,
                fee,
                netRevenue
        ));

        plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());

        // P/L is net proceeds minus released cost, e.g. 99 net against a released cost of 80 shows
        // +19. The sign is picked here and formatPrice gets the absolute value.
        double pnlUsd = netRevenue - realizedCost;
        String pnlTxt = (pnlUsd >= 0 ? "§a+" : "§c") + plugin.getCryptoFetcher().formatPrice(Math.abs(pnlUsd));
        p.sendMessage(plugin.getPrefix() + "§a✓ Verkauft! §7Erlös: §a" + plugin.getCryptoFetcher().formatPrice(netRevenue)
                + " §8(§7Gebühr: §c" + plugin.getCryptoFetcher().formatPrice(fee) + "§8)"
                + " §8(P/L: " + pnlTxt + "§8)");

        p.closeInventory();
    }

    private void handleDirectStockBuy(Player p, String symbol, double amount, boolean amountMode) {
        WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
        double price = plugin.getStockFetcher().getPrice(symbol);

        // Stock trades are refused outside trading hours even when a price is available; crypto
        // methods have no such check.
        if (!isMarketOpen()) {
            showMarketClosed(p);
            return;
        }

        if (price <= 0) {
            p.sendMessage(plugin.getPrefix() + "§cPreis nicht verfügbar!");
            return;
        }

        double cost;
        double fee;
        double totalCost;
        double shares;

        if (amountMode) {
            // amount is the USD value to invest, the fee comes on top
            cost = amount;
            fee = fees.calculateFee(cost);
            totalCost = cost + fee;

            String limitMsg = VaultTransfers.checkSpendingLimits(plugin, p, cost);
            if (limitMsg != null) {
                p.sendMessage(plugin.getPrefix() + limitMsg);
                p.closeInventory();
                return;
            }

            if (acc.walletBalance < totalCost) {
                p.sendMessage(plugin.getPrefix() + "§cNicht genug Geld auf der Wallet!");
                return;
            }

            // Fractional shares are allowed: investing 100 at a price of 40 buys 2.5 shares.
            shares = cost / price;
        } else {
            // amount is the number of shares
            shares = amount;
            cost = shares * price;
            fee = fees.calculateFee(cost);
            totalCost = cost + fee;

            String limitMsg = VaultTransfers.checkSpendingLimits(plugin, p, cost);
            if (limitMsg != null) {
                p.sendMessage(plugin.getPrefix() + limitMsg);
                p.closeInventory();
                return;
            }

            if (acc.walletBalance < totalCost) {
                p.sendMessage(plugin.getPrefix() + "§cNicht genug Geld auf der Wallet!");
                return;
            }
        }

        // Both modes meet here, so balance, holding, cost basis and the record are updated by one
        // shared sequence.
        acc.withdrawFromWallet(totalCost);
        acc.addStock(symbol, shares);
        acc.addStockCost(symbol, totalCost);

        plugin.addTransaction(p.getUniqueId(), new TransactionRecord(
                TransactionRecord.Type.BUY_STOCK,
                System.currentTimeMillis(),
                symbol.toUpperCase(),
                shares,
                price,
                fee,
                totalCost
        ));

        plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
        VaultTransfers.recordSpending(plugin, p, cost);

        p.sendMessage(plugin.getPrefix() + "§a✓ Gekauft! §7Shares: §e" + String.format("%.4f", shares) + " " + symbol);
        p.sendMessage(plugin.getPrefix() + "§7Kosten: §c" + plugin.getStockFetcher().formatPrice(totalCost)
                + " §8(§7inkl. Gebühr: §c" + plugin.getStockFetcher().formatPrice(fee) + "§8)");

        p.closeInventory();
    }

    private void handleDirectStockSell(Player p, String symbol, double sharesToSell) {
        WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
        double price = plugin.getStockFetcher().getPrice(symbol);

        if (!isMarketOpen()) {
            showMarketClosed(p);
            return;
        }

        if (price <= 0) {
            p.sendMessage(plugin.getPrefix() + "§cPreis nicht verfügbar!");
            return;
        }

        if (acc.getStockShares(symbol) < sharesToSell) {
            p.sendMessage(plugin.getPrefix() + "§cNicht genug " + symbol + "!");
            return;
        }

        double grossRevenue = sharesToSell * price;
        double fee = fees.calculateFee(grossRevenue);
        double netRevenue = grossRevenue - fee;

        // As with crypto, the released cost is taken before removeStock lowers the share count.
        double realizedCost = acc.reduceStockCost(symbol, sharesToSell);

        acc.removeStock(symbol, sharesToSell);
        acc.addToWallet(netRevenue);

        plugin.addTransaction(p.getUniqueId(), new TransactionRecord(
                TransactionRecord.Type.SELL_STOCK,
                System.currentTimeMillis(),
                symbol.toUpperCase(),
                sharesToSell,
                price,
                fee,
                netRevenue
        ));

        plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());

        double pnlUsd = netRevenue - realizedCost;
        String pnlTxt = (pnlUsd >= 0 ? "§a+" : "§c") + plugin.getStockFetcher().formatPrice(Math.abs(pnlUsd));
        p.sendMessage(plugin.getPrefix() + "§a✓ Verkauft! §7Erlös: §a" + plugin.getStockFetcher().formatPrice(netRevenue)
                + " §8(§7Gebühr: §c" + plugin.getStockFetcher().formatPrice(fee) + "§8)"
                + " §8(P/L: " + pnlTxt + "§8)");

        p.closeInventory();
    }

    private boolean isMarketOpen() {
        // Trading hours are judged in the plugin's configured time zone, not the server's system
        // zone.
        ZonedDateTime now = ZonedDateTime.now(plugin.getZoneId());

        if (now.getDayOfWeek() == DayOfWeek.SUNDAY) return false;

        LocalTime nowTime = now.toLocalTime();
        LocalTime open = LocalTime.of(6, 0);
        LocalTime close = LocalTime.of(23, 0);

        // Open is inclusive and close exclusive: 06:00 and 22:59 are open, 23:00 is closed, and
        // Sunday is closed all day.
        return !nowTime.isBefore(open) && nowTime.isBefore(close);
    }

    private void showMarketClosed(Player p) {
        p.sendMessage(plugin.getPrefix() + "§cDie Börse ist aktuell geschlossen.");
        p.sendMessage(plugin.getPrefix() + "§7Öffnungszeiten: §eMo–Sa 06:00–23:00 Uhr§7, §cSo geschlossen§7.");
    }

}
