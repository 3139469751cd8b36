// Stand-in for the Bukkit API: only the flags WalletLite uses.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES, HIDE_DESTROYS, HIDE_ENCHANTS, HIDE_PLACED_ON, HIDE_UNBREAKABLE
}
