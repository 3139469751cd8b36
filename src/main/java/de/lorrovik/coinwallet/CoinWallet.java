/*
 * Runs a Bukkit plugin that lets players trade configured crypto, stock and ETF symbols against a
 * Vault economy balance, fetching prices in the background and keeping a per-player transaction
 * history. onEnable prepares the main config and the two asset files, validates them, requires
 * Vault, then builds the data cache, fee, history, alert and price-fetcher objects before
 * registering commands, listeners, timers and placeholders. Those objects reach the rest of the
 * plugin through the getters and the static instance. Chat amount entry is two-step: a GUI action
 * stores a pending input per player, and the chat listener later takes it back with
 * removePendingInput. Price refreshes share one cooldown timestamp between scheduled runs and
 * manual reloads.
 */
package de.lorrovik.coinwallet;

import de.lorrovik.coinwallet.hooks.WalletPlaceholderExpansion;
import de.lorrovik.walletlite.gui.ConfigValidator;
import de.lorrovik.walletlite.gui.FeeCalculator;
import de.lorrovik.walletlite.gui.StaticCache;
import de.lorrovik.walletlite.gui.PriceHistory;
import de.lorrovik.walletlite.gui.ServerPlatform;
import de.lorrovik.walletlite.gui.AlertManager;
import de.lorrovik.walletlite.gui.CryptoPrices;
import de.lorrovik.walletlite.gui.StockPrices;
import de.lorrovik.walletlite.gui.WalletAdminCommand;
import de.lorrovik.walletlite.gui.AlertCommand;
import de.lorrovik.walletlite.gui.LeaderboardCommand;
import de.lorrovik.walletlite.gui.ReloadCommand;
import de.lorrovik.walletlite.gui.PlayerDataCache;
import de.lorrovik.walletlite.gui.WalletAccount;
import de.lorrovik.walletlite.gui.ChatInputListener;
import de.lorrovik.walletlite.gui.InventoryDragListener;
import de.lorrovik.walletlite.gui.WalletGuiListener;
import de.lorrovik.walletlite.gui.PlayerSessionListener;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class CoinWallet extends JavaPlugin {

    /**
     * Fixed symbol whitelists: entries in cryptocurrencies.yml or stocks.yml whose upper-cased key
     * is not in the matching set are switched to enabled false on every merge, and the set sizes
     * are printed in the startup log.
     */
    public static final Set<String> CRYPTO_SYMBOLS
            = new HashSet<>(Arrays.asList("BTC", "ETH", "SOL", "DOGE", "BNB", "DOT"));
    public static final Set<String> STOCK_SYMBOLS
            = new HashSet<>(Arrays.asList("AAPL", "GOOGL", "NVDA", "INTC", "AMD", "VOW3", "LHA", "ORCL"));
    public static final Set<String> ETF_SYMBOLS
            = new HashSet<>(Arrays.asList("SWDA", "CNDX", "CSPX"));

    /**
     * Passed as the repeat period to runAsyncRepeating in scheduleUpdates.
     */
    private static final int UPDATE_INTERVAL_TICKS = 18000;
    /**
     * Minimum gap of 300000 ms, i.e. five minutes, between non-forced price refreshes.
     */
    private static final long UPDATE_COOLDOWN_MILLIS = 300_000L;

    /**
     * Volatile because refreshPrices runs both from async timer tasks and from reloadPlugin, so
     * each thread must see the newest timestamp; 0 lets the first non-forced call pass.
     */
    private volatile long lastApiUpdate = 0L;
    /**
     * Set at the very start of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static CoinWallet instance;
    private Economy economy;

    private PlayerDataCache playerDataManager;
    private CryptoPrices cryptoFetcher;
    private FeeCalculator feeCalculator;
    private PriceHistory priceHistory;
    private AlertManager alertManager;
    private boolean placeholderHooked = false;

    /**
     * Holds at most one waiting chat-amount request per player; a new request for the same player
     * replaces the old one, and the concurrent map lets chat events and GUI code touch it from
     * different threads.
     */
    private final Map<UUID, PendingAmountInput> pendingInputs = new ConcurrentHashMap<>();
    private StockPrices stockFetcher;
    private FileConfiguration cryptoConfig;
    private FileConfiguration stockConfig;

    public String getCurrencyCode() {
        return getConfig().getString("currency.code", "USD");
    }

    /**
     * Falls back to the wallet currency code, which makes convertPrice a no-op when no separate
     * price currency is configured.
     */
    public String getPriceCurrency() {
        return getConfig().getString("market.price_currency", getCurrencyCode());
    }

    /**
     * Converts only the EUR to USD pair using market.fx_eur_to_usd; every other pair, and
     * same-currency pairs compared case-insensitively, return the input unchanged. Example: price
     * currency EUR, wallet USD, fx 1.10, price 100 gives 110.
     */
    public double convertPrice(double priceInPriceCurrency) {
        String from = getPriceCurrency();
        String to = getCurrencyCode();
        if (from == null) {
            from = to;
        }
        if (to == null) {
            to = "USD";
        }
        if (from.equalsIgnoreCase(to)) {
            return priceInPriceCurrency;
        }

        if (from.equalsIgnoreCase("EUR") && to.equalsIgnoreCase("USD")) {
            double fx = getConfig().getDouble("market.fx_eur_to_usd", 1.10);
            // Ungültige Kurse (<= 0 oder NaN) werden als 1.0 behandelt
            if (!(fx > 0)) {
                fx = 1.0;
            }
            return priceInPriceCurrency * fx;
        }

        return priceInPriceCurrency;
    }

    /**
     * Closes the inventory so the player can type in chat; the chat listener is expected to pick
     * up the stored entry through removePendingInput.
     */
    public void requestAmountInput(Player player, PendingAmountInputType type) {
        pendingInputs.put(player.getUniqueId(), new PendingAmountInput(type));
        player.closeInventory();
        player.sendMessage(getPrefix()
                + "§eBitte gib den Betrag im Chat ein. §7(Beispiel: §a1000§7) §8(Abbrechen: §ccancel§8)");
    }

    /**
     * Same as requestAmountInput but records the asset symbol chosen in the GUI, for buy and sell
     * types that act on one specific asset.
     */
    public void requestAmountInputForSymbol(Player player, PendingAmountInputType type, String symbol) {
        pendingInputs.put(player.getUniqueId(), new PendingAmountInput(type, symbol));
        player.closeInventory();
        player.sendMessage(getPrefix()
                + "§7Bitte gib den Betrag im Chat ein. §8(Abbrechen mit §ccancel§8)");
    }

    /**
     * Returns null when the player has no waiting request, and removes the entry so a typed amount
     * is consumed only once.
     */
    public PendingAmountInput removePendingInput(UUID playerId) {
        return pendingInputs.remove(playerId);
    }

    /**
     * Tells the chat handler what a typed amount means; USD variants hold a money amount, UNITS
     * variants a quantity of the asset.
     */
    public enum PendingAmountInputType {
        DEPOSIT,
        WITHDRAW,
        BUY_CRYPTO_USD,
        BUY_STOCK_USD,
        BUY_CRYPTO_UNITS,
        BUY_STOCK_UNITS,
        SELL_CRYPTO_USD,
        SELL_STOCK_USD,
        SELL_CRYPTO_UNITS,
        SELL_STOCK_UNITS,
        SET_DAILY_LIMIT,
        SET_WEEKLY_LIMIT
    }

    public static class PendingAmountInput {

        public final PendingAmountInputType type;
        /**
         * Creation time in epoch milliseconds, available to callers that want to expire stale
         * requests.
         */
        public final long createdAt;
        /**
         * Optional: gewähltes Asset (z.B. BTC) für den Betrags-Input.
         */
        public final String symbol;

        public PendingAmountInput(PendingAmountInputType type) {
            this.type = type;
            this.createdAt = System.currentTimeMillis();
            this.symbol = null;
        }

        public PendingAmountInput(PendingAmountInputType type, String symbol) {
            this.type = type;
            this.createdAt = System.currentTimeMillis();
            this.symbol = symbol;
        }
    }

    @Override
    public void onEnable() {
        instance = this;
        long startTime = System.currentTimeMillis();

        // The order matters: the asset files are merged and config defaults copied before
        // validation, so the validator sees a complete config.
        saveDefaultConfig();

        mergeCryptoDefaults();
        mergeStockDefaults();

        
        getConfig().options().copyDefaults(true);
        saveConfig();

        // Config validieren
        ConfigValidator.ConfigReport vr = ConfigValidator.validate(this);
        // A failed validation disables the plugin and returns before any manager is built, which
        // leaves playerDataManager null for onDisable.
        if (!ConfigValidator.logReport(vr, getLogger())) {
            getLogger().severe("[WalletLite] Config-Validierung fehlgeschlagen — Plugin wird deaktiviert!");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Fehlendes oder €-Symbol auf $ zurücksetzen
        String sym = getConfig().getString("currency.symbol", "$");
        // A missing, blank or euro symbol is replaced by "$", and a blank currency code becomes
        // USD in the same step, so symbol and code stay consistent.
        if (sym == null || sym.isBlank() || "€".equals(sym)) {
            getConfig().set("currency.symbol", "$");
            if (getConfig().getString("currency.code") == null || getConfig().getString("currency.code").isBlank()) {
                getConfig().set("currency.code", "USD");
            }
            saveConfig();
        }
        // Blank time zone and price currency are filled with fixed defaults and saved, so
        // getZoneId and getPriceCurrency normally read a real value.
        if (getConfig().getString("time.zone", "").trim().isEmpty()) {
            getConfig().set("time.zone", "Europe/Berlin");
            saveConfig();
        }
        if (getConfig().getString("market.price_currency", "").trim().isEmpty()) {
            getConfig().set("market.price_currency", "USD");
            saveConfig();
        }

        // Also stores the economy provider as a side effect; without one the plugin disables
        // itself before any command or listener is registered.
        if (!hasVaultEconomy()) {
            getLogger().severe("[WalletLite] Vault-Economy nicht gefunden! Stelle sicher dass Vault + ein Economy-Plugin installiert sind.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        playerDataManager = new PlayerDataCache(this);
        feeCalculator = new FeeCalculator(this);

        priceHistory = new PriceHistory(this);
        // Loads stored price history before the fetchers are created, so the first price update
        // builds on existing data.
        priceHistory.load();

        alertManager = new AlertManager(this);

        
        cryptoFetcher = new CryptoPrices(this);
        stockFetcher = new StockPrices(this);

        // Runs only after every manager exists, because commands, listeners and timers use the
        // getters and would otherwise see null.
        registerCommands();
        registerListeners();
        scheduleUpdates();
        // Runs before the summary log so that placeholderHooked is already set when it is printed.
        registerPlaceholders();

        long elapsed = System.currentTimeMillis() - startTime;
        getLogger().info("[WalletLite] \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        getLogger().info("[WalletLite] Plugin aktiviert — Version " + getDescription().getVersion());
        getLogger().info("[WalletLite] Plattform: " + ServerPlatform.getServerName()
                + (ServerPlatform.hasAdventure() ? " (MiniMessage ✓)" : " (Legacy §-Codes)"));
        getLogger().info("[WalletLite] Assets: " + CRYPTO_SYMBOLS.size() + " Kryptos, "
                + STOCK_SYMBOLS.size() + " Aktien, " + ETF_SYMBOLS.size() + " ETFs");
        getLogger().info("[WalletLite] Bulk-Save: " + getConfig().getInt("performance.bulk_save_interval", 300)
                + "s | Offline-Unload: " + getConfig().getInt("performance.unload_offline_after_minutes", 30) + "min");
        getLogger().info("[WalletLite] Alerts: "
                + (getConfig().getBoolean("alerts.enabled", true) ? "aktiviert" : "deaktiviert")
                + " (max " + getConfig().getInt("alerts.max_per_player", 10) + " pro Spieler)");
        getLogger().info("[WalletLite] PlaceholderAPI: " + (placeholderHooked ? "§a✓ verbunden" : "nicht installiert"));
        getLogger().info("[WalletLite] Entwickelt von Jan Muster & Muster-Werkstatt");
        getLogger().info("[WalletLite] Geladen in " + elapsed + "ms");
        getLogger().info("[WalletLite] \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
    }

    @Override
    public void onDisable() {
        // playerDataManager is null when enabling stopped early, and then nothing is saved. The
        // price history is only saved together with player data.
        if (playerDataManager != null) {
            // Saves player data before the price history, and both only when enabling got past the
            // Vault check.
            playerDataManager.saveAll();

            if (priceHistory != null) {
                priceHistory.save();
            }
        }
        getLogger().info("[WalletLite] Plugin deaktiviert — Daten gespeichert.");
    }

    /**
     * Starts crypto and stock fetches asynchronously and returns at once; force skips the
     * cooldown. Example: unforced call 120000 ms after the last one gives remaining (300000 -
     * 120000) / 1000 = 180 seconds and nothing is fetched.
     */
    public void refreshPrices(boolean force) {
        long now = System.currentTimeMillis();
        long elapsed = now - lastApiUpdate;

        if (!force && elapsed < UPDATE_COOLDOWN_MILLIS) {
            long remaining = (UPDATE_COOLDOWN_MILLIS - elapsed) / 1000;
            getLogger().info("[WalletLite] API-Update übersprungen — nächstes Update in ~"
                    + remaining + "s möglich.");
            return;
        }

        // The timestamp is set before the fetches finish, so a failed fetch still starts the
        // cooldown.
        lastApiUpdate = now;

        try {
            // On success the shared static cache is cleared so readers rebuild from new prices,
            // then alerts are checked against them; a false result only logs a warning.
            cryptoFetcher.updateCryptoPrices()
                    .thenAccept(success -> {
                        if (success) {
                            getLogger().info("[WalletLite] Krypto-Preise erfolgreich aktualisiert.");
                            StaticCache.clear();
                            if (alertManager != null) {
                                alertManager.checkAlerts();
                            }
                        } else {
                            getLogger().warning("[WalletLite] Krypto-Preise: einige Symbole konnten nicht abgerufen werden (API-Fehler oder Rate-Limit).");
                        }
                    })
                    .exceptionally(ex -> {
                        getLogger().log(Level.SEVERE, "[WalletLite] Unerwarteter Fehler beim Krypto-Update", ex);
                        return null;
                    });

            // The stock fetch starts with a delay of 40 after the crypto fetch instead of running
            // at the same moment.
            ServerPlatform.runAsyncDelayed(this, () -> {
                stockFetcher.updateStockPrices()
                        .thenAccept(success -> {
                            if (success) {
                                getLogger().info("[WalletLite] Aktien/ETF-Preise erfolgreich aktualisiert.");
                                StaticCache.clear();
                                if (alertManager != null) {
                                    alertManager.checkAlerts();
                                }
                            } else {
                                getLogger().warning("[WalletLite] Aktien/ETF-Preise: einige Symbole konnten nicht abgerufen werden.");
                            }
                        })
                        .exceptionally(ex -> {
                            getLogger().log(Level.SEVERE, "[WalletLite] Unerwarteter Fehler beim Aktien-Update", ex);
                            return null;
                        });
            }, 40L);

        } catch (Exception e) {
            // Catches only exceptions thrown while starting the fetches; failures inside the
            // futures go to the exceptionally handlers above.
            getLogger().log(Level.SEVERE, "[WalletLite] Kritischer Fehler beim API-Update", e);
        }
    }

    /**
     * Needs both the Vault plugin and a registered Economy service; returns false if either is
     * missing or the provider is null.
     */
    private boolean hasVaultEconomy() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp
                = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        economy = rsp.getProvider();
        return economy != null;
    }

    /**
     * getCommand returns null for commands not declared in plugin.yml, so wallet and walletadmin
     * must be declared there, while walletreload and walletleaderboard are optional.
     */
    private void registerCommands() {
        // One instance serves as both executor and tab completer for the wallet command.
        AlertCommand walletCommand = new AlertCommand(this);
        getCommand("wallet").setExecutor(walletCommand);
        getCommand("wallet").setTabCompleter(walletCommand);
        getCommand("walletadmin").setExecutor(new WalletAdminCommand(this));
        if (getCommand("walletreload") != null) {
            getCommand("walletreload").setExecutor(new ReloadCommand(this));
        }
        if (getCommand("walletleaderboard") != null) {
            getCommand("walletleaderboard").setExecutor(new LeaderboardCommand(this));
        }
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new WalletGuiListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ChatInputListener(this), this);
        Bukkit.getPluginManager().registerEvents(new InventoryDragListener(), this);
        Bukkit.getPluginManager().registerEvents(new PlayerSessionListener(this), this);
    }

    /**
     * Both timers call refreshPrices with force true, so scheduled runs ignore the cooldown; the
     * one-off run with delay 100 and the first repeat after 200 each trigger a full fetch near
     * startup.
     */
    private void scheduleUpdates() {
        
        ServerPlatform.runAsyncDelayed(this, () -> {
            getLogger().info("[WalletLite] Starte initiales API-Update...");
            refreshPrices(true);
        }, 100L);

        ServerPlatform.runAsyncRepeating(this,
                () -> refreshPrices(true),
                200L,
                UPDATE_INTERVAL_TICKS);
    }

    /**
     * The expansion is only created when PlaceholderAPI is loaded; placeholderHooked stays false
     * if registration throws.
     */
    private void registerPlaceholders() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                new WalletPlaceholderExpansion(this).register();
                placeholderHooked = true;
                getLogger().info("[WalletLite] PlaceholderAPI Hook registriert (%walletlite_...%)");
            } catch (Exception e) {
                getLogger().warning("[WalletLite] PlaceholderAPI Hook fehlgeschlagen: " + e.getMessage());
            }
        }
    }

    /**
     * Copies the bundled file only when none exists, so edits on disk are kept; after that,
     * unknown symbols are disabled and missing default keys are added.
     */
    private void mergeCryptoDefaults() {
        File cryptoFile = new File(getDataFolder(), "cryptocurrencies.yml");
        if (!cryptoFile.exists()) {
            saveResource("cryptocurrencies.yml", false);
        }

        cryptoConfig = YamlConfiguration.loadConfiguration(cryptoFile);

        if (cryptoConfig.getConfigurationSection("cryptocurrencies") != null) {
            for (String key : cryptoConfig.getConfigurationSection("cryptocurrencies").getKeys(false)) {
                // Only the enabled flag is set, so the rest of an unknown entry's settings remain
                // in the file.
                if (!CoinWallet.CRYPTO_SYMBOLS.contains(key.toUpperCase())) {
                    cryptoConfig.set("cryptocurrencies." + key + ".enabled", false);
                }
            }
        }

        try (InputStream defaultsStream = getResource("cryptocurrencies.yml")) {
            if (defaultsStream != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaultsStream, StandardCharsets.UTF_8));
                boolean changed = false;
                // getKeys(true) walks every nested path, so a single missing sub-key is added
                // without overwriting values the server owner changed.
                for (String key : defaults.getKeys(true)) {
                    if (!cryptoConfig.contains(key)) {
                        cryptoConfig.set(key, defaults.get(key));
                        changed = true;
                    }
                }
                // The file is written only when at least one default key was added.
                if (changed) {
                    cryptoConfig.save(cryptoFile);
                }
            }
        } catch (Exception e) {
            getLogger().warning("[WalletLite] Krypto-Defaults konnten nicht gemergt werden: " + e.getMessage());
        }
    }

    /**
     * Same merge as for cryptos, except a key stays enabled if it is in either the stock or the
     * ETF whitelist.
     */
    private void mergeStockDefaults() {
        File stockFile = new File(getDataFolder(), "stocks.yml");
        if (!stockFile.exists()) {
            saveResource("stocks.yml", false);
        }

        stockConfig = YamlConfiguration.loadConfiguration(stockFile);

        if (stockConfig.getConfigurationSection("stocks") != null) {
            for (String key : stockConfig.getConfigurationSection("stocks").getKeys(false)) {
                String upper = key.toUpperCase();
                if (!CoinWallet.STOCK_SYMBOLS.contains(upper)
                        && !CoinWallet.ETF_SYMBOLS.contains(upper)) {
                    stockConfig.set("stocks." + key + ".enabled", false);
                }
            }
        }

        try (InputStream defaultsStream = getResource("stocks.yml")) {
            if (defaultsStream != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaultsStream, StandardCharsets.UTF_8));
                boolean changed = false;
                for (String key : defaults.getKeys(true)) {
                    if (!stockConfig.contains(key)) {
                        stockConfig.set(key, defaults.get(key));
                        changed = true;
                    }
                }
                if (changed) {
                    stockConfig.save(stockFile);
                }
            }
        } catch (Exception e) {
            getLogger().warning("[WalletLite] Aktien-Defaults konnten nicht gemergt werden: " + e.getMessage());
        }
    }

    /**
     * Re-reads the config and asset files, validates only as a warning, then saves and empties the
     * player cache so data is loaded fresh; requires a successful onEnable because
     * playerDataManager is used without a null check.
     */
    public void reloadPlugin() {
        reloadConfig();

        mergeCryptoDefaults();
        mergeStockDefaults();

        
        getConfig().options().copyDefaults(true);
        saveConfig();

        // Config validieren (nur warnen, nicht abbrechen)
        ConfigValidator.ConfigReport vr = ConfigValidator.validate(this);
        ConfigValidator.logReport(vr, getLogger());

        playerDataManager.saveAll();
        // Clearing after saveAll means no unsaved change is dropped; both collections are cleared
        // so the dirty set does not point at players no longer cached.
        playerDataManager.players.clear();
        playerDataManager.dirtyPlayers.clear();
        // Unforced, so a reload within five minutes of the last fetch does not call the price APIs
        // again.
        refreshPrices(false);
    }

    /**
     * Converts ampersand color codes to section-sign codes; an absent key yields a readable
     * fallback text instead of null.
     */
    public String getMessage(String key) {
        return getConfig().getString("messages." + key, "Message not found: " + key)
                .replace("&", "§");
    }

    public String getPrefix() {
        return getMessage("prefix");
    }

    /**
     * A blank or invalid zone id falls back to the server's default zone instead of throwing.
     */
    public java.time.ZoneId getZoneId() {
        String configured = getConfig().getString("time.zone", "").trim();
        if (configured.isEmpty()) {
            return java.time.ZoneId.systemDefault();
        }
        try {
            return java.time.ZoneId.of(configured);
        } catch (Exception ignored) {
            return java.time.ZoneId.systemDefault();
        }
    }

    /**
     * Adds the newest record at the front and trims from the end; a max_entries of 0 or less keeps
     * every entry. Example: limit 50 and 50 entries, adding one gives 51, so the last and oldest
     * is removed.
     */
    public void addTransaction(UUID playerId, de.lorrovik.coinwallet.data.TransactionRecord tx) {
        
        // The player is marked dirty before the history check, so the save is queued even when
        // history is disabled.
        playerDataManager.markDirty(playerId);

        if (!getConfig().getBoolean("history.enabled", true)) {
            return;
        }

        int maxEntries = getConfig().getInt("history.max_entries", 50);
        WalletAccount data = playerDataManager.getPlayerData(playerId);
        if (data.transactions == null) {
            data.transactions = new java.util.ArrayList<>();
        }
        data.transactions.add(0, tx);
        if (maxEntries > 0) {
            while (data.transactions.size() > maxEntries) {
                data.transactions.remove(data.transactions.size() - 1);
            }
        }
    }

    public long getLastApiUpdate() {
        return lastApiUpdate;
    }

    public Economy getEconomy() {
        return economy;
    }

    public PlayerDataCache getPlayerDataManager() {
        return playerDataManager;
    }

    public CryptoPrices getCryptoFetcher() {
        return cryptoFetcher;
    }

    
    public boolean isPlaceholderHooked() {
        return placeholderHooked;
    }

    /**
     * Returns the live map, not a copy, so callers share it with requestAmountInput and
     * removePendingInput.
     */
    public Map<UUID, PendingAmountInput> getPendingInputs() {
        return pendingInputs;
    }

    public StockPrices getStockFetcher() {
        return stockFetcher;
    }

    public FileConfiguration getCryptoConfig() {
        return cryptoConfig;
    }

    public FileConfiguration getStockConfig() {
        return stockConfig;
    }

    public static CoinWallet getInstance() {
        return instance;
    }

    public FeeCalculator getFeeCalculator() {
        return feeCalculator;
    }

    public PriceHistory getPriceHistory() {
        return priceHistory;
    }

    public AlertManager getAlertManager() {
        return alertManager;
    }
}
