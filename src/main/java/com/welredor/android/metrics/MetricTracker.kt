package com.welredor.android.metrics

import com.welredor.android.logging.Logger

/**
 * Metrics stay on the device: each one is written to the log.
 */
internal class MetricTracker(private val logger: Logger) {

    fun <T> trackTime(operation: () -> T, metric: (Long) -> Metric): T {
        val start = System.nanoTime()
        return operation().also { trackMetric(metric((System.nanoTime() - start) / 1_000_000)) }
    }

    fun trackMemory() = Runtime.getRuntime().run {
        trackMetric(Metric("memoryUsedInBytes", totalMemory() - freeMemory()))
    }

    fun trackMetric(metric: Metric) = logger.v { "Metric ${metric.name}: ${metric.value}" }
}
