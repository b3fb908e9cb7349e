// Stand-in for the host usage statistics: counts feature uses for this instance.
package jetbrains.youtrack.api.statistics

import java.util.concurrent.ConcurrentHashMap

data class StatisticsFeatureDescription(val feature: String, val value: String)

class StatisticsService {
    val counts = ConcurrentHashMap<StatisticsFeatureDescription, Long>()

    fun incForInstance(d: StatisticsFeatureDescription) {
        counts.merge(d, 1L, Long::plus)
    }
}

val statisticsService = StatisticsService()
