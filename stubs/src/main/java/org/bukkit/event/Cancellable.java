// Stand-in for the Bukkit API: only the members WalletLite calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
