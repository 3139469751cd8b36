/*
 * Checks that wallet menus block clicks, shift-clicks and drags, so their items stay in place. An
 * ordinary chest opened by the same player still lets items be taken and dragged.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class MenuProtectionTest extends PluginTest {

    @Test
    void walletMenusKeepTheirItemsOtherInventoriesDoNot() throws Exception {
        start();
        StandInPlayer max = join("GuardMax", 0);
        server.dispatch(max, "/wallet");
        // A true result goes with the item staying put, as the checks below show; in the chest the
        // result is false and items move.
        assertTrue(max.click(26, ClickType.LEFT));
        assertTrue(max.click(0, ClickType.SHIFT_LEFT));
        assertTrue(max.drag(4));
        assertTrue(slot(max, 26).startsWith("✦ Informationen ✦"));
        // Slots 0 and 4 still hold the glass filler after the shift-click and the drag.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, max.getOpenInventory().getTopInventory().getItem(0).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, max.getOpenInventory().getTopInventory().getItem(4).getType());

        // The tutorial menu is guarded in the same way.
        max.click(24, ClickType.LEFT);
        assertEquals("» Tutorial «", title(max));
        assertTrue(max.click(10, ClickType.LEFT));
        assertTrue(max.drag(0));
        assertTrue(slot(max, 10).startsWith("Begriffe"));

        // A plain 9-slot chest with one diamond: the click takes it out of slot 0 and the drag
        // places it in slot 1.
        Inventory chest = server.createInventory(null, 9, "Truhe");
        chest.setItem(0, new ItemStack(Material.DIAMOND));
        max.openInventory(chest);
        assertFalse(max.click(0, ClickType.LEFT));
        assertNull(chest.getItem(0));
        assertFalse(max.drag(1));
        assertEquals(Material.DIAMOND, chest.getItem(1).getType());
    }
}
