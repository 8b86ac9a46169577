// Stand-in for a game server, which no registry serves: it hosts the plug-in that plugin.yml on the
// classpath names, ticks 20 times a second on one main thread, and turns console lines into players
// joining, chatting, moving, gaining statistics and quitting. No world, network or game rules.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer implements Server, PluginManager, BukkitScheduler {
    private static final String USAGE = """
            Lines: join NAME | chat NAME TEXT | move NAME X Y Z
                 | stat NAME STATISTIC [MATERIAL|ENTITY_TYPE] VALUE | quit NAME | stop""";
    private static final Logger LOG = Logger.getLogger("Server");

    private final Path folder;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private Plugin plugin;
    private long currentTick;

    /** The plug-in's data folder will be plugins/NAME/ under folder. */
    public ConsoleServer(Path folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        var server = new ConsoleServer(Path.of(""));
        server.enablePlugin();
        var lines = new LinkedBlockingQueue<String>();
        var console = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                LOG.log(Level.WARNING, "Could not read the console", exception);
            }
            lines.add("stop");
        }, "console");
        console.setDaemon(true);
        console.start();
        // The main thread: console lines, then one tick, every 50 ms.
        while (true) {
            long tickEnd = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
            for (String line; (line = lines.poll()) != null; ) {
                if (!server.command(line)) {
                    return;
                }
            }
            server.tick();
            TimeUnit.NANOSECONDS.sleep(tickEnd - System.nanoTime());
        }
    }

    /** Loads and enables the plug-in; true when it is still enabled afterwards. */
    public boolean enablePlugin() throws Exception {
        Map<String, Object> yml;
        try (var in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        var loaded = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getConstructor().newInstance();
        loaded.initialize(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))),
                folder.resolve("plugins").resolve(name).toFile());
        plugin = loaded;
        loaded.onEnable();
        return plugin != null;
    }

    /** Runs one console line on the calling thread, taken as the main one; false after stop. */
    public boolean command(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> {
                    var player = new Player(UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8)),
                            words[1], new Location(world, 0.5, 64, 0.5, 0, 0));
                    players.put(words[1], player);
                    callEvent(new PlayerJoinEvent(player));
                }
                case "chat" -> chat(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "move" -> player(words[1]).setLocation(new Location(world,
                        Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0, 0));
                case "stat" -> {
                    var statistic = Statistic.valueOf(words[2]);
                    Enum<?> subtype = words.length < 5 ? null
                            : statistic.getType() == Statistic.Type.ENTITY ? EntityType.valueOf(words[3])
                            : Material.valueOf(words[3]);
                    player(words[1]).setStatistic(statistic, subtype, Integer.parseInt(words[words.length - 1]));
                }
                case "quit" -> {
                    var player = player(words[1]);
                    callEvent(new PlayerQuitEvent(player));
                    player.setOnline(false);
                    players.remove(words[1]);
                }
                case "stop" -> {
                    if (plugin != null) {
                        disablePlugin(plugin);
                    }
                    return false;
                }
                default -> System.out.println(USAGE);
            }
        } catch (RuntimeException exception) {
            System.out.println(exception.getMessage() + "\n" + USAGE);
        }
        return true;
    }

    /** A command goes through on the main thread; other chat arrives on another thread, as from the network. */
    private void chat(Player player, String text) throws InterruptedException {
        if (text.startsWith("/")) {
            callEvent(new PlayerCommandPreprocessEvent(player, text));
            return;
        }
        var network = new Thread(() -> callEvent(new AsyncPlayerChatEvent(true, player, text)));
        network.start();
        network.join();
    }

    private Player player(String name) {
        var player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Runs every task that is due; the main loop calls it 20 times a second. */
    public void tick() {
        currentTick++;
        tasks.removeIf(task -> task.cancelled);
        for (var task : List.copyOf(tasks)) {
            if (!task.cancelled && task.due <= currentTick) {
                task.due += task.period;
                // An exception from a task leaves tick and ends the main loop, whereas Bukkit logs
                // it and goes on with the other tasks.
                task.action.run();
            }
        }
    }

    /** Calls the handlers that take this event, in priority order. */
    public void callEvent(Event event) {
        for (var handler : List.copyOf(handlers)) {
            // There is no thread check here: Bukkit throws when an asynchronous event is fired on
            // the main thread or a synchronous one off it, while this stub runs either.
            if (!handler.method.getParameterTypes()[0].isInstance(event)
                    || handler.annotation.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException exception) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), exception);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // getMethods finds only public methods, so a non-public @EventHandler method is skipped
        // here, while Bukkit registers it too; owner is not checked either, though Bukkit rejects
        // a plug-in that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            var annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation.priority()));
    }

    @Override
    public void disablePlugin(Plugin disabled) {
        if (plugin != disabled) {
            return;
        }
        // Handlers and tasks are dropped before onDisable runs, whereas Bukkit calls onDisable
        // first and cancels them afterwards.
        plugin = null;
        handlers.clear();
        tasks.clear();
        disabled.onDisable();
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable action, long delay, long period) {
        // owner is ignored; Bukkit refuses to schedule a task for a plug-in that is not enabled.
        var task = new Task(action, Math.max(1, period), currentTick + Math.max(1, delay));
        tasks.add(task);
        return task;
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public String getVersion() {
        return "stand-in console server (MC: 1.21.4)";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private static final class Task implements BukkitTask {
        private final Runnable action;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Runnable action, long period, long due) {
            this.action = action;
            this.period = period;
            this.due = due;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
