// Stand-in for the host engine's tasks: each runs when started and then calls its finish callback.
package rs.lib.mp.task

abstract class Task {
    private var success = false
    private var onFinish: () -> Unit = {}

    fun setOnFinishCallbackFun(callback: () -> Unit) {
        onFinish = callback
    }

    /** Nothing in this host cancels a task. */
    fun isCancelled() = false

    fun isSuccess() = success

    fun start() {
        success = run()
        onFinish()
    }

    protected abstract fun run(): Boolean
}

class TaskGroup : Task() {
    private val tasks = mutableListOf<Task>()

    fun add(task: Task) {
        tasks.add(task)
    }

    override fun run() = tasks.map { it.start(); it.isSuccess() }.all { it }
}
