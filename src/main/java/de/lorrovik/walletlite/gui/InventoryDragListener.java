/*
 * Cancels item dragging in any open inventory whose plain title contains one of a fixed set of
 * wallet menu words, which keeps items from being moved into or out of those menus by dragging.
 */
package de.lorrovik.walletlite.gui;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class InventoryDragListener implements Listener {

	@EventHandler(priority = EventPriority.HIGHEST)
	public final void onInventoryDrag(InventoryDragEvent e) {
		// Colour codes are stripped first, so the substring checks below match the visible text.
		String title = ChatColor.stripColor(e.getView().getTitle());

		// Matching is by case-sensitive substring, so any inventory whose title contains one of
		// these words is protected, whichever code opened it.
		if (title.contains("Wallet") || title.contains("Krypto") ||
		    title.contains("Aktien") || title.contains("ETF") ||
		    title.contains("Kaufen") || title.contains("Verkaufen") ||
		    title.contains("Einzahlen") || title.contains("Auszahlen") ||
		    title.contains("Alles einzahlen") || title.contains("Markt") ||
		    title.contains("Transaktionen") || title.contains("Tutorial") ||
		    title.contains("Alerts") || title.contains("Einstellungen")) {
			e.setCancelled(true);
		}
	}
}
