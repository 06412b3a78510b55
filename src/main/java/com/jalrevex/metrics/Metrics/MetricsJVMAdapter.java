/*
 * Collects Dropwizard JVM gauges for garbage collection and memory usage and pushes them to an
 * InfluxdbReporter. All state is static and shared by the whole process. start() builds both
 * metric sets and raises the enabled flag, and stop() lowers it. report() does nothing while the
 * flag is down; otherwise it passes each gauge, under its dash-renamed name, to the reporter with
 * the caller's timestamp, skipping names that begin with a listed prefix.
 */
package com.jalrevex.metrics.Metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsJVMAdapter {
    private static Logger logger = LoggerFactory.getLogger(MetricsJVMAdapter.class);
    /**
     * Gates report(): start() sets it and stop() clears it, so report() stays a no-op until
     * start() runs again.
     */
    private static boolean jvmEnabled = false;
    private static GarbageCollectorMetricSet gcMetricSet = null;
    private static MemoryUsageGaugeSet memoryUsageSet = null;

    /**
     * Each call builds new metric sets and replaces any held from an earlier call.
     */
    public static void start() {
        gcMetricSet = new GarbageCollectorMetricSet();
        memoryUsageSet = new MemoryUsageGaugeSet();
        jvmEnabled = true;
    }

    public static void stop() {
        if (gcMetricSet != null) {
            gcMetricSet = null;
        }
        jvmEnabled = false;
    }

    public static void report(long timestamp, final InfluxdbReporter reporter) {
        if (!jvmEnabled) {
            return;
        }

        // One try covers both sets, so an exception while reading the GC set also skips the memory
        // set for this call; it is logged and never rethrown.
        try {
            if (gcMetricSet != null)
            {
                reportGauges(timestamp, reporter, gcMetricSet.getMetrics());
            }

            if (memoryUsageSet != null) {
                reportGauges(timestamp, reporter, memoryUsageSet.getMetrics());
            }
        } catch (Exception e) {
            logger.warn("exception at MetricsJVMAdapter report {}", e.getMessage());
        }
    }

    private static void reportGauges(long timestamp, final InfluxdbReporter reporter, final Map<String, Metric> metrics) {
        String[] ignoreMetrics = new String[] { "ConcurrentMarkSweep", "non-heap", "pools-Compressed-Class-Space", "pools-Code-Cache", "total" };

        for (final Map.Entry<String, Metric> item : metrics.entrySet()) {
            boolean ignore = false;
            // Dots become dashes before the prefix test, so the ignore list uses dash forms:
            // "non-heap.used" becomes "non-heap-used" and is skipped, while "heap.used" becomes
            // "heap-used", matches no prefix and is reported.
            String name = item.getKey().replace('.', '-');

            for (String ignoreName : ignoreMetrics) {
                if (name.startsWith(ignoreName)) {
                    ignore = true;
                    break;
                }
            }

            if (!ignore) {
                // Each entry has its own try, so a failing report or a metric that is not a Gauge
                // (ClassCastException) is logged and the loop goes on to the next entry.
                try {
                    reporter.reportGauge(timestamp, name, (Gauge<?>)item.getValue());
                } catch (Exception e) {
                    logger.warn("exception on reportGauges, {}", e.getMessage());
                }
            }
        }
    }
}
