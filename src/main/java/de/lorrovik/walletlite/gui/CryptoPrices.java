/*
 * Keeps the latest crypto prices, fetched in the background from a CoinGecko-style simple-price
 * endpoint. updateCryptoPrices reads the enabled entries of the "cryptocurrencies" config section
 * and maps each upper-cased symbol to its API id. It fetches those ids in batches through
 * fetchPriceBatch, converts each raw price with the plugin, and writes it to prices,
 * previousPrices, entries and the plugin's price history. fetchPriceBatch keeps batch requests at
 * least 5 s apart through the shared lastRequest map and retries failed requests with a growing
 * wait. getPrice and formatPrice serve code that reads the stored prices.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Crypto-Preis-Manager mit Rate Limiting für CoinGecko API
 */
public final class CryptoPrices {
    private final CoinWallet plugin;
    /**
     * Keyed by upper-cased symbol and public, so other code reads it directly; a symbol is absent
     * until its first positive price is stored.
     */
    public final Map<String, Double> prices;
    /**
     * Holds each symbol's price from before its latest update, or 0.0 when that update was the
     * symbol's first.
     */
    private final Map<String, Double> previousPrices;
    private final Map<String, PriceEntry> entries;
    /**
     * Epoch millis of the last stored positive price; volatile because the async update writes it
     * while other threads may read it.
     */
    public volatile long lastUpdated = 0;
    /**
     * The only key used is "BATCH", mapped to the start time of the most recent batch request.
     */
    private final Map<String, Long> lastRequest;
    
    public CryptoPrices(CoinWallet plugin) {
        this.plugin = plugin;
        // Concurrent maps, as the async updates write them while the main thread reads prices.
        this.prices = new ConcurrentHashMap<>();
        this.previousPrices = new ConcurrentHashMap<>();
        this.entries = new ConcurrentHashMap<>();
        this.lastRequest = new ConcurrentHashMap<>();
    }
    
    /**
     * Aktualisiert die Krypto-Preise (BATCH-REQUEST)
     * 
     * WICHTIG: Rate Limiting beachten (max 1 Batch-Request pro 5 Sekunden)
     */
    public CompletableFuture<Boolean> updateCryptoPrices() {
        // supplyAsync with no executor runs on the common ForkJoinPool, so the sleeps below block
        // a pool thread and not the caller. The future yields false when the section is missing or
        // anything throws, true when no symbol is enabled, and otherwise true only if every
        // enabled symbol got a positive converted price.
        return CompletableFuture.supplyAsync(() -> {
            boolean success = true;
            // Falls back to the plugin's currency code when market.price_currency is not set.
            String priceCurrency = plugin.getConfig().getString("market.price_currency", plugin.getCurrencyCode());
            try {
                ConfigurationSection cryptos = plugin.getCryptoConfig().getConfigurationSection("cryptocurrencies");
                if (cryptos == null) return false;
                
                // Sammle alle Symbole und ihre API IDs
                Map<String, String> symbolToId = new HashMap<>();
                
                for (String symbol : cryptos.getKeys(false)) {
                    if (!plugin.getCryptoConfig().getBoolean("cryptocurrencies." + symbol + ".enabled")) continue;
                    
                    // api_id defaults to the lower-cased config key. The map key is upper-cased so
                    // that getPrice, which upper-cases its argument, finds it; two keys that
                    // differ only in case collapse into one entry, and the later one wins.
                    String apiId = plugin.getCryptoConfig().getString("cryptocurrencies." + symbol + ".api_id", symbol.toLowerCase());
                    symbolToId.put(symbol.toUpperCase(), apiId);
                }
                
                if (symbolToId.isEmpty()) return true;
                
                // BATCH-REQUEST: Preise in Paketen zu je 75 IDs abrufen
                List<String> apiIds = new ArrayList<>(symbolToId.values());
                Map<String, Double> batchPrices = new HashMap<>();
                // Each slice of up to 75 ids is a separate request. For example, 160 ids give
                // slices [0,75), [75,150) and [150,160), and the rate limit in fetchPriceBatch
                // keeps those three requests at least 5 s apart.
                for (int i = 0; i < apiIds.size(); i += 75) {
                    batchPrices.putAll(fetchPriceBatch(
                        apiIds.subList(i, Math.min(i + 75, apiIds.size())),
                        priceCurrency
                    ));
                }
                
                // Speichere die Preise
                for (Map.Entry<String, String> entry : symbolToId.entrySet()) {
                    String symbol = entry.getKey();
                    String apiId = entry.getValue();
                    // Ids missing from every batch response default to 0.0 and end up in the
                    // invalid-price branch, which keeps the old price.
                    double rawPrice = batchPrices.getOrDefault(apiId, 0.0);
                    final double price = plugin.convertPrice(rawPrice);

                    // Only positive prices are stored; a failed symbol keeps its previous values
                    // but still makes the whole update report false.
                    if (price > 0) {
                        // The old price is read before prices is overwritten, so this order is
                        // what makes previousPrices hold the prior value.
                        previousPrices.put(symbol, prices.getOrDefault(symbol, 0.0));
                        prices.put(symbol, price);
                        entries.put(symbol, new PriceEntry(symbol, price));
                        plugin.getPriceHistory().record(symbol, price);
                        lastUpdated = System.currentTimeMillis();
                    } else {
                        success = false;
                        plugin.getLogger().warning("§e[Wallet] Ungültiger Preis für " + symbol + " (api_id=" + apiId + ")");
                    }
                }
                
                return success;
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "§c[Wallet] Fehler beim Aktualisieren der Crypto-Preise", e);
                return false;
            }
        });
    }
    
    /**
     * BATCH-REQUEST: Ruft mehrere Preise auf einmal ab
     * 
     * WICHTIG: 
     * - Ein API-Call für alle übergebenen Coins (bis zu 3 Versuche)
     * 
     * @param coinIds Liste der CoinGecko Coin IDs
     * @param currency Zielwährung
     * @return Map von coinId -> Preis
     */
    private Map<String, Double> fetchPriceBatch(List<String> coinIds, String currency) throws Exception {
        final String BATCH_KEY = "BATCH";
        
        // Rate Limiting für Batch-Requests: max 1 Request pro 5 Sekunden
        if (lastRequest.containsKey(BATCH_KEY)) {
            // Example: a batch that started 1.2 s ago gives a 3.8 s sleep. On interrupt, the flag
            // is restored and the request goes ahead without waiting out the rest.
            long elapsed = System.currentTimeMillis() - lastRequest.get(BATCH_KEY);
            if (elapsed < 5000) {
                try {
                    Thread.sleep(5000 - elapsed);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        
        // Stamped before the request is sent, so the 5 s spacing is measured from request start
        // and not from response.
        lastRequest.put(BATCH_KEY, System.currentTimeMillis());
        
        // Baue URL mit allen Coin IDs
        String idsParam = String.join(",", coinIds);
        // The whole comma-joined list is encoded, so the commas are sent as %2C.
        String encodedIds = URLEncoder.encode(idsParam, StandardCharsets.UTF_8);
        String encodedCurrency = URLEncoder.encode(currency.toLowerCase(), StandardCharsets.UTF_8);
        
        String urlString = String.format(
            "%s/api/v3/simple/price?ids=%s&vs_currencies=%s",
            plugin.getConfig().getString("market.crypto_api_url", "https://api.coingecko.com"),
            encodedIds,
            encodedCurrency
        );
        
        int attempts = 0;
        while (true) {
            attempts++;
            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "CoinWallet/2.1");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                int responseCode = conn.getResponseCode();
                // On 429, the loop waits Retry-After seconds, or 10 when the header is missing or
                // not an integer, and then tries again; the continue skips the catch block.
                if (responseCode == 429) {
                    String retryAfter = conn.getHeaderField("Retry-After");
                    int waitSeconds = 10;
                    if (retryAfter != null) {
                        try {
                            waitSeconds = Integer.parseInt(retryAfter);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    plugin.getLogger().warning("§e[Wallet] Rate Limit erreicht! Warte " + waitSeconds + " Sekunden...");
                    Thread.sleep(waitSeconds * 1000L);
                    continue;
                }

                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }

                    // Expects a JSON object keyed by coin id, each holding the lower-cased
                    // currency code mapped to a number, such as {"bitcoin":{"usd":...}}.
                    JsonObject json = JsonParser.parseString(response.toString()).getAsJsonObject();
                    Map<String, Double> priceMap = new HashMap<>();
                    String currencyKey = currency.toLowerCase();

                    // Ids missing from the response, or lacking the currency key, are left out of
                    // the map, so the caller sees them as 0.0.
                    for (String coinId : coinIds) {
                        if (json.has(coinId)) {
                            JsonObject coinData = json.getAsJsonObject(coinId);
                            if (coinData.has(currencyKey)) {
                                double price = coinData.get(currencyKey).getAsDouble();
                                priceMap.put(coinId, price);
                            }
                        }
                    }

                    return priceMap;
                }
            } catch (Exception e) {
                // The third failed attempt is rethrown. Before that, the wait is 10 s after the
                // first failure and 20 s after the second.
                if (attempts >= 3) throw e;
                long backoffMs = 10_000L * (long) Math.pow(2, Math.max(0, attempts - 1));
                plugin.getLogger().warning("§e[Wallet] Batch-API Fehler, Retry " + attempts + "/3 in "
                    + (backoffMs / 1000) + "s");
                Thread.sleep(backoffMs);
            }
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
        java.text.DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols(Locale.GERMANY);
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        // Dots group thousands and a comma marks decimals, with two fixed decimals. Example:
        // 1234567.891 formats as "1.234.567,89 $".
        DecimalFormat formatter = new DecimalFormat("#,##0.00", symbols);
        formatter.setGroupingUsed(true);
        return formatter.format(price) + " " + symbol;
    }
    
    // Cache-Klasse
    public static final class PriceEntry {
        private final String symbol;
        private final double price;
        private final long timestamp;
        
        public PriceEntry(String symbol, double price) {
            this.symbol = symbol;
            this.price = price;
            // The timestamp is wall-clock millis at construction, which is when the price was
            // stored.
            this.timestamp = System.currentTimeMillis();
        }
    }
}
