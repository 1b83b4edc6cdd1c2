/*
 * Holds one launch task per token and hands it to TaskScheduler either when timeoutMillis (90
 * minutes by default) has passed, or through execute as soon as cancel is called, whichever comes
 * first. Either way the task launches the token through TaskLauncher.
 */
package app.scheduler

import app.launcher.TaskLauncher
import app.launcher.WorkToken
import app.work.TaskScheduler
import java.util.concurrent.TimeUnit

class DelayedTaskQueue @JvmOverloads constructor(
    private val runnableScheduler: TaskScheduler,
    private val launcher: TaskLauncher,
    private val timeoutMillis: Long = TimeUnit.MINUTES.toMillis(90L)
) {
    private val lock = Any()
    private val pendingTasks = LinkedHashMap<WorkToken, Runnable>()

    fun cancel(token: WorkToken) {
        val task = synchronized(lock) { pendingTasks.remove(token) }

        if (task != null) runnableScheduler.execute(task)
    }

    fun schedule(token: WorkToken) {
        val task = Runnable { runTask(token) }

        synchronized(lock) { pendingTasks[token] = task }

        runnableScheduler.schedule(timeoutMillis, Runnable {
            // Removes the entry only if the map still holds this exact Runnable. After a second
            // schedule for the same token replaces it, the first timeout finds a different value
            // and does nothing, so only the latest task runs.
            val due = synchronized(lock) { pendingTasks.remove(token, task) }
            if (due) task.run()
        })
    }

    private fun runTask(token: WorkToken) {
        launcher.launch(token, 3)
    }
}
