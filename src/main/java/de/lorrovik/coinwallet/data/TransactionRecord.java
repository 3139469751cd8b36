package de.lorrovik.coinwallet.data;

/**
 * Einzelner Transaktionseintrag eines Spielers.
 * <p>
 * Bei DEPOSIT / WITHDRAW ist {@code amount} der gebuchte Betrag,
 * {@code unitPrice} und {@code fee} sind 0, {@code total == amount}.
 */
public final class TransactionRecord {

    /**
     * For DEPOSIT and WITHDRAW the factories below leave symbol null and unitPrice and fee at 0.
     * The trade types go through the full constructor.
     */
    public enum Type { DEPOSIT, WITHDRAW, BUY_CRYPTO, SELL_CRYPTO, BUY_STOCK, SELL_STOCK }

    public Type type;
    public long timestampMillis;
    public String symbol; // bei Deposit/Withdraw null
    public double amount;
    public double unitPrice;
    public double fee;
    public double total;

    public TransactionRecord(Type type, long timestampMillis, String symbol,
                             double amount, double unitPrice, double fee, double total) {
        this.type = type;
        this.timestampMillis = timestampMillis;
        this.symbol = symbol;
        this.amount = amount;
        this.unitPrice = unitPrice;
        this.fee = fee;
        this.total = total;
    }

    /** Helfer fuer Bargeld-Operationen ohne Markt-Bezug. */
    public static TransactionRecord deposit(long ts, double amount) {
        // Cash bookings carry no market data, so total mirrors amount. Depositing 250.0 records
        // amount 250.0 and total 250.0.
        return new TransactionRecord(Type.DEPOSIT, ts, null, amount, 0, 0, amount);
    }

    /**
     * Same shape as deposit. The amount is stored as given, with no sign change for money leaving
     * the wallet.
     */
    public static TransactionRecord withdraw(long ts, double amount) {
        return new TransactionRecord(Type.WITHDRAW, ts, null, amount, 0, 0, amount);
    }
}
