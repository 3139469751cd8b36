// Stand-in for the Bukkit API: only the members WalletLite calls.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);
}
