// Stand-in for the Bukkit API: only the members WalletLite calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    private final ItemStack current;

    public InventoryClickEvent(HumanEntity who, InventoryView view, int rawSlot, ClickType click, ItemStack current) {
        super(who, view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.current = current;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    /**
     * Returns the item captured when built; Bukkit reads the view's slot live.
     */
    public ItemStack getCurrentItem() {
        return current;
    }
}
