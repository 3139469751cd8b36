/*
 * Keeps the latest stock prices, fetched one symbol at a time from a Yahoo Finance style chart
 * endpoint. updateStockPrices goes through the enabled entries of the "stocks" config section in
 * turn on one async thread and calls fetchStockPrice for each API symbol. It stores positive
 * results in prices, previousPrices, quotes and the plugin price history. fetchStockPrice reads
 * regularMarketPrice from the chart metadata. When the quote currency differs from currency.code,
 * it multiplies the price by a rate from getFxRate, which caches rates for 15 minutes in fxCache.
 * The fixed pauses after each symbol and the long retry sleeps make one update take many seconds.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Aktien-Preis-Manager für Yahoo Finance API
 * 
 * Dieser Fetcher nutzt Rate Limiting zwischen den Anfragen
 */
public final class StockPrices {
    private final CoinWallet plugin;
    /**
     * Keyed by the upper-cased config key, not by the API symbol that was fetched.
     */
    public final Map<String, Double> prices;
    private final Map<String, Double> previousPrices;
    private final Map<String, QuoteEntry> quotes;
    /**
     * Keyed by API symbol; holds the time a fetch for that symbol finished without throwing.
     */
    private final Map<String, Long> lastRequest;
    public volatile long lastUpdated = 0;
    /**
     * Keyed as "BASE->QUOTE"; only positive rates are stored here.
     */
    private final Map<String, RateEntry> fxCache = new ConcurrentHashMap<>();
    
    public StockPrices(CoinWallet plugin) {
        this.plugin = plugin;
        // Concurrent maps, as the async updates write them while the main thread reads prices.
        this.prices = new ConcurrentHashMap<>();
        this.previousPrices = new ConcurrentHashMap<>();
        this.quotes = new ConcurrentHashMap<>();
        this.lastRequest = new ConcurrentHashMap<>();
    }
    
    /**
     * Aktualisiert die Aktienkurse mit Rate Limiting
     */
    public CompletableFuture<Boolean> updateStockPrices() {
        // The future yields false if any symbol threw. A non-positive price only logs a warning
        // and leaves success unchanged.
        return CompletableFuture.supplyAsync(() -> {
            boolean success = true;
            // Symbols matching these names, ignoring case, get the shorter 5 s pause after their
            // fetch.
            String[] defaultStocks = {"AAPL", "MSFT", "GOOGL"};

            ConfigurationSection stocksSection = plugin.getStockConfig().getConfigurationSection("stocks");
            for (String symbol : stocksSection.getKeys(false)) {
                if (!plugin.getStockConfig().getBoolean("stocks." + symbol + ".enabled")) continue;
                
                // api_symbol defaults to the config key as written, with no case change.
                String apiSymbol = plugin.getStockConfig().getString("stocks." + symbol + ".api_symbol", symbol);
                boolean defaultStock = false;
                
                // Prüfe ob es sich um eine Standard-Aktie handelt
                for (String stock : defaultStocks) {
                    if (symbol.equalsIgnoreCase(stock)) {
                        defaultStock = true;
                        break;
                    }
                }
                
                try {
                    // Rate Limiting
                    // Only waits when the same API symbol was fetched less than 10 s ago, for
                    // example when two keys share one api_symbol.
                    if (lastRequest.containsKey(apiSymbol)) {
                        long elapsed = System.currentTimeMillis() - lastRequest.get(apiSymbol);
                        if (elapsed < 10000) { // Mindestens 10 Sekunden zwischen Anfragen
                            try {
                                Thread.sleep(10000 - elapsed);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                    
                    // Abrufen der Daten von Yahoo Finance
                    double price = fetchStockPrice(apiSymbol, 0);
                    
                    // A non-positive price, including the 0.0 returned when no exchange rate is
                    // available, leaves the stored price unchanged.
                    if (price > 0) {
                        String uppercaseSymbol = symbol.toUpperCase();
                        previousPrices.put(uppercaseSymbol, prices.getOrDefault(uppercaseSymbol, 0.0));
                        prices.put(uppercaseSymbol, price);
                        
                        // Speichere Quote-Objekt
                        QuoteEntry entry = new QuoteEntry(uppercaseSymbol, price);
                        quotes.put(uppercaseSymbol, entry);
                        plugin.getPriceHistory().record(uppercaseSymbol, price);
                        
                        lastUpdated = System.currentTimeMillis();
                        plugin.getLogger().fine("§a[Wallet] " + uppercaseSymbol + " Preis: $" + price);
                    } else {
                        plugin.getLogger().warning("§e[Wallet] Ungültiger Preis für " + symbol);
                    }
                    
                    // Recorded only when the fetch did not throw, whether or not the price was
                    // valid.
                    lastRequest.put(apiSymbol, System.currentTimeMillis());
                    
                    // Rate Limiting zwischen Symbolen
                    if (defaultStock) {
                        Thread.sleep(5000); // 5 Sekunden für Standard-Aktien
                    } else {
                        Thread.sleep(10000); // 10 Sekunden für alle anderen
                    }
                } catch (Exception e) {
                    // A failure for one symbol is logged and the loop moves on to the next symbol.
                    success = false;
                    plugin.getLogger().log(Level.WARNING, "§c[Wallet] Fehler beim Abrufen des Aktienkurses für " + symbol, e);
                }
            }
            
            return success;
        });
    }
    
    /**
     * Ruft den aktuellen Preis von Yahoo Finance ab
     */
    private double fetchStockPrice(String symbol, int retryCount) throws Exception {
        try {
            // Yahoo Finance v8 API
            String urlString = String.format("%s/v8/finance/chart/%s", plugin.getConfig().getString("market.stock_api_url", "https://query1.finance.yahoo.com"), symbol);

            HttpURLConnection conn;
            // The loop body runs only once: it either breaks on 200 or throws, and the throw is
            // handled by the retry catch below.
            while (true) {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "CoinWallet/2.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                // 429 waits a fixed 60 s and then fails this attempt, so it uses up a retry like
                // any other error.
                if (responseCode == 429) {
                    conn.disconnect();
                    plugin.getLogger().warning("§e[Wallet] Rate Limit erreicht für Yahoo Finance!");
                    Thread.sleep(60000); // Warte 60 Sekunden bei Rate Limit
                    throw new RuntimeException("HTTP error code: " + responseCode);
                }

                if (responseCode != 200) {
                    conn.disconnect();
                    throw new RuntimeException("HTTP error code: " + responseCode);
                }

                break;
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                conn.disconnect();
            }

            JsonObject root = JsonParser.parseString(response.toString()).getAsJsonObject();
            
            // Only the first element of chart.result is read, and it must contain meta; an empty
            // result array makes get(0) throw, which also leads to a retry.
            if (root.has("chart") && 
                root.getAsJsonObject("chart").has("result") &&
                root.getAsJsonObject("chart").getAsJsonArray("result").get(0).getAsJsonObject().has("meta")
            ) {
                JsonObject meta = root.getAsJsonObject("chart").getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonObject("meta");
                
                if (meta.has("regularMarketPrice")) {
                    double price = meta.get("regularMarketPrice").getAsDouble();
                    // The quote currency is taken as USD when meta has no currency field.
                    String quoteCurrency = meta.has("currency") ? meta.get("currency").getAsString() : "USD";
                    String targetCurrency = plugin.getConfig().getString("currency.code", "USD");
                    if (quoteCurrency != null && !quoteCurrency.isEmpty()
                            && targetCurrency != null && !targetCurrency.isEmpty()
                            && !quoteCurrency.equalsIgnoreCase(targetCurrency)) {
                        // Example: a price of 150 quoted in EUR with a target of USD and a rate of
                        // 1.08 becomes 162.0.
                        double fx = getFxRate(quoteCurrency.toUpperCase(), targetCurrency.toUpperCase());
                        // When no rate is available (0.0), no price is returned, so the caller
                        // keeps the old one instead of storing a quote-currency price.
                        if (fx > 0) {
                            price = price * fx;
                        } else {
                            return 0.0;
                        }
                    }
                    return price;
                }
            }
            
            throw new Exception("Ungültige Yahoo Finance API-Antwort");
        } catch (Exception e) {
            // retryCount 0 sleeps 60 s and retryCount 1 sleeps 120 s before recursing, and
            // retryCount 2 rethrows. A 429 adds its own 60 s on each attempt, so three
            // rate-limited attempts spend 60+60+60+120+60 = 360 s sleeping.
            if (retryCount < 2) {
                plugin.getLogger().warning("§e[Wallet] API-Fehler für " + symbol + ", Retry " + (retryCount + 1) + "/2");
                Thread.sleep(60000 * (long) Math.pow(2, retryCount));
                return fetchStockPrice(symbol, retryCount + 1);
            }
            throw e;
        }
    }

    private double getFxRate(String base, String quote) {
        // Returns 0.0 for a null currency, and 1.0 for equal currencies without any request.
        if (base == null || quote == null) return 0.0;
        if (base.equalsIgnoreCase(quote)) return 1.0;
        String cacheKey = base + "->" + quote;
        RateEntry cached = fxCache.get(cacheKey);
        long now = System.currentTimeMillis();
        // A cached rate younger than 15 minutes (900000 ms) is reused; older or missing entries
        // trigger a new request.
        if (cached != null && now - cached.timestamp < 15 * 60 * 1000) {
            return cached.rate;
        }
        try {
            // Builds the pair symbol as BASE + QUOTE + "=X" and fetches it through the same chart
            // endpoint as stocks.
            String symbol = base + quote + "=X";
            String urlString = String.format("%s/v8/finance/chart/%s", plugin.getConfig().getString("market.stock_api_url", "https://query1.finance.yahoo.com"), symbol);
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "CoinWallet/2.1");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int responseCode = conn.getResponseCode();
            // A non-200 status is thrown and caught below as 0.0. Failures are not cached, so the
            // next call requests the rate again.
            if (responseCode != 200) {
                throw new RuntimeException("HTTP error code: " + responseCode);
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            conn.disconnect();
            JsonObject root = JsonParser.parseString(response.toString()).getAsJsonObject();
            if (root.has("chart") &&
                root.getAsJsonObject("chart").has("result") &&
                root.getAsJsonObject("chart").getAsJsonArray("result").get(0).getAsJsonObject().has("meta")
            ) {
                JsonObject meta = root.getAsJsonObject("chart").getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonObject("meta");
                if (meta.has("regularMarketPrice")) {
                    double rate = meta.get("regularMarketPrice").getAsDouble();
                    // A non-positive rate is returned without being cached; fetchStockPrice treats
                    // it as no rate.
                    if (rate > 0) {
                        fxCache.put(cacheKey, new RateEntry(rate, now));
                    }
                    return rate;
                }
            }
            throw new Exception("Ungültige FX Antwort");
        } catch (Exception e) {
            // Any failure gives 0.0 with no retry and no log entry.
            return 0.0;
        }
    }
    
    /**
     * Holt den aktuellen Preis für ein Symbol
     */
    public double getPrice(String symbol) {
        // Upper-cases the symbol to match the stored keys; a symbol with no stored price gives
        // 0.0.
        return prices.getOrDefault(symbol.toUpperCase(), 0.0);
    }
    
    /**
     * Formatiert einen Preis
     */
    public String formatPrice(double price) {
        String symbol = plugin.getConfig().getString("currency.symbol", "$");
        // A missing or blank symbol, or "€", is replaced by "$".
        if (symbol == null || symbol.isBlank() || "€".equals(symbol)) {
            symbol = "$";
        }
        java.text.DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols(Locale.ROOT);
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        // Dots group thousands and a comma marks decimals, with two fixed decimals. Example: 0.5
        // formats as "0,50 $".
        DecimalFormat formatter = new DecimalFormat("#,##0.00", symbols);
        formatter.setGroupingUsed(true);
        return formatter.format(price) + " " + symbol;
    }

    /**
     * Holds one exchange rate with the time it was fetched; getFxRate compares that time with now
     * for the 15-minute expiry.
     */
    static final class RateEntry {
        final double rate;
        final long timestamp;

        RateEntry(double rate, long timestamp) {
            this.rate = rate;
            this.timestamp = timestamp;
        }
    }
    
    // Quote-Objekt
    public static final class QuoteEntry {
        private final String symbol;
        private final double price;
        private final long timestamp;
        
        public QuoteEntry(String symbol, double price) {
            this.symbol = symbol;
            this.price = price;
            // The timestamp is wall-clock millis at construction, which is when the quote was
            // stored.
            this.timestamp = System.currentTimeMillis();
        }
    }
}
