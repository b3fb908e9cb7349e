// Stand-in for the host server's scheduler: runs the context's LocalCronScheduling jobs on their cron in a daemon thread.
package jetbrains.charisma.scheduling

import org.springframework.context.ApplicationEvent
import org.springframework.context.ApplicationListener
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.event.ContextClosedEvent
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.scheduling.support.CronTrigger

object LocalCronScheduler {
    /** Schedules each job that should be scheduled now; it runs at the times of its cron while it should, until the context closes. */
    @JvmStatic
    fun start(context: ConfigurableApplicationContext) {
        val jobs = context.getBeansOfType(LocalCronScheduling::class.java).values.filter { it.shouldSchedule() }
        if (jobs.isEmpty()) return
        val scheduler = ThreadPoolTaskScheduler().apply { isDaemon = true; threadNamePrefix = "cron-"; initialize() }
        jobs.forEach { job -> scheduler.schedule({ if (job.shouldSchedule()) job.execute() }, CronTrigger(job.cron)) }
        context.addApplicationListener(ApplicationListener<ApplicationEvent> { if (it is ContextClosedEvent) scheduler.shutdown() })
    }
}
