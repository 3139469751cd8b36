/*
 * Pins the number rules of AmountParser and CompactNumbers. Parsing accepts dot or comma decimals,
 * thousands groups, spaces and currency signs. It throws NumberFormatException on text, empty or
 * null input. The formatters print German-style decimals, with k, M and B suffixes for large
 * values.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NumberRulesTest {

    @Test
    void parsesGermanAndEnglishAmountsAndRejectsText() {
        assertEquals(1000, AmountParser.parseAmount("1000"), 1e-9);
        assertEquals(1.5, AmountParser.parseAmount("1.5"), 1e-9);
        assertEquals(1.5, AmountParser.parseAmount("1,5"), 1e-9);
        assertEquals(12.3456, AmountParser.parseAmount("12.3456"), 1e-9);
        // Three digits after a single dot: 1.500 reads as 1500, while 0.001 stays a decimal.
        assertEquals(1500, AmountParser.parseAmount("1.500"), 1e-9);
        assertEquals(0.001, AmountParser.parseAmount("0.001"), 1e-12);
        assertEquals(1_000_000, AmountParser.parseAmount("1.000.000"), 1e-9);
        // With several dots, 1.000.000 is all grouping, but 1.000.50 ends in decimals.
        assertEquals(1000.5, AmountParser.parseAmount("1.000.50"), 1e-9);
        assertEquals(1234.56, AmountParser.parseAmount("1.234,56"), 1e-9);
        // Spaces and the euro and dollar signs are dropped before the digits are read.
        assertEquals(1000.5, AmountParser.parseAmount(" € 1 000,50 "), 1e-9);
        assertEquals(25, AmountParser.parseAmount("$25"), 1e-9);
        // Trailing letters and a comma group with text are rejected rather than cut off.
        for (String bad : new String[] {"", "abc", "12abc", "1,2,x", null}) {
            assertThrows(NumberFormatException.class, () -> AmountParser.parseAmount(bad), bad);
        }
    }

    @Test
    void formatsCompactNumbersGermanStyle() {
        // From a thousand up, the value is divided down and shown with two decimals and a suffix:
        // 1500 is 1,50k.
        assertEquals("1,50k", CompactNumbers.formatCompact(1500));
        assertEquals("2,50M", CompactNumbers.formatCompact(2_500_000));
        assertEquals("3,00B", CompactNumbers.formatCompact(3e9));
        assertEquals("-2,50k", CompactNumbers.formatCompact(-2500));
        // Below a thousand, 100 shows no decimals, 123.456 two, 12.34567 four and 0.00012345
        // eight, and -0.5 prints without a trailing zero.
        assertEquals("100", CompactNumbers.formatCompact(100));
        assertEquals("123,46", CompactNumbers.formatCompact(123.456));
        assertEquals("12,3457", CompactNumbers.formatCompact(12.34567));
        assertEquals("0,00012345", CompactNumbers.formatCompact(0.00012345));
        assertEquals("-0,5", CompactNumbers.formatCompact(-0.5));
        assertEquals("1.234,5", CompactNumbers.formatPrecise(1234.5));
        // formatAbbreviated shows 0.000123 as 0, where formatCompact keeps the small digits.
        assertEquals("1,88k", CompactNumbers.formatAbbreviated(1884.5));
        assertEquals("12,5", CompactNumbers.formatAbbreviated(12.5));
        assertEquals("0", CompactNumbers.formatAbbreviated(0.000123));
    }
}
