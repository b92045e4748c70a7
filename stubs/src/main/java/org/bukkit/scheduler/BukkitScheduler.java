// Stand-in for the Paper API: runs tasks as ticks pass (tests call tick), asynchronous ones on threads of their own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 runs the task once here; CraftBukkit's runTaskTimer repeats a period-0
        // task every tick.
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), Math.max(0, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        new Thread(task).start();
    }

    public synchronized void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (BukkitTask task : List.copyOf(tasks)) {
                if (!task.cancelled && task.nextTick == currentTick) {
                    task.runnable.run();
                    task.nextTick += task.period;
                }
            }
            tasks.removeIf(task -> task.cancelled || task.nextTick <= currentTick);
        }
    }
}
