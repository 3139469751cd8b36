// Stand-in for the Bukkit API: only the enchantment WalletLite uses.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment();

    private Enchantment() {
    }
}
