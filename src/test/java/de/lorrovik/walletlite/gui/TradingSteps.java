package de.lorrovik.walletlite.gui;

import org.bukkit.event.inventory.ClickType;

import standin.StandInPlayer;

/** Menu steps shared by the trading tests. */
abstract class TradingSteps extends PluginTest {

    /** /wallet, a menu button (12 crypto, 13 stocks, 14 ETFs), then a click on its first entry. */
    void openFirst(StandInPlayer p, int menu, ClickType click) {
        server.dispatch(p, "/wallet");
        p.click(menu, ClickType.LEFT);
        p.click(10, click);
    }

    /** Clicks an input button, types the text in chat and runs the tick that handles it. */
    void typeIn(StandInPlayer p, int button, String text) {
        p.click(button, ClickType.LEFT);
        p.chat(text);
        server.tick(1);
    }
}
