package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorrovik.coinwallet.CoinWallet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.PriceApi;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the plug-in in the stand-in server as a server does, with the price API stand-in on
 * 127.0.0.1. Fees are the same on all days here, the market zone is one where the market is open,
 * and only the stocks a test names are fetched (each stock fetch waits 5 to 10 s).
 */
abstract class PluginTest {

    @TempDir
    Path root;
    StandInServer server;
    PriceApi api;
    CoinWallet plugin;
    YamlConfiguration config = new YamlConfiguration();
    Set<String> stocks = Set.of();

    @BeforeEach
    void setUp() throws IOException {
        api = PriceApi.start();
        config.set("market.crypto_api_url", api.url());
        config.set("market.stock_api_url", api.url());
        config.set("time.zone", marketZone(true));
        config.set("trading.fee_percent", 0.01);
        config.set("trading.weekend_fee_percent", 0.01);
        StaticCache.clear();
    }

    @AfterEach
    void tearDown() {
        if (server != null) {
            server.stop();
        }
        api.stop();
    }

    File dataFolder() {
        return root.resolve("plugins/WalletLite").toFile();
    }

    /** Writes the settings and the stock selection, then loads and enables the plug-in. */
    void start(boolean vault) throws IOException {
        File folder = dataFolder();
        folder.mkdirs();
        File configFile = new File(folder, "config.yml");
        if (!configFile.exists()) {
            config.save(configFile);
        }
        File stockFile = new File(folder, "stocks.yml");
        if (!stockFile.exists()) {
            YamlConfiguration s = new YamlConfiguration();
            for (String sym : List.of("AAPL", "GOOGL", "NVDA", "INTC", "AMD", "VOW3", "LHA", "ORCL", "SWDA", "CNDX", "CSPX")) {
                s.set("stocks." + sym + ".enabled", stocks.contains(sym));
            }
            s.save(stockFile);
        }
        server = new StandInServer(root.toFile());
        if (vault) {
            server.addVault();
        }
        server.addPlaceholderApi();
        plugin = (CoinWallet) server.loadPlugin(null);
        server.enable(plugin);
    }

    void start() throws IOException {
        start(true);
    }

    /** Stops the server and starts a new one on the same folder. */
    void restart() throws IOException {
        server.stop();
        start();
    }

    StandInPlayer join(String name, double money) {
        StandInPlayer p = server.join(name);
        server.economy().setBalance(p, money);
        return p;
    }

    /** Ticks (20 a second) until the condition holds; fails after 60 s. */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            server.tick(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        server.tick(1);
    }

    /** Runs the first price update (100 ticks after the start) until crypto and the named stocks have prices. */
    void loadPrices() {
        server.tick(100);
        await("prices", () -> plugin.getCryptoFetcher().getPrice("BTC") > 0
                && stocks.stream().allMatch(s -> plugin.getStockFetcher().getPrice(s) > 0));
    }

    /** An offset where it is now Monday to Saturday, 06:00 to 23:00 (open), or Sunday or night (closed). */
    static String marketZone(boolean open) {
        for (int h = -18; h <= 18; h++) {
            ZonedDateTime t = ZonedDateTime.now(ZoneOffset.ofHours(h));
            boolean isOpen = t.getDayOfWeek() != DayOfWeek.SUNDAY && t.getHour() >= 6 && t.getHour() < 22;
            boolean isClosed = t.getDayOfWeek() == DayOfWeek.SUNDAY || t.getHour() < 5;
            if (open ? isOpen : isClosed) {
                return ZoneOffset.ofHours(h).getId();
            }
        }
        throw new IllegalStateException("no zone");
    }

    static String plain(String s) {
        return ChatColor.stripColor(s);
    }

    static String title(StandInPlayer p) {
        return plain(p.getOpenInventory().getTitle());
    }

    /** Name and lore of a slot of the open inventory, without colours, one line each. */
    static String slot(StandInPlayer p, int slot) {
        ItemStack item = p.getOpenInventory().getTopInventory().getItem(slot);
        if (item == null) {
            return "";
        }
        ItemMeta meta = item.getItemMeta();
        String lore = meta.hasLore() ? "\n" + String.join("\n", meta.getLore()) : "";
        return plain(meta.getDisplayName() + lore);
    }

    /** Every message the player got, without colours, one a line; then forgets them. */
    static String said(StandInPlayer p) {
        String all = p.messages().stream().map(PluginTest::plain).collect(Collectors.joining("\n"));
        p.clearMessages();
        return all;
    }

    /** Fails unless the player was told the text since the last check; then forgets the messages. */
    static void assertSaid(StandInPlayer p, String expected) {
        String all = said(p);
        assertTrue(all.contains(expected), all);
    }

    boolean logged(String text) {
        return server.logLines().stream().anyMatch(l -> l.contains(text));
    }

    /** Runs a console command and returns what the console was told, without colours. */
    String console(String line) {
        server.console().clearMessages();
        server.dispatch(server.console(), line);
        return server.console().messages().stream().map(PluginTest::plain).collect(Collectors.joining("\n"));
    }

    WalletAccount account(StandInPlayer p) {
        return plugin.getPlayerDataManager().getPlayerData(p);
    }
}
