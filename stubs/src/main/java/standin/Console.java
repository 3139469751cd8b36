// Stand-in server start: loads one plug-in jar, serves the price API stand-in and reads acting lines from stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts a server from the command line: it loads the plug-in jar, points its config at the local
 * price API, enables it, then runs one tick every 50 ms and at most one stdin line per tick until
 * stop or end of input. A reader thread fills a queue so the ticking thread never blocks on input.
 * Each line acts as the chosen player, the console or a test hook, and a RuntimeException from a
 * line is printed while the loop goes on.
 */
public final class Console {
    /**
     * A distinct String object, compared with ==, so a typed line with the same text is not taken
     * for end of input.
     */
    private static final String EOF = new String("end of input");
    private static final String HELP = "lines: player <name> | /<command> [args] | console <command> [args] | tab /<command> [args]"
            + " | show | click <slot> [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT] | drag <slot> | close | say <text> | quit | join"
            + " | eco [amount] | op | papi <params> | price <id or symbol> <value> | tick <n> | stop";

    private final StandInServer server;
    private final PriceApi api;
    private StandInPlayer player;

    private Console(StandInServer server, PriceApi api) {
        this.server = server;
        this.api = api;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.out.println("usage: java -jar standin-server-1.0-all.jar <plugin.jar> [root folder, default ./run]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "run"));
        server.setOutput(line -> System.out.println(ChatColor.stripColor(line)));
        server.addVault();
        server.addPlaceholderApi();
        PriceApi api = PriceApi.start();
        JavaPlugin plugin = server.loadPlugin(new File(args[0]));
        File config = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        yaml.set("market.crypto_api_url", api.url());
        yaml.set("market.stock_api_url", api.url());
        yaml.save(config);
        System.out.println("price API at " + api.url());
        server.enable(plugin);
        System.out.println(HELP);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // end of input as well
            }
            lines.add(EOF);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        Console console = new Console(server, api);
        long next = System.nanoTime();
        while (true) {
            TimeUnit.NANOSECONDS.sleep(Math.max(0, next - System.nanoTime()));
            // Steps 50 ms per tick, 20 ticks a second; after a stall, at most one second of ticks
            // is run back to back to catch up.
            next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
            server.tick(1);
            String line = lines.poll();
            if (line == EOF || line != null && !console.run(line.stripLeading())) {
                break;
            }
        }
        server.stop();
        api.stop();
        System.exit(0);
    }

    private static void print(String text) {
        System.out.println(ChatColor.stripColor(text));
    }

    /** Runs one line; false when the server is to stop. */
    private boolean run(String line) {
        String[] words = line.split("\\s+", 2);
        String raw = words.length > 1 ? words[1] : "";
        String rest = raw.trim();
        try {
            switch (words[0]) {
                case "", "#" -> {
                }
                case "stop" -> {
                    return false;
                }
                case "player" -> {
                    player = server.join(rest);
                    print("acting player: " + player.getName());
                }
                case "console" -> server.dispatch(server.console(), rest);
                case "tab" -> print("completions: " + String.join(", ", server.tabComplete(acting(), raw)));
                case "show" -> show();
                case "click" -> {
                    String[] a = rest.split("\\s+");
                    acting().click(Integer.parseInt(a[0]), a.length > 1 ? ClickType.valueOf(a[1].toUpperCase()) : ClickType.LEFT);
                }
                case "drag" -> print(acting().drag(Integer.parseInt(rest)) ? "drag cancelled" : "drag not cancelled");
                case "close" -> acting().closeInventory();
                case "say" -> {
                    if (!acting().chat(rest)) {
                        print("<" + player.getName() + "> " + rest);
                    }
                }
                case "quit" -> acting().quit();
                case "join" -> server.join(acting().getName());
                case "eco" -> {
                    if (!rest.isEmpty()) {
                        server.economy().setBalance(acting(), Double.parseDouble(rest));
                    }
                    print("balance of " + acting().getName() + ": " + server.economy().getBalance(acting()));
                }
                case "op" -> {
                    acting().setOp(true);
                    print(player.getName() + " is an operator");
                }
                case "papi" -> print(server.placeholder(acting(), "walletlite_" + rest));
                case "price" -> {
                    String[] a = rest.split("\\s+");
                    api.setPrice(a[0], Double.parseDouble(a[1]));
                    print("price of " + a[0] + ": " + a[1]);
                }
                case "tick" -> server.tick(Integer.parseInt(rest));
                default -> {
                    if (line.startsWith("/")) {
                        server.dispatch(acting(), line);
                    } else {
                        print(HELP);
                    }
                }
            }
        } catch (RuntimeException e) {
            print("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        return true;
    }

    private StandInPlayer acting() {
        if (player == null) {
            throw new IllegalStateException("no acting player; start with: player <name>");
        }
        return player;
    }

    private void show() {
        Inventory top = acting().getOpenInventory().getTopInventory();
        print(acting().getOpenInventory().getTitle());
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            String name = meta != null && meta.hasDisplayName() ? meta.getDisplayName() : item == null ? "" : item.getType().name();
            if (ChatColor.stripColor(name).isBlank()) {
                continue;
            }
            print(String.format("%2d %s", slot, name));
            List<String> lore = meta == null ? null : meta.getLore();
            if (lore != null) {
                lore.forEach(l -> print("     " + l));
            }
        }
    }
}
