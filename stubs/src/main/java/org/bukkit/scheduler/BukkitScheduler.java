// Stand-in for the Bukkit server API, written for Mcast-Campfire: only what the plug-in and the console call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks on server ticks. A task first runs on a later tick than the one that schedules it;
 * tasks may be scheduled from any thread and run on the thread that calls tick.
 */
public class BukkitScheduler {
    private final Queue<BukkitTask> scheduled = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private volatile long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, -1L);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1L);
    }

    /** A period below 1 runs the task once. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduledTask = new BukkitTask(task, currentTick + Math.max(1L, delay), period);
        scheduled.add(scheduledTask);
        return scheduledTask;
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task = scheduled.poll(); task != null; task = scheduled.poll()) {
            tasks.add(task);
        }
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.cancelled || task.nextTick > currentTick) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                Logger.getLogger("").log(Level.WARNING, "Task threw an exception", exception);
            }
            if (task.period > 0L) {
                task.nextTick += task.period;
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    /** Tasks that are still to run. */
    public int pendingTasks() {
        tasks.removeIf(task -> task.cancelled);
        scheduled.removeIf(task -> task.cancelled);
        return tasks.size() + scheduled.size();
    }
}
