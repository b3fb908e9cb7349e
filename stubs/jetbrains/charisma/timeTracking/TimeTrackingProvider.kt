// Stand-in for the host server's time tracking: period fields and their values.
package jetbrains.charisma.timeTracking

import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import org.joda.time.Period

class TimeTrackingProvider {
    fun isPeriodField(prototype: Entity) = CustomFieldType.of(prototype).name == "period"

    fun getPeriod(minutes: Int): Period = Period.minutes(minutes).normalizedStandard()
}
