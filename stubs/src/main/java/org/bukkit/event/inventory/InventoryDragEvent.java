// Stand-in for the Bukkit API: only the members WalletLite calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(HumanEntity who, InventoryView view) {
        super(who, view);
    }
}
