/*
 * Detects the server type once at class load by probing for marker classes, and separately checks
 * whether Adventure MiniMessage is present. The scheduling wrappers check the stored type on every
 * call. On Folia they use the global region scheduler or the async scheduler; everywhere else they
 * use the Bukkit scheduler. Tick counts are converted to milliseconds at 50 ms per tick for
 * Folia's time-based async scheduler.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import org.bukkit.Bukkit;

/**
 * Einmalige Server-Typ-Erkennung und die plattformübergreifenden Scheduling-Wrapper
 * für Folia (GlobalRegionScheduler / AsyncScheduler) und Paper/Spigot (BukkitScheduler).
 */
public final class ServerPlatform {

    public enum ServerType { FOLIA, PAPER, PURPUR, SPIGOT }

    /**
     * Assigned only in the static initializer; every method reads this stored result instead of
     * probing again.
     */
    private static final ServerType SERVER_TYPE;
    /** Wahr, wenn die MiniMessage-Klasse von Adventure vorhanden ist. */
    private static final boolean ADVENTURE_AVAILABLE;

    static {
        ServerType detected;
        // The first class found decides the type, so Folia is tested before the Paper marker.
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            detected = ServerType.FOLIA;
        } catch (ClassNotFoundException ignored) {
            try {
                Class.forName("io.papermc.paper.plugin.PluginBootstrapContext");
                try {
                    // Purpur is only tested once the Paper marker class has been found.
                    Class.forName("org.purpurmc.purpur.PurpurConfig");
                    detected = ServerType.PURPUR;
                } catch (ClassNotFoundException ignored2) {
                    detected = ServerType.PAPER;
                }
            } catch (ClassNotFoundException ignored2) {
                // Without either marker class, any other server falls back to SPIGOT.
                detected = ServerType.SPIGOT;
            }
        }
        SERVER_TYPE = detected;

        boolean adv = false;
        // Adventure is checked independently of the server type, so any of the four types can
        // report it as present or absent.
        try { Class.forName("net.kyori.adventure.text.minimessage.MiniMessage"); adv = true; } catch (ClassNotFoundException ignored) {}
        ADVENTURE_AVAILABLE = adv;
    }

    // ── Server-Erkennung (static, einmalig) ──────────────────────────────────────────

    private static boolean isFolia() { return SERVER_TYPE == ServerType.FOLIA; }

    /** {@code true} wenn Adventure-MiniMessage auf diesem Server verfügbar ist. */
    public static boolean hasAdventure() { return ADVENTURE_AVAILABLE; }

    // ── Scheduling-Wrapper ───────────────────────────────────────────────────────────

    /** Task auf dem Global-/Main-Thread ausführen. */
    public static void runGlobal(CoinWallet plugin, Runnable task) {
        if (isFolia()) {
            // Folia's scheduler passes a task handle to its callback; the lambda ignores it and
            // just runs the task.
            Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Einmaliger Async-Task — off-main-thread. */
    public static void runAsync(CoinWallet plugin, Runnable task) {
        if (isFolia()) {
            Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    /** Wiederholender Async-Task mit Delay und Period in Bukkit-Ticks. */
    public static void runAsyncRepeating(CoinWallet plugin, Runnable task, long delayTicks, long periodTicks) {
        if (isFolia()) {
            // Folia's async scheduler counts wall-clock time, so 20 ticks become 1000 ms; on the
            // Bukkit branch the same numbers stay server ticks.
            Bukkit.getAsyncScheduler().runAtFixedRate(
                    plugin, t -> task.run(),
                    delayTicks * 50L, periodTicks * 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
        } else {
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
        }
    }

    /** Einmaliger Delayed-Async-Task. */
    public static void runAsyncDelayed(CoinWallet plugin, Runnable task, long delayTicks) {
        if (isFolia()) {
            Bukkit.getAsyncScheduler().runDelayed(plugin, t -> task.run(), delayTicks * 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
        } else {
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks);
        }
    }

    // ── Logging/Info ─────────────────────────────────────────────────────────────────

    /** Erkannter Server-Typ als lesbarer Name. */
    public static String getServerName() {
        // The switch covers every enum constant, so no default branch is needed.
        return switch (SERVER_TYPE) {
            case FOLIA  -> "Folia";
            case PAPER  -> "Paper";
            case PURPUR -> "Purpur";
            case SPIGOT -> "Spigot";
        };
    }
}
