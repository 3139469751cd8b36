// Stand-in for the crypto simple-price and stock chart web APIs, on 127.0.0.1, served from a price table.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves JSON shaped like the crypto simple-price and stock chart endpoints from an in-memory
 * table loaded from prices.properties, each entry a price and a currency code, which setPrice
 * changes while running. A chart result holds only meta with symbol, currency and
 * regularMarketPrice, and an unknown symbol gets a 404 with a null result. Simple-price leaves out
 * every currency that a quote is not in and cannot reach through the EURUSD=X rate.
 */
public final class PriceApi {
    private record Quote(double price, String currency) {
    }

    private final Map<String, Quote> quotes = new ConcurrentHashMap<>();
    private final HttpServer http;

    private PriceApi() throws IOException {
        Properties table = new Properties();
        try (InputStream in = PriceApi.class.getResourceAsStream("prices.properties")) {
            table.load(in);
        }
        table.forEach((k, v) -> {
            String[] value = v.toString().trim().split("\\s+");
            quotes.put(k.toString(), new Quote(Double.parseDouble(value[0]), value[1].toUpperCase()));
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/v3/simple/price", this::simplePrice);
        http.createContext("/v8/finance/chart/", this::chart);
        http.start();
    }

    /** Starts on a free port of 127.0.0.1 with the prices of standin/prices.properties. */
    public static PriceApi start() {
        try {
            return new PriceApi();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Changes the price of a coin id or symbol (any case), keeping its currency; a new key is in USD. */
    public void setPrice(String idOrSymbol, double value) {
        String key = find(idOrSymbol);
        Quote old = key == null ? null : quotes.get(key);
        quotes.put(key == null ? idOrSymbol : key, new Quote(value, old == null ? "USD" : old.currency));
    }

    public void stop() {
        http.stop(0);
    }

    private String find(String idOrSymbol) {
        return quotes.containsKey(idOrSymbol) ? idOrSymbol
                : quotes.keySet().stream().filter(k -> k.equalsIgnoreCase(idOrSymbol)).findFirst().orElse(null);
    }

    /** The price of a key in another currency (USD and EUR via EURUSD=X), or null. */
    private Double priceIn(String key, String currency) {
        Quote q = key == null ? null : quotes.get(key);
        Quote fx = quotes.get("EURUSD=X");
        if (q == null || q.currency.equals(currency)) {
            return q == null ? null : q.price;
        } else if (fx != null && q.currency.equals("USD") && currency.equals("EUR")) {
            // For example, 110 USD at an EURUSD=X rate of 1.10 gives 100 EUR.
            return q.price / fx.price;
        } else if (fx != null && q.currency.equals("EUR") && currency.equals("USD")) {
            return q.price * fx.price;
        }
        return null;
    }

    private void simplePrice(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JsonObject body = new JsonObject();
        for (String id : query.getOrDefault("ids", "").split(",")) {
            String key = find(id.trim());
            if (key == null || id.isBlank()) {
                continue;
            }
            JsonObject coin = new JsonObject();
            for (String currency : query.getOrDefault("vs_currencies", "usd").split(",")) {
                Double price = priceIn(key, currency.trim().toUpperCase());
                if (price != null) {
                    coin.addProperty(currency.trim().toLowerCase(), price);
                }
            }
            body.add(id.trim(), coin);
        }
        send(exchange, 200, body);
    }

    private void chart(HttpExchange exchange) throws IOException {
        String symbol = exchange.getRequestURI().getPath().substring("/v8/finance/chart/".length());
        String key = find(symbol);
        Quote quote = key == null ? null : quotes.get(key);
        JsonObject chart = new JsonObject();
        JsonObject body = new JsonObject();
        body.add("chart", chart);
        if (quote == null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", "Not Found");
            chart.add("result", JsonNull.INSTANCE);
            chart.add("error", error);
            send(exchange, 404, body);
            return;
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("symbol", key);
        meta.addProperty("currency", quote.currency);
        meta.addProperty("regularMarketPrice", quote.price);
        JsonObject result = new JsonObject();
        result.add("meta", meta);
        JsonArray results = new JsonArray();
        results.add(result);
        chart.add("result", results);
        chart.add("error", JsonNull.INSTANCE);
        send(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
