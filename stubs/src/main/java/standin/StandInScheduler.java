// Stand-in server: the tick scheduler; sync tasks run on the ticking thread, async ones on a pool.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps the tasks of all three scheduler interfaces in one list driven by tick(), which the server
 * calls once per tick: due sync tasks run on the calling thread and due async ones on a daemon
 * pool. Unlike Paper, the async scheduler counts in whole ticks, rounding down (120 ms gives 2
 * ticks), and runNow waits for the next tick rather than starting at once.
 */
final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async-" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private long tick;
    private int ids;

    final class Task implements BukkitTask, ScheduledTask {
        final int id;
        final Plugin plugin;
        final Consumer<Task> body;
        final boolean async;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<Task> body, boolean async, long due, long period) {
            this.id = ++ids;
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.due = due;
            this.period = period;
        }

        void run() {
            try {
                body.accept(this);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING,
                        "Plugin " + plugin.getName() + " generated an exception while executing task " + id, e);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private synchronized Task add(Plugin plugin, Consumer<Task> body, boolean async, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
        Task task = new Task(plugin, body, async, tick + Math.max(0, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs one tick on the calling thread: due sync tasks here, due async tasks handed to the pool. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.due <= tick) {
                    due.add(t);
                    t.due = tick + Math.max(1, t.period);
                }
            }
            tasks.removeIf(t -> due.contains(t) && t.period <= 0);
        }
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            if (t.async) {
                pool.execute(t::run);
            } else {
                t.run();
            }
        }
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> {
            if (t.plugin == plugin) {
                t.cancelled = true;
            }
            return t.cancelled;
        });
    }

    void shutdown() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(2, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, t -> task.run(), false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, t -> task.run(), false, delay, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, t -> task.run(), true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, t -> task.run(), true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, t -> task.run(), true, delay, Math.max(1, period));
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return add(plugin, task::accept, false, 0, 0);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return add(plugin, task::accept, true, 0, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return add(plugin, task::accept, true, unit.toMillis(delay) / 50, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period,
            TimeUnit unit) {
        return add(plugin, task::accept, true, unit.toMillis(delay) / 50, Math.max(1, unit.toMillis(period) / 50));
    }
}
