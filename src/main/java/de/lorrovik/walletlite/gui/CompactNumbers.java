package de.lorrovik.walletlite.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Zahlenformatierung im deutschen Stil:
 *  - mit Kürzel: ab 1.000 → "1,23k", ab 1 Mio → "1,23M", ab 1 Mrd → "1,23B"
 *  - sonst je nach Betrag 2, 4 oder 8 Nachkommastellen, nachlaufende Nullen entfernt.
 */
public final class CompactNumbers {

    public static String formatCompact(double value) {
        return formatScaled(value, true);
    }

    public static String formatPrecise(double value) {
        return formatScaled(value, false);
    }

    private static String formatScaled(double value, boolean allowSuffix) {
        double abs = Math.abs(value);
        // Suffix thresholds test the absolute value and divide the signed value, so negatives keep
        // their sign: -2500 gives "-2,50k". Suffixed results are not trimmed, so 1500 gives
        // "1,50k". A value that rounds up to 1000 of one suffix takes the next: 999999 gives
        // "1,00M".
        if (allowSuffix && abs >= 999_995_000d) return formatGerman(value / 1_000_000_000d, 2) + "B";
        if (allowSuffix && abs >= 999_995d) return formatGerman(value / 1_000_000d, 2) + "M";
        if (allowSuffix && abs >= 1_000d) return formatGerman(value / 1_000d, 2) + "k";

        int digits;
        // More decimals for smaller amounts: 123.456 gives "123,46", and 0.00012345 gives
        // "0,00012345".
        if (abs >= 100) {
            digits = 2;
        } else if (abs >= 1) {
            digits = 4;
        } else {
            digits = 8;
        }
        return trimZeros(formatGerman(value, digits));
    }

    private static String formatGerman(double value, int digits) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.GERMANY);
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        String pattern = "#,##0";
        if (digits > 0) {
            pattern = pattern + "." + "0".repeat(digits);
        }
        DecimalFormat df = new DecimalFormat(pattern, symbols);
        // Without a suffix, large values still get dot grouping: formatPrecise(1234.5) gives
        // "1.234,5".
        df.setGroupingUsed(true);
        return df.format(value);
    }

    private static String trimZeros(String s) {
        // Only strip zeros after a decimal comma. Otherwise "100" would shrink to "1".
        if (s.indexOf(',') < 0) return s;
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(",")) s = s.substring(0, s.length() - 1);
        return s;
    }

    public static String formatAbbreviated(double value) {
        double abs = Math.abs(value);
        if (abs >= 999_995_000d) return formatGerman(value / 1_000_000_000d, 2) + "B";
        if (abs >= 999_995d) return formatGerman(value / 1_000_000d, 2) + "M";
        if (abs >= 1_000d) return formatGerman(value / 1_000d, 2) + "k";
        // Below 1000 only two decimals survive, so 0.000123 becomes "0".
        return trimZeros(formatGerman(value, 2));
    }
}
