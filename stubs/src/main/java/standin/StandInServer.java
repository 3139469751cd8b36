// Stand-in server: loads and drives plug-ins in place of a Minecraft server (plugins, events, commands, players).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInServer implements Server, PluginManager, ServicesManager {
    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private record Hook(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private final File root;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInConsole console = new StandInConsole(this);
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Hook> hooks = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private volatile Consumer<String> output = line -> {
    };
    private StandInEconomy economy;

    /** A server whose plug-ins keep their data in root/plugins/NAME/; it becomes Bukkit's server. */
    public StandInServer(File root) {
        this.root = root;
        new File(root, "plugins").mkdirs();
        Bukkit.setServer(this);
        loadUserCache();
    }

    /** Every log line, player and console message is also handed to this consumer (the console prints them). */
    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    void echo(String line) {
        output.accept(line);
    }

    // ---- plug-ins

    /** Adds an enabled plug-in named "Vault" with an in-memory economy registered as the Economy service. */
    public void addVault() {
        JavaPlugin vault = addNamedPlugin("Vault");
        economy = new StandInEconomy();
        register(Economy.class, economy, vault, ServicePriority.Normal);
    }

    /** Adds an enabled plug-in named "PlaceholderAPI"; expansions register with this server. */
    public void addPlaceholderApi() {
        addNamedPlugin("PlaceholderAPI");
    }

    private JavaPlugin addNamedPlugin(String name) {
        JavaPlugin plugin = new JavaPlugin() {
        };
        plugin.init(this, new PluginDescriptionFile(name, "1.0", plugin.getClass().getName()),
                new File(root, "plugins/" + name), getClass().getClassLoader(), logger(), Map.of());
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    /** Loads a plug-in from its jar (its own class loader), or from the classpath when jar is null. */
    public JavaPlugin loadPlugin(File jar) {
        try {
            ClassLoader parent = getClass().getClassLoader();
            ClassLoader loader = jar == null ? parent : new URLClassLoader(new URL[] {jar.toURI().toURL()}, parent);
            URL yml = jar == null ? loader.getResource("plugin.yml") : ((URLClassLoader) loader).findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("No plugin.yml in " + (jar == null ? "the classpath" : jar));
            }
            Map<String, Object> desc;
            URLConnection connection = yml.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                desc = map(new Yaml(new SafeConstructor(new LoaderOptions())).load(in));
            }
            String name = String.valueOf(desc.get("name"));
            String main = String.valueOf(desc.get("main"));
            JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> own = new LinkedHashMap<>();
            map(desc.get("commands")).forEach((label, value) -> {
                PluginCommand command = new PluginCommand(label, plugin);
                own.put(label.toLowerCase(), command);
                commands.putIfAbsent(label.toLowerCase(), command);
            });
            // Only each node's "default:" is read; children and descriptions are skipped.
            map(desc.get("permissions")).forEach((node, value) -> {
                Object def = map(value).get("default");
                if (def != null) {
                    permissionDefaults.put(node.toLowerCase(), String.valueOf(def).toLowerCase());
                }
            });
            plugin.init(this, new PluginDescriptionFile(name, String.valueOf(desc.get("version")), main),
                    new File(root, "plugins/" + name), loader, logger(), own);
            plugins.add(plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load plug-in " + (jar == null ? "from the classpath" : jar), e);
        }
    }

    /** Enables a loaded plug-in; an exception from onEnable is logged and disables it. */
    public void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Unlike Bukkit, registered services stay in place, and commands stay mapped (dispatch
        // skips them while disabled).
        if (plugin instanceof JavaPlugin java && java.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                java.setEnabled(false);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
            }
            hooks.removeIf(h -> h.plugin == plugin);
            scheduler.cancelTasks(plugin);
        }
    }

    /** Disables every enabled plug-in, last loaded first, and shuts the async pool down. */
    public void stop() {
        List<JavaPlugin> all = new ArrayList<>(plugins);
        Collections.reverse(all);
        all.forEach(this::disablePlugin);
        scheduler.shutdown();
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    private Logger logger() {
        // Log records get no "[PluginName] " prefix, unlike Bukkit's plugin loggers.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String line = r.getLevel() + " " + FORMAT.formatMessage(r)
                        + (r.getThrown() == null ? "" : ": " + r.getThrown());
                logLines.add(line);
                echo(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Every log record of every plug-in logger, as "LEVEL message". */
    public List<String> logLines() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    // ---- events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here; this stub throws IllegalStateException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler handler = m.getAnnotation(EventHandler.class);
            if (handler != null && !m.isBridge() && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                hooks.add(new Hook(plugin, listener, m, handler.priority()));
            }
        }
        hooks.sort(Comparator.comparing(Hook::priority));
    }

    @Override
    public void callEvent(Event event) {
        // EventHandler.ignoreCancelled is not read, so unlike Bukkit, handlers also run for
        // cancelled events.
        for (Hook h : hooks) {
            if (h.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException e) {
                    h.plugin.getLogger().log(Level.SEVERE, "Could not pass event "
                            + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    // ---- services, scheduler, placeholders

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Only one provider per service is kept, and a later one of equal priority replaces the
        // earlier, whereas Bukkit keeps every provider and lets the earliest win a tie.
        services.merge(service, new RegisteredServiceProvider<>(service, provider, priority, plugin),
                (old, now) -> now.getPriority().compareTo(old.getPriority()) >= 0 ? now : old);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    /** The economy that addVault registered (null without Vault). */
    public StandInEconomy economy() {
        return economy;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    /** Runs n ticks on the calling thread, which acts as the server's main thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    /** Called by PlaceholderExpansion.register(): kept by identifier while PlaceholderAPI is there. */
    public boolean registerExpansion(PlaceholderExpansion expansion) {
        Plugin papi = getPlugin("PlaceholderAPI");
        if (papi == null || !papi.isEnabled()) {
            return false;
        }
        expansions.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    /** Resolves %params% like PlaceholderAPI: "walletlite_balance" asks expansion walletlite for "balance". */
    public String placeholder(OfflinePlayer player, String params) {
        int cut = params.indexOf('_');
        PlaceholderExpansion expansion = cut < 0 ? null : expansions.get(params.substring(0, cut).toLowerCase());
        String value = expansion == null ? null : expansion.onRequest(player, params.substring(cut + 1));
        return value != null ? value : "%" + params + "%";
    }

    // ---- players and commands

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The named player joins (PlayerJoinEvent) unless online already; the same name keeps the same UUID.
     * As on a server, hasPlayedBefore stays false through a new player's first session.
     */
    public StandInPlayer join(String name) {
        StandInPlayer player = players.computeIfAbsent(offlineId(name), id -> new StandInPlayer(this, name, id));
        if (!player.online) {
            player.online = true;
            callEvent(new PlayerJoinEvent(player));
            if (!player.known) {
                player.known = true;
                saveUserCache();
            }
        }
        return player;
    }

    /** Players who joined before, from root/usercache.json, so names and hasPlayedBefore outlast a restart. */
    private void loadUserCache() {
        File file = new File(root, "usercache.json");
        try {
            if (file.isFile()) {
                for (JsonElement e : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    StandInPlayer player = new StandInPlayer(this, o.get("name").getAsString(),
                            UUID.fromString(o.get("uuid").getAsString()));
                    player.known = player.playedBefore = true;
                    players.put(player.getUniqueId(), player);
                }
            }
        } catch (IOException | RuntimeException e) {
            echo("WARNING broken " + file + ", players start anew: " + e);
        }
    }

    private synchronized void saveUserCache() {
        JsonArray all = new JsonArray();
        players.values().stream().filter(p -> p.known).forEach(p -> {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getUniqueId().toString());
            all.add(o);
        });
        try {
            Files.writeString(new File(root, "usercache.json").toPath(), all.toString());
        } catch (IOException e) {
            echo("WARNING cannot save usercache.json: " + e);
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.online ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null ? player : new StandInPlayer(this, null, id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name))
                .min(Comparator.comparing(p -> !p.online))
                .orElseGet(() -> new StandInPlayer(this, name, offlineId(name)));
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandInInventory(size, title == null ? "Chest" : title);
    }

    /** The console sender: an operator with every permission. */
    public StandInConsole console() {
        return console;
    }

    /** plugin.yml "default:" of the node (true, false, op); an unknown node counts as op. */
    boolean permits(String node, boolean op) {
        // Only "true", "false" and "op" are known; "not op" or "isop" fall to false, whereas
        // Bukkit's PermissionDefault grants "not op" to non-operators and treats "isop" as op.
        return switch (permissionDefaults.getOrDefault(node.toLowerCase(), "op")) {
            case "true" -> true;
            case "op" -> op;
            default -> false;
        };
    }

    /** Runs a command line ("wallet alert BTC 70000", leading "/" optional); false if no such command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        String label = parts[0].toLowerCase();
        PluginCommand command = commands.get(label);
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // The command's permission is not tested and the executor's false return is ignored,
            // whereas Bukkit's PluginCommand checks the permission first and prints the usage text
            // when onCommand returns false.
            command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line
                    + "' in plugin " + command.getPlugin().getName(), e);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Tab completions for a line; "wallet al" asks the completer with args ["al"], a trailing space adds "". */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // Without a completer this gives an empty list, whereas Bukkit falls back to the plugin's
        // onTabComplete and then to online player names.
        if (command == null || !command.getPlugin().isEnabled() || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, parts[0],
                Arrays.copyOfRange(parts, 1, parts.length));
    }

    private static Map<String, Object> map(Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> m) {
            m.forEach((k, v) -> map.put(String.valueOf(k), v));
        }
        return map;
    }
}
