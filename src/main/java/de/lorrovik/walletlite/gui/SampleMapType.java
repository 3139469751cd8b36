/*
 * Captures the generic type Map<String, List<PriceHistory.Sample>> for Gson. PriceHistory.load
 * passes it to fromJson to rebuild its samples map.
 */
package de.lorrovik.walletlite.gui;

import com.google.gson.reflect.TypeToken;

/**
 * Typ-Token fuer Map<String, List<PriceHistory.Sample>>.
 */
public final class SampleMapType extends TypeToken<java.util.Map<String, java.util.List<PriceHistory.Sample>>> {
    private PriceHistory owner;

    public SampleMapType(PriceHistory owner) {
        super();
        this.owner = owner;
    }
}
