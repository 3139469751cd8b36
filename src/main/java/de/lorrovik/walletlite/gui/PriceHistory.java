package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;

/**
 * Zeichnet Marktpreise pro Symbol auf und liefert daraus:
 *  - % Veraenderung ueber Zeitraeume (1D / 1W / 1M / 1J / ALL)
 *  - Sparkline-Daten (Mini-Chart als Block-Zeichen)
 *  <p>
 * Alle Symbol-Keys werden hier gross geschrieben.
 */
public final class PriceHistory {

    public final CoinWallet plugin;
    public final File file;
    public final Gson gson;

    /**
     * symbol -> chronologische liste der aufgezeichneten Proben
     */
    public final Map<String, List<Sample>> samples = new HashMap<>();

    /**
     * Bestimmt die Speicherdatei price-history.json.
     */
    public PriceHistory(CoinWallet plugin) {
        this.plugin = plugin;
        // The file is only located here. This constructor neither reads nor writes it.
        this.file = new File(plugin.getDataFolder(), "price-history.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    /**
     * Liest price-history.json in samples, falls die Datei existiert.
     */
    public final void load() {
        if (!file.exists()) {
            return;
        }
        try (FileReader reader = new FileReader(file)) {
            Map<String, List<Sample>> loaded = gson.fromJson(reader, new SampleMapType(this).getType());
            if (loaded != null) {
                samples.putAll(loaded);
            }
        } catch (JsonParseException | IOException e) {
            plugin.getLogger().log(Level.SEVERE, "[WalletLite] Fehler beim Laden: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Schreibt samples nach price-history.json.
     */
    public final void save() {
        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(samples, writer);
        } catch (IOException | JsonIOException e) {
            plugin.getLogger().log(Level.SEVERE, "[WalletLite] Fehler beim Schreiben: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Eine gespeicherte Probe (Zeitstempel + Preis).
     */
    public static final class Sample {
        public long t; // millis
        public double p;

        public Sample(long t, double p) {
            this.t = t;
            this.p = p;
        }
    }

    /**
     * Zeichnet einen aktuellen Preis fuer symbol auf.
     * Die Probe wird nur gesetzt, wenn der Preis > 0 ist.
     */
    public final void record(String symbol, double price) {
        // Null symbols and non-positive prices are dropped, so every sample recorded here has p >
        // 0.
        if (symbol == null || price <= 0) {
            return;
        }
        // Read on each call, so lowering the limit trims a symbol's list on its next record.
        int max = plugin.getConfig().getInt("history.price_points_max", 2000);
        // Upper-casing with Locale.ROOT makes "btc" and "BTC" share one list.
        String key = symbol.toUpperCase(Locale.ROOT);
        List<Sample> list = samples.computeIfAbsent(key, k -> new ArrayList<>());
        list.add(new Sample(System.currentTimeMillis(), price));
        // auf die konfigurierte maximale Anzahl Proben kappen (0 = unbegrenzt)
        if (max > 0 && list.size() > max) {
            // Removes the oldest entries from the front. With max 2000 and 2001 samples, only
            // index 0 is removed.
            list.subList(0, list.size() - max).clear();
        }
    }

    /**
     * Preis am Ende des gewuenschten Zeitraums (nahe dran) oder der aelteste verfuegbare Preis.
     * Liefert null, wenn zu wenig Historie vorhanden ist.
     */
    private Double priceAt(String symbol, long durationMillis) {
        if (symbol == null) {
            return null;
        }
        String key = symbol.toUpperCase(Locale.ROOT);
        List<Sample> list = samples.get(key);
        if (list == null || list.isEmpty()) {
            return null;
        }
        long now = System.currentTimeMillis();
        // ALL -> aeltester verfuegbarer Preis
        if (durationMillis == Long.MAX_VALUE) {
            // ALL skips the cutoff arithmetic entirely, because now minus Long.MAX_VALUE has no
            // meaning as a timestamp.
            return list.get(0).p;
        }
        long cutoff = now - durationMillis;

        // juengste Probe, die nicht nach cutoff liegt
        Sample best = null;
        // Scanning from the newest end finds the latest sample at or before the cutoff and stops
        // there.
        for (int i = list.size() - 1; i >= 0; i--) {
            Sample s = list.get(i);
            if (s.t <= cutoff) {
                best = s;
                break;
            }
        }

        // Keine Probe alt genug: waehrend des Aufbaus nichts anzeigen,
        // sonst die aelteste Probe als Referenz nehmen.
        if (best == null) {
            // Returns null while the stored history is shorter than the requested range.
            long oldestAge = now - list.get(0).t;
            if (oldestAge < durationMillis) {
                return null;
            }
            best = list.get(0);
        }
        return best.p;
    }

    /**
     * Referenzpreis, aktueller Preis und die Veraenderung dazwischen.
     */
    public static final class PriceChange {
        public final double from;
        public final double to;
        public final double delta;        // to - from
        public final double percent;      // (to - from) / from * 100

        public PriceChange(double from, double to) {
            this.from = from;
            this.to = to;
            this.delta = to - from;
            // A zero reference price yields 0 % instead of dividing by zero. For example, from
            // 100.0 to 110.0 gives delta 10.0 and percent 10.0.
            this.percent = from != 0 ? (delta / from) * 100.0 : 0.0;
        }
    }

    /**
     * {@link TimeRange} liefert Referenzpreis + berechnete Preisveraenderung.
     * Null, wenn es zu wenig Historie gibt.
     */
    public final PriceChange changeSince(String symbol, TimeRange range, double currentPrice) {
        // Any null argument or a non-positive current price returns null.
        if (symbol == null || range == null || currentPrice <= 0) {
            return null;
        }
        List<Sample> list = samples.get(symbol.toUpperCase(Locale.ROOT));
        // Fewer than two samples returns null before a reference price is looked up.
        if (list == null || list.size() < 2) {
            return null; // wir brauchen mindestens 2 Proben
        }
        Double from = priceAt(symbol, range.durationMillis);
        if (from == null || from <= 0) {
            return null;
        }
        return new PriceChange(from, currentPrice);
    }

    /**
     * Bequemer Accessor: reiner % gegenueber dem Referenzzeitraum oder NaN.
     */
    public final double changePercent(String symbol, double currentPrice, TimeRange range) {
        PriceChange ch = changeSince(symbol, range, currentPrice);
        // Returns NaN rather than null so callers can test it with Double.isNaN. The value matches
        // PriceChange.percent.
        if (ch == null || ch.from <= 0 || Double.isNaN(ch.from) || Double.isNaN(ch.to)) {
            return Double.NaN;
        }
        return (ch.to - ch.from) / ch.from * 100.0;
    }

    /**
     * die Symbolhistorie (einschliesslich live currentPrice) zu einer kurzen
     * farbigen Block-Zeichen-Sparkline.
     * Null, wenn zu wenig Proben vorliegen.
     */
    public final String sparkline(String symbol, double currentPrice) {
        if (symbol == null) {
            return null;
        }
        List<Sample> list = samples.get(symbol.toUpperCase(Locale.ROOT));
        if (list == null || list.size() < 2) {
            return null;
        }
        // Nine bins come from the stored history and the tenth is the live price, used as given.
        final int bins = 10;
        int n = list.size();
        double[] vals = new double[bins];
        // Verlauf gleichmaessig abtasten, live currentPrice als letzten Wert.
        for (int i = 0; i < bins - 1; i++) {
            // i / 8.0 spans 0 to 1 over the nine history bins, so the first bin is the oldest
            // sample and the ninth the newest. With n = 5 the indices are 0,1,1,2,2,3,3,4,4.
            int idx = (int) Math.round(i / 8.0 * (n - 1));
            idx = Math.max(0, Math.min(n - 1, idx));
            vals[i] = list.get(idx).p;
        }
        vals[bins - 1] = currentPrice;

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double v : vals) {
            if (v < min) min = v;
            if (v > max) max = v;
        }
        char[] ticks = {'▁', '▂', '▃', '▄', '▅', '▆', '▇', '█'};
        // A flat series would divide by a near-zero range, so ten grey mid-height blocks are
        // returned instead.
        if (max - min < 1e-10) {
            StringBuilder flat = new StringBuilder("§7");
            for (int i = 0; i < bins; i++) {
                flat.append('▄');
            }
            return flat.toString();
        }
        // Green when the live price is at least the first sampled price, red otherwise.
        boolean up = vals[bins - 1] >= vals[0];
        StringBuilder sb = new StringBuilder(up ? "§a" : "§c");
        for (double v : vals) {
            double frac = (v - min) / (max - min); // 0..1
            // Scales each value to levels 0 to 7, so the minimum maps to the lowest block and the
            // maximum to the full block.
            int level = (int) Math.round(frac * (ticks.length - 1));
            level = Math.max(0, Math.min(ticks.length - 1, level));
            sb.append(ticks[level]);
        }
        // §r resets the colour so text that follows is not tinted.
        sb.append("§r");
        return sb.toString();
    }

    /**
     * Roh-Alter des aeltesten verfuegbaren Eintrags (z.B. "~6h", "~2d" oder "&lt;1h"),
     * sonst "—".
     */
    public final String ageLabel(String symbol) {
        if (symbol == null) {
            return "—";
        }
        List<Sample> list = samples.get(symbol.toUpperCase(Locale.ROOT));
        if (list == null || list.isEmpty()) {
            return "—";
        }
        // Integer division truncates, so 47 hours shows as "~1d" and 59 minutes as "<1h".
        long hours = (System.currentTimeMillis() - list.get(0).t) / 3_600_000L;
        long days = hours / 24;
        if (days >= 1) {
            return "~" + days + "d";
        }
        if (hours >= 1) {
            return "~" + hours + "h";
        }
        return "<1h";
    }

}
