package de.lorrovik.walletlite.gui;

/**
 * Parst eingegebene Beträge robust in Locale-übergreifender Form.
 */
public final class AmountParser {

    /**
     * Currency signs and all spaces are stripped first, so "€ 1 000,50" reaches the checks below
     * as "1000,50".
     */
    public static double parseAmount(String str) throws NumberFormatException {
        if (str == null) throw new NumberFormatException("null");
        str = str.trim().replace("€", "").replace("$", "").replace(" ", "");
        // With a comma present, every dot is a thousands separator and the last comma is the
        // decimal mark: "1.234,56" becomes 1234.56.
        if (str.contains(",")) {
            String temp = str.replace(".", "");                 // 1.000,50 → 1000,50
            int lastComma = temp.lastIndexOf(',');
            return Double.parseDouble(temp.substring(0, lastComma).replace(",", "") + "." + temp.substring(lastComma + 1));
        }
        int dots = 0;
        for (char c : str.toCharArray()) if (c == '.') dots++;
        // With several dots, exactly two digits after the last one make it decimal ("1.000.50" →
        // 1000.50); otherwise all dots are removed ("1.000.000" → 1000000).
        if (dots > 1) {                                          // 1.000.000 oder 1.000.50
            int lastDot = str.lastIndexOf('.');
            int digits  = str.length() - lastDot - 1;
            return digits == 2
                    ? Double.parseDouble(str.substring(0, lastDot).replace(".", "") + "." + str.substring(lastDot + 1))
                    : Double.parseDouble(str.replace(".", ""));
        }
        // A single dot followed by exactly three digits is read as thousands ("1.500" → 1500),
        // unless nothing but zeros stands before it ("0.001" stays 0.001), while "1.5" falls
        // through to a plain parse as 1.5.
        if (dots == 1) {                                         // 1.000 = Tausender
            int pos = str.indexOf('.');
            if (str.length() - pos - 1 == 3 && !str.substring(0, pos).matches("0*")) return Double.parseDouble(str.replace(".", ""));
        }
        return Double.parseDouble(str);
    }
}
