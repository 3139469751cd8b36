// Stand-in for the Bukkit API: the owner type that createInventory takes.
package org.bukkit.inventory;

public interface InventoryHolder {
}
