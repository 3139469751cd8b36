// Stand-in for the Bukkit API: only the click types WalletLite uses.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT
}
