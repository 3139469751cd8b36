/*
 * Tests price alerts end to end. It covers input checks, setting, listing and removing alerts by
 * their number, and deleting them from the menu one at a time or all at once. It also checks
 * delivery to an online player and a message queued until a player rejoins. The last test covers
 * the per-player cap and the rule that an alert fires only once the price reaches its target in
 * its direction. The loaded prices put BTC at 65000 and ETH at 3500.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AlertTest extends PluginTest {

    @Test
    void alertCommandsAndMenuSetListAndDeleteAlerts() throws Exception {
        start();
        loadPrices();
        StandInPlayer p = join("Alina", 0);

        server.dispatch(p, "/wallet alert");
        assertSaid(p, "Price Alerts — Hilfe");
        server.dispatch(p, "/wallet alert XYZ 5");
        assertSaid(p, "Unbekanntes Symbol: XYZ");
        server.dispatch(p, "/wallet alert BTC 0");
        assertSaid(p, "Der Preis muss größer als 0 sein.");
        server.dispatch(p, "/wallet alert BTC abc");
        assertSaid(p, "Ungültiger Preis: abc");

        // The lower-case symbol is accepted and shown as BTC. A target of 70000 above the current
        // 65000 makes the alert rise.
        server.dispatch(p, "/wallet alert btc 70000");
        String set = said(p);
        assertTrue(set.contains("✓ Alert gesetzt!"), set);
        assertTrue(set.contains("BTC » Benachrichtigung wenn Preis ▲ steigt auf 70.000,00 $"), set);
        assertTrue(set.contains("Aktueller Preis: 65.000,00 $"), set);
        // 3000 is below ETH's 3500, so this alert falls.
        server.dispatch(p, "/wallet alert ETH 3000");
        server.dispatch(p, "/wallet alert SOL 200");
        said(p);

        server.dispatch(p, "/wallet alert list");
        String list = said(p);
        assertTrue(list.contains("Deine Price Alerts (3)"), list);
        assertTrue(list.contains("1. ▲ steigt auf BTC → Ziel: 70.000,00 $ (Jetzt: 65.000,00 $)"), list);
        assertTrue(list.contains("2. ▼ fällt auf ETH → Ziel: 3.000,00 $ (Jetzt: 3.500,00 $)"), list);
        // The list counts from 1, so #3 is the SOL alert. After it is gone only two remain, which
        // makes the second removal invalid.
        server.dispatch(p, "/wallet alert remove 3");
        assertSaid(p, "Alert #3 entfernt.");
        server.dispatch(p, "/wallet alert remove 3");
        assertSaid(p, "Ungültiger Alert-Index.");
        server.dispatch(p, "/wallet alert remove x");
        assertSaid(p, "Bitte gib eine gültige Nummer ein.");

        server.dispatch(p, "/wallet");
        p.click(22, ClickType.LEFT);
        assertEquals("» Price Alerts «", title(p));
        assertTrue(slot(p, 0).startsWith("▲ BTC → 70.000,00 $"), slot(p, 0));
        assertTrue(slot(p, 1).contains("Richtung: ▼ Fällt auf"), slot(p, 1));
        // With the default configuration the menu shows a cap of 10.
        assertTrue(slot(p, 8).contains("Alerts: 2/10"), slot(p, 8));
        // Deleting the first entry shifts the rest up, so ETH moves into slot 0.
        p.click(0, ClickType.LEFT);
        assertSaid(p, "Alert für BTC (Ziel: 70.000,00 $) gelöscht.");
        assertTrue(slot(p, 0).startsWith("▼ ETH"), slot(p, 0));
        assertEquals("ETH", account(p).alerts.get(0).symbol);

        server.dispatch(p, "/wallet alert SOL 200");
        server.dispatch(p, "/wallet");
        p.click(22, ClickType.LEFT);
        said(p);
        // Slot 53 clears every alert, here ETH and the re-added SOL.
        p.click(53, ClickType.LEFT);
        assertSaid(p, "2 Alert(s) gelöscht.");
        assertTrue(account(p).alerts.isEmpty());
        server.dispatch(p, "/wallet alert clear");
        assertSaid(p, "Keine Alerts vorhanden.");
    }

    @Test
    void reachedAlertTellsThePlayerOrWaitsForTheNextJoin() throws Exception {
        start();
        loadPrices();
        StandInPlayer online = join("Ole", 0);
        StandInPlayer away = join("Offa", 0);
        // Both targets lie above 65000, so both alerts rise. Offa leaves before the price moves.
        server.dispatch(online, "/wallet alert BTC 70000");
        server.dispatch(away, "/wallet alert BTC 68000");
        away.quit();
        said(online);

        api.setPrice("bitcoin", 71000);
        server.tick(100);
        // The check runs from a repeating update, so the test waits until a message arrives
        // instead of asserting right after the ticks.
        await("the repeating update", () -> !online.messages().isEmpty());
        assertSaid(online, "Price Alert! BTC hat dein Ziel von 70.000,00 $ erreicht. (Jetzt: 71.000,00 $)");
        // A fired alert is removed from the wallet.
        assertTrue(account(online).alerts.isEmpty());

        away.clearMessages();
        server.join("Offa");
        // Rejoining delivers the queued message, and the list is then empty because the alert was
        // already removed when it fired.
        assertSaid(away, "Price Alert! BTC hat dein Ziel von 68.000,00 $ erreicht. (Jetzt: 71.000,00 $)");
        server.dispatch(away, "/wallet alert list");
        assertSaid(away, "Du hast keine aktiven Price Alerts.");
    }

    @Test
    void alertsFireOnlyOnceThePriceCrossesInTheirDirection() throws Exception {
        // A cap of 2 makes the third alert, for SOL, get refused.
        config.set("alerts.max_per_player", 2);
        start();
        loadPrices();
        StandInPlayer p = join("Rudi", 0);
        server.dispatch(p, "/wallet alert BTC 70000");
        server.dispatch(p, "/wallet alert ETH 3000");
        server.dispatch(p, "/wallet alert SOL 100");
        String set = said(p);
        assertTrue(set.contains("ETH » Benachrichtigung wenn Preis ▼ fällt auf 3.000,00 $"), set);
        assertTrue(set.contains("Maximale Anzahl an Alerts erreicht (2)"), set);
        assertEquals(2, account(p).alerts.size());

        Map<String, Double> prices = plugin.getCryptoFetcher().prices;
        // 69999.99 is below the rising BTC target, and 3000.01 is above the falling ETH target, so
        // neither alert fires.
        prices.put("BTC", 69999.99);
        prices.put("ETH", 3000.01);
        check();
        assertEquals("", said(p));
        assertEquals(2, account(p).alerts.size());

        // Exactly 70000 fires, because only a price strictly below a rising target is skipped. ETH
        // still sits above its target.
        prices.put("BTC", 70000.0);
        check();
        String fired = said(p);
        assertTrue(fired.contains("BTC hat dein Ziel von 70.000,00 $ erreicht"), fired);
        assertFalse(fired.contains("ETH"), fired);

        prices.put("ETH", 2900.0);
        check();
        assertSaid(p, "ETH hat dein Ziel von 3.000,00 $ erreicht. (Jetzt: 2.900,00 $)");
        assertTrue(account(p).alerts.isEmpty());
    }

    /**
     * checkAlerts only schedules the scan, so one tick lets it run before the messages are read.
     */
    private void check() {
        plugin.getAlertManager().checkAlerts();
        server.tick(1);
    }
}
