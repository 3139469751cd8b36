package de.lorrovik.walletlite.gui;

/**
 * Ein Preisalarm eines Spielers; wird mit seiner Wallet gespeichert.
 */
public final class PriceAlert {

    public String symbol;
    public double targetPrice;
    public double priceAtCreation;
    /** Epoch millis. */
    public long createdAt;

    public PriceAlert(String symbol, double targetPrice, double priceAtCreation) {
        this.symbol = symbol;
        this.targetPrice = targetPrice;
        this.priceAtCreation = priceAtCreation;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * A target at or above the price at creation rises, as AlertsMenu shows it.
     */
    public boolean rises() {
        return targetPrice >= priceAtCreation;
    }

    /** Text vor dem Symbol in /wallet alert list. */
    public String describe() {
        return rises() ? "§a▲ steigt auf" : "§c▼ fällt auf";
    }

    /** Label vor dem Symbol im Alerts-Menue. */
    public String getTypeLabel() {
        return rises() ? "§a§l▲" : "§c§l▼";
    }
}
