// Stand-in for the Paper server's API.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private record Task(Runnable runnable, long due, long period) {
    }

    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    private volatile long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 1, 0);
    }

    /**
     * Returns nothing, where Bukkit returns a BukkitTask for cancelling the timer.
     */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + delay, period));
    }

    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.due() <= currentTick && tasks.remove(task)) {
                if (task.period() > 0) {
                    tasks.add(new Task(task.runnable(), task.due() + task.period(), task.period()));
                }
                task.runnable().run();
            }
        }
    }
}
