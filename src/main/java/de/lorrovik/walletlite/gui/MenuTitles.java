/*
 * Supplies a title for each wallet GUI menu in two forms: an Adventure Component built from
 * MiniMessage gradient markup, and a legacy string with section-sign color codes. Whether
 * MiniMessage is used is decided once at class load, from ServerPlatform.hasAdventure() and from
 * whether the MiniMessage instance could be created. createInventory uses the Component title when
 * both conditions hold and the legacy string otherwise, so callers pass both forms of the same
 * title.
 */
package de.lorrovik.walletlite.gui;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Zentrale Verwaltung aller GUI-Menütitel.
 * <p>
 * MiniMessage-Titel (Gradient) werden nur genutzt, wenn Adventure vorhanden ist;
 * andernfalls erfolgt ein Fallback auf einfachen Legacy-String.
 */
public final class MenuTitles {

    /**
     * This is evaluated once when the class is initialized and never checked again.
     */
    private static final boolean USE_MINIMESSAGE = ServerPlatform.hasAdventure();

    /**
     * Stays null when Adventure is absent or creation failed. Both createInventory and
     * miniOrPlainText test it before use.
     */
    private static MiniMessage miniMessage;

    static {
        if (USE_MINIMESSAGE) {
            try {
                miniMessage = MiniMessage.miniMessage();
            } catch (Exception ex) {
                // Leaving it null sends every later call to the plain-text and legacy paths
                // instead of failing class initialization.
                miniMessage = null; // graceful fallback to plain text
            }
        }
    }

    /**
     * Baut ein Inventar mit einem nativen Component-Titel (Adventure),
     * andernfalls mit einem einfachen Legacy-Fallback-String.
     */
    public static org.bukkit.inventory.Inventory createInventory(int size,
            net.kyori.adventure.text.Component adventureTitle, String fallbackLegacyTitle) {
        if (USE_MINIMESSAGE && miniMessage != null) {
            // A null holder creates an inventory that no InventoryHolder owns. As Bukkit requires
            // for this call, size must be a multiple of 9.
            return org.bukkit.Bukkit.createInventory(null, size, adventureTitle);
        }
        // The legacy path is taken when MiniMessage is off or unavailable, and the Component
        // argument is then ignored.
        return org.bukkit.Bukkit.createInventory(null, size, fallbackLegacyTitle);
    }

    // === WALLET MENUES ===

    /**
     * Hauptmenu der Wallet-GUI
     */
    public static net.kyori.adventure.text.Component walletTitle() {
        // Without MiniMessage, this returns the raw markup as text, so the tags would show
        // literally. createInventory avoids that case by using the legacy title under the same
        // condition.
        return miniOrPlainText("<gradient:#FFD700:#FF8C00><bold>» Wallet «</bold></gradient>");
    }

    public static String walletTitleLegacy() {
        return "§8» §6§lWallet §8«";
    }

    /**
     * Krypto-Menue
     */
    public static net.kyori.adventure.text.Component cryptoTitle() {
        return miniOrPlainText("<gradient:#FFD700:#FF4500><bold>» Kryptowährungen «</bold></gradient>");
    }

    public static String cryptoTitleLegacy() {
        return "§8» §6§lKryptowährungen §8«";
    }

    /**
     * Aktien-Menue
     */
    public static net.kyori.adventure.text.Component stockTitle() {
        return miniOrPlainText("<gradient:#FFA500:#FF6347><bold>» Aktien Portfolio «</bold></gradient>");
    }

    public static String stockTitleLegacy() {
        return "§8» §e§lAktien Portfolio §8«";
    }

    /**
     * ETF-Menue
     */
    public static net.kyori.adventure.text.Component etfTitle() {
        return miniOrPlainText("<gradient:#00BFFF:#6A5ACD><bold>» ETF Portfolio «</bold></gradient>");
    }

    public static String etfTitleLegacy() {
        return "§8» §b§lETF Portfolio §8«";
    }

    /**
     * Marktuebersicht mit Seitenangabe
     */
    public static net.kyori.adventure.text.Component marketTitle(int page, int maxPages) {
        // Page numbers are spliced into the markup as digits, so page 2 of 5 renders as (Seite
        // 2/5) inside the gray tag.
        return miniOrPlainText("<gradient:#00CED1:#1E90FF><bold>» Markt Übersicht</bold></gradient> <gray>(Seite " + page + "/" + maxPages + ")</gray>");
    }

    public static String marketTitleLegacy(int page, int maxPages) {
        return "§8» §3§lMarkt Übersicht §7(Seite " + page + "/" + maxPages + ")";
    }

    /**
     * Kaufmenue
     */
    public static net.kyori.adventure.text.Component buyTitle(String symbol) {
        // The symbol is appended as a separate plain text Component. It is never parsed as
        // MiniMessage, so a character such as < in it shows literally.
        return miniOrPlainText("<gradient:#00FF7F:#00BB33><bold>» Kaufen «</bold></gradient>")
                .append(net.kyori.adventure.text.Component.text(" " + symbol));
    }

    /**
     * Legacy variants keep the same wording and symbol placement as their Component counterparts.
     */
    public static String buyTitleLegacy(String symbol) {
        return "§8» §a§lKaufen §8« " + symbol;
    }

    /**
     * Verkaufsmenue
     */
    public static net.kyori.adventure.text.Component sellTitle(String symbol) {
        // Built the same way as buyTitle; only the markup and label differ.
        return miniOrPlainText("<gradient:#FF6B6B:#CC0000><bold>» Verkaufen «</bold></gradient>")
                .append(net.kyori.adventure.text.Component.text(" " + symbol));
    }

    public static String sellTitleLegacy(String symbol) {
        return "§8» §c§lVerkaufen §8« " + symbol;
    }

    /**
     * Einzahlungsmenue
     */
    public static net.kyori.adventure.text.Component depositTitle() {
        return miniOrPlainText("<gradient:#90EE90:#228B22><bold>» Einzahlen «</bold></gradient>");
    }

    public static String depositTitleLegacy() {
        return "§8» §2§lEinzahlen §8«";
    }

    /**
     * Auszahlungsmenue
     */
    public static net.kyori.adventure.text.Component withdrawTitle() {
        return miniOrPlainText("<gradient:#FFA07A:#DC143C><bold>» Auszahlen «</bold></gradient>");
    }

    public static String withdrawTitleLegacy() {
        return "§8» §c§lAuszahlen §8«";
    }

    /**
     * Alles-einzahlen-Bestaetigungsmenue
     */
    public static net.kyori.adventure.text.Component depositAllTitle() {
        return miniOrPlainText("<gradient:#FFD700:#FFA500><bold>» Alles einzahlen? «</bold></gradient>");
    }

    public static String depositAllTitleLegacy() {
        return "§8» §6§lAlles einzahlen? §8«";
    }

    /**
     * Transaktionsverlauf
     */
    public static net.kyori.adventure.text.Component transactionsTitle() {
        return miniOrPlainText("<gradient:#DA70D6:#8B008B><bold>» Transaktionen «</bold></gradient>");
    }

    public static String transactionsTitleLegacy() {
        return "§8» §5§lTransaktionen §8«";
    }

    /**
     * Price-Alerts-Menue
     */
    public static net.kyori.adventure.text.Component alertsTitle() {
        return miniOrPlainText("<gradient:#FFD700:#FF6347><bold>» Price Alerts «</bold></gradient>");
    }

    public static String alertsTitleLegacy() {
        return "§8» §6§lPrice Alerts §8«";
    }

    /**
     * Hilfe-/Tutorial-Menue
     */
    public static net.kyori.adventure.text.Component tutorialTitle() {
        return miniOrPlainText("<gradient:#87CEEB:#4169E1><bold>» Tutorial «</bold></gradient>");
    }

    public static String tutorialTitleLegacy() {
        return "§8» §9§lTutorial §8«";
    }

    /**
     * Einstellungsmenue
     */
    public static net.kyori.adventure.text.Component settingsTitle() {
        return miniOrPlainText("<gradient:#A0A0A0:#505050><bold>» Einstellungen «</bold></gradient>");
    }

    public static String settingsTitleLegacy() {
        return "§8» §7§lEinstellungen §8«";
    }

    // === HELPER ===

    private static net.kyori.adventure.text.Component miniOrPlainText(String miniMessageStr) {
        if (USE_MINIMESSAGE && miniMessage != null) {
            // deserialize turns the gradient and bold tags into styled text.
            return miniMessage.deserialize(miniMessageStr);
        }
        // Fallback: einfach als Text
        return net.kyori.adventure.text.Component.text(miniMessageStr);
    }
}
