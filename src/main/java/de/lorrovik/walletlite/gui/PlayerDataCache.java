package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Thread-safe in-memory cache for player wallet data.
 *
 * Auto-save strategy:
 * - Players are loaded on first access and marked dirty when modified.
 * - Dirty players are saved every 5 minutes (configurable via performance.bulk_save_interval).
 * - Set bulk_save_interval=0 for instant saves.
 */
public final class PlayerDataCache {

    private final CoinWallet plugin;
    public final Map<UUID, WalletAccount> players;
    public final Set<UUID> dirtyPlayers;
    private final Gson gson;
    public final File dataFolder;

    public PlayerDataCache(CoinWallet plugin) {
        this.plugin = plugin;
        // Concurrent collections are needed because the save timer runs asynchronously while
        // commands read and write on the main thread.
        this.players = new ConcurrentHashMap<>();
        this.dirtyPlayers = ConcurrentHashMap.newKeySet();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.dataFolder = new File(plugin.getDataFolder(), "playerdata");

        if (!dataFolder.exists()) dataFolder.mkdirs();

        // Start bulk-save timer if interval > 0
        int intervalSec = plugin.getConfig().getInt("performance.bulk_save_interval", 300);
        if (intervalSec > 0) {
            // The server runs 20 ticks per second, so the default 300 s becomes 6000 ticks.
            long ticks = intervalSec * 20L;
            ServerPlatform.runAsyncRepeating(plugin,
                () -> saveDirty(), ticks, ticks);
            plugin.getLogger().info("[WalletLite] Bulk-Save Timer gestartet: alle " + intervalSec + "s.");
        } else {
            plugin.getLogger().info("[WalletLite] Bulk-Save deaktiviert (interval=0), Daten werden sofort gespeichert.");
        }

        // Periodically unload offline players to free memory
        // Disabled when the configured value is <= 0 (default: 30)
        int unloadAfterMinutes = plugin.getConfig().getInt("performance.unload_offline_after_minutes", 30);
        // This value only switches the task on or off; the check period is fixed at 6000 ticks,
        // which is 5 minutes at 20 ticks per second.
        if (unloadAfterMinutes > 0) {
            // The unload itself runs on the main thread, where all account changes are made, so no
            // change can land in an account after it has been saved and dropped.
            ServerPlatform.runAsyncRepeating(plugin, () -> ServerPlatform.runGlobal(plugin, () -> {
                int unloaded = 0;
                // Removing while iterating a ConcurrentHashMap key set is allowed and does not
                // throw ConcurrentModificationException.
                for (UUID uuid : players.keySet()) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p == null || !p.isOnline()) {
                        // The save must come before the remove, because savePlayerData reads the
                        // account from the map and skips players that are no longer loaded.
                        saveIfDirty(uuid);
                        players.remove(uuid);
                        unloaded++;
                    }
                }
                if (unloaded > 0) {
                    plugin.getLogger().fine("[WalletLite] " + unloaded + " Offline-Spielerdaten entladen.");
                }
            }), 6000L, 6000L); // Check every 5 minutes
            plugin.getLogger().info("[WalletLite] Offline-Unload Timer gestartet: nach " + unloadAfterMinutes + " Min.");
        }
    }

    public WalletAccount getPlayerData(Player p) {
        return getPlayerData(p.getUniqueId());
    }

    public WalletAccount getPlayerData(UUID uuid) {
        // computeIfAbsent loads each UUID from disk at most once while it stays cached; later
        // calls return the same object.
        return players.computeIfAbsent(uuid, this::loadPlayerData);
    }

    /**
     * Marks the player's data as dirty (in-memory changes not yet saved to disk).
     * When bulk_save_interval=0, the data is saved immediately.
     */
    public void markDirty(UUID uuid) {
        // The UUID is added first so that saveIfDirty in instant mode finds it and writes it.
        dirtyPlayers.add(uuid);
        // In instant-save mode (interval=0) save immediately
        if (plugin.getConfig().getInt("performance.bulk_save_interval", 300) <= 0) {
            saveIfDirty(uuid);
        }
    }

    /**
     * Immediately saves all loaded player data to disk and clears the dirty set.
     */
    public void saveAll() {
        int count = 0;
        // Every loaded player is written, not just dirty ones, so the dirty set can be cleared
        // afterwards.
        for (UUID uuid : players.keySet()) {
            if (savePlayerData(uuid)) count++;
        }
        dirtyPlayers.clear();
        if (count > 0) {
            plugin.getLogger().info("[WalletLite] Bulk-Save: " + count + " Spielerdaten gespeichert.");
        }
    }

    /**
     * Saves only players that have been marked dirty since the last save.
     * Used by the periodic bulk-save timer.
     */
    public void saveDirty() {
        if (dirtyPlayers.isEmpty()) return;
        int count = 0;
        for (UUID uuid : dirtyPlayers) {
            // Each mark is taken just before its own save, so a mark set meanwhile is kept.
            if (saveIfDirty(uuid)) count++;
        }
        if (count > 0) {
            plugin.getLogger().fine("[WalletLite] Bulk-Save: " + count + " geänderte Spielerdaten gespeichert.");
        }
    }

    private WalletAccount loadPlayerData(UUID uuid) {
        // A missing file, an empty parse result and corrupt JSON yield a fresh account, which is
        // not marked dirty and reaches disk only after a change or a full save. An I/O error
        // throws, so nothing is cached that could overwrite the file, and the next access retries.
        File file = new File(dataFolder, uuid.toString() + ".json");
        if (!file.exists()) {
            WalletAccount newAccount = new WalletAccount(uuid);
            newAccount.ensureCollections();
            return newAccount;
        }
        try (FileReader reader = new FileReader(file)) {
            WalletAccount wa = gson.fromJson(reader, WalletAccount.class);
            if (wa == null) {
                plugin.getLogger().warning("[WalletLite] Leere Spielerdatei: " + file.getAbsolutePath() + " — erstelle neue Daten.");
                wa = new WalletAccount(uuid);
            }
            wa.ensureCollections();
            return wa;
        } catch (JsonParseException e) {
            // Backup corrupt file so data is not permanently lost
            plugin.getLogger().log(Level.SEVERE, "[WalletLite] Korrupte Spielerdatei: " + file.getAbsolutePath(), e);
            try {
                // The millisecond suffix keeps repeated backups of the same player from
                // overwriting each other.
                File backup = new File(file.getParentFile(), file.getName() + ".corrupt." + System.currentTimeMillis());
                if (file.renameTo(backup)) {
                    plugin.getLogger().warning("[WalletLite] Korrupte Datei gesichert als: " + backup.getName());
                }
            } catch (Exception backupEx) {
                plugin.getLogger().log(Level.WARNING, "[WalletLite] Backup der korrupten Datei fehlgeschlagen",
                        backupEx);
            }
            WalletAccount wa = new WalletAccount(uuid);
            wa.ensureCollections();
            return wa;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "[WalletLite] IO-Fehler beim Laden: " + file.getAbsolutePath(), e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Saves player data to disk using a tmp-then-rename pattern to prevent
     * partial writes from corrupting the file on disk.
     *
     * @return true if the save was successful, false otherwise
     */
    public synchronized boolean savePlayerData(UUID uuid) {
        // Synchronized because the bulk-save and unload timers fire on the same tick and would
        // otherwise write and rename the same tmp file at once, losing the player's file.
        WalletAccount wa = players.get(uuid);
        // Only cached players can be saved; an unloaded UUID returns false without touching disk.
        if (wa == null) return false;

        File target = new File(dataFolder, uuid.toString() + ".json");
        // The tmp file sits in the same folder as the target so the rename stays within one file
        // system.
        File tmp = new File(dataFolder, uuid.toString() + ".json.tmp");

        // Write to tmp file first
        try (FileWriter writer = new FileWriter(tmp)) {
            gson.toJson(wa, writer);
        } catch (IOException | JsonIOException e) {
            plugin.getLogger().log(Level.SEVERE, "[WalletLite] Fehler beim Schreiben: " + tmp.getAbsolutePath(), e);
            // Clean up partial tmp file
            tmp.delete();
            return false;
        }

        // Atomic-ish rename: delete old file, then rename tmp to target
        if (target.exists() && !target.delete()) {
            plugin.getLogger().warning("[WalletLite] Konnte alte Datei nicht löschen: " + target.getAbsolutePath());
        }
        if (!tmp.renameTo(target)) {
            plugin.getLogger().warning("[WalletLite] Konnte tmp-Datei nicht umbenennen: " + tmp.getAbsolutePath());
            return false;
        }
        return true;
    }

    private synchronized boolean saveIfDirty(UUID uuid) {
        // Set.remove returns true only if the UUID was present, so each mark leads to at most one
        // save here. Synchronized like savePlayerData, so the unload never finds the mark taken
        // by a bulk save that has not yet written the file.
        return dirtyPlayers.remove(uuid) && savePlayerData(uuid);
    }
}
