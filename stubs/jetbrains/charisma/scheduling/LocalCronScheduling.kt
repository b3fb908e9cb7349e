// Stand-in for the host server's scheduling: a job run on this node by a Quartz cron expression.
package jetbrains.charisma.scheduling

abstract class LocalCronScheduling {
    abstract val cron: String

    open fun shouldSchedule() = true

    abstract fun execute()
}
