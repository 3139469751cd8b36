// Stand-in server: a player (online or not) that tests and the console act through.
package standin;

import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class StandInPlayer extends StandInSender implements Player {
    private final String name;
    private final UUID id;
    private final InventoryView crafting = new InventoryView(new StandInInventory(5, "Crafting"), "Crafting");
    private volatile InventoryView view = crafting;
    private volatile boolean op;
    volatile boolean online;
    volatile boolean playedBefore;
    /** Joined at some time, so kept in the user cache. */
    volatile boolean known;

    StandInPlayer(StandInServer server, String name, UUID id) {
        super(server, name);
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.permits(node, op);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        String title = inventory instanceof StandInInventory s ? s.title : "Chest";
        view = new InventoryView(inventory, title);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView open = view;
        if (open != crafting) {
            server.callEvent(new InventoryCloseEvent(this, open));
            if (view == open) {
                view = crafting;
            }
        }
    }

    /** Chats on the calling thread; returns whether the chat event was cancelled. */
    public boolean chat(String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, text);
        server.callEvent(event);
        return event.isCancelled();
    }

    /** Clicks a raw slot of the open view; an uncancelled click takes the item out. Returns whether it was cancelled. */
    public boolean click(int rawSlot, ClickType type) {
        Inventory top = view.getTopInventory();
        boolean inTop = rawSlot >= 0 && rawSlot < top.getSize();
        ItemStack item = inTop ? top.getItem(rawSlot) : null;
        InventoryClickEvent event = new InventoryClickEvent(this, view, rawSlot, type, item);
        server.callEvent(event);
        if (!event.isCancelled() && item != null && top.getItem(rawSlot) == item) {
            top.setItem(rawSlot, null);
        }
        return event.isCancelled();
    }

    /** Drags a diamond over a raw slot of the open view; uncancelled, it lands there. Returns whether it was cancelled. */
    public boolean drag(int rawSlot) {
        Inventory top = view.getTopInventory();
        InventoryDragEvent event = new InventoryDragEvent(this, view);
        server.callEvent(event);
        if (!event.isCancelled() && rawSlot >= 0 && rawSlot < top.getSize()) {
            top.setItem(rawSlot, new ItemStack(Material.DIAMOND));
        }
        return event.isCancelled();
    }

    /** Leaves the server: the open inventory is closed, PlayerQuitEvent fires, then the player is offline (and has played). */
    public void quit() {
        if (online) {
            closeInventory();
            server.callEvent(new PlayerQuitEvent(this));
            online = false;
            playedBefore = true;
        }
    }
}
