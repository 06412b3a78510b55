/*
 * The builder fixes the rate and duration units and the region, server and node tags. The
 * constructor hands the units to ScheduledReporter, which runs report on its own thread at the
 * scheduled period. Each report pass turns every counter, histogram, meter and timer into one
 * point, then calls MetricsJVMAdapter and ZdbMBeanCollector with itself and the pass timestamp.
 * Every point goes through point and write, which share the tag map and the one client. stop
 * closes that client.
 */
package com.jalrevex.metrics.Metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.jalrevex.metrics.Reporter;
import com.jalrevex.metrics.Zdb.ZdbMBeanCollector;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.influxdb.InfluxDB;
import org.influxdb.dto.Point;

/**
 * Writes every metric of the registry, then the JVM and Zdb values, as InfluxDB points tagged with
 * region, server and node. One report pass uses one timestamp. Points go through
 * influxDB.write(Point), so the client's database, retention policy, gzip and batch settings apply.
 */
public class InfluxdbReporter extends ScheduledReporter implements Reporter {
    /**
     * Every point of this reporter, including those from the JVM and Zdb collectors, is written
     * through this one client.
     */
    private final InfluxDB influxDB;
    /**
     * Filled once in the constructor and added to every point; LinkedHashMap keeps the order
     * region, server, node.
     */
    private final Map<String, String> tags = new LinkedHashMap<>();

    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    /**
     * Rates default to per second and durations to milliseconds; region, server and node stay null
     * unless set.
     */
    public static class Builder {
        private final MetricRegistry registry;
        private TimeUnit rateUnit = TimeUnit.SECONDS;
        private TimeUnit durationUnit = TimeUnit.MILLISECONDS;
        private String region;
        private String server;
        private String node;

        private Builder(MetricRegistry registry) {
            this.registry = registry;
        }

        public Builder convertRatesTo(TimeUnit rateUnit) {
            this.rateUnit = rateUnit;
            return this;
        }

        public Builder convertDurationsTo(TimeUnit durationUnit) {
            this.durationUnit = durationUnit;
            return this;
        }

        public Builder withRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder withServer(String server) {
            this.server = server;
            return this;
        }

        public Builder withNode(String node) {
            this.node = node;
            return this;
        }

        /**
         * The tag values are copied into the new reporter's map, so changing the builder later
         * does not affect a built reporter.
         */
        public InfluxdbReporter build(InfluxDB influxDB) {
            return new InfluxdbReporter(this, influxDB);
        }
    }

    private InfluxdbReporter(Builder builder, InfluxDB influxDB) {
        // MetricFilter.ALL reports every metric in the registry; the name labels the scheduler
        // thread that ScheduledReporter creates.
        super(builder.registry, "influxdb-reporter", MetricFilter.ALL, builder.rateUnit, builder.durationUnit);
        this.influxDB = influxDB;
        tags.put("region", builder.region);
        tags.put("server", builder.server);
        tags.put("node", builder.node);
    }

    public InfluxDB getInfluxDB() {
        return influxDB;
    }

    /**
     * Stops reporting after one last pass, then closes the client, which flushes a pending batch
     * and ends its batch thread.
     */
    @Override
    public void stop() {
        // The final pass must run before close, or its points would go to a closed client.
        super.stop();
        influxDB.close();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
            SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters,
            SortedMap<String, Timer> timers) {
        // Passed on to the JVM and Zdb collectors so their points line up with the metric points
        // of the same pass.
        long timestamp = System.currentTimeMillis();

        gauges.forEach((name, gauge) -> reportGauge(timestamp, name, gauge));
        counters.forEach((name, counter) -> write(point(timestamp, name, fields("count", counter.getCount()))));
        // Histogram values are raw numbers, so no duration scaling is applied.
        histograms.forEach((name, histogram) ->
                write(point(timestamp, name, snapshotFields(histogram.getCount(), histogram.getSnapshot(), false))));
        meters.forEach((name, meter) -> write(point(timestamp, name, meterFields(meter))));
        timers.forEach((name, timer) -> {
            // Snapshot and meter fields share the key count; putAll lets the meter's count replace
            // the snapshot's, which for a timer is the same number.
            Map<String, Object> fields = snapshotFields(timer.getCount(), timer.getSnapshot(), true);
            fields.putAll(meterFields(timer));
            write(point(timestamp, name, fields));
        });

        // Both collectors get this reporter and the pass timestamp, so what they write carries
        // this pass's tags and time.
        MetricsJVMAdapter.report(timestamp, this);
        ZdbMBeanCollector.report(timestamp, this);
    }

    /**
     * Writes a gauge's current value, whatever its type, as the single field value.
     */
    public void reportGauge(long timestamp, String name, Gauge<?> gauge) {
        write(point(timestamp, name, fields("value", gauge.getValue())));
    }

    @Override
    public void reportZdbConcurrentEnv(long timestamp, String name, Long taskCount, Long completeTaskCount,
            Integer activeCount, Integer poolSize) {
        // One point per call, stored under the given name, with one field per argument.
        write(point(timestamp, name, fields("taskCount", taskCount, "completeTaskCount", completeTaskCount,
                "activeCount", activeCount, "poolSize", poolSize)));
    }

    @Override
    public void reportZdbTransactions(long timestamp, String name, Long deadLockCount, Long transactionCount,
            Long transactionFalse, Long transactionException) {
        write(point(timestamp, name, fields("deadLockCount", deadLockCount, "transactionCount", transactionCount,
                "transactionFalse", transactionFalse, "transactionException", transactionException)));
    }

    @Override
    public void reportZdbCheckpoints(long timestamp, String name, Integer checkpoint, Long marshalN, Long marshal0,
            Long flush, Long snapshot, Long totalTimeMarshalN, Long totalTimeSnapshot, Long totalTimeFlush,
            Long totalTimeCheckpoint) {
        write(point(timestamp, name, fields("checkpoint", checkpoint, "marshalN", marshalN, "marshal0", marshal0,
                "flush", flush, "snapshot", snapshot, "totalTimeMarshalN", totalTimeMarshalN,
                "totalTimeSnapshot", totalTimeSnapshot, "totalTimeFlush", totalTimeFlush,
                "totalTimeCheckpoint", totalTimeCheckpoint)));
    }

    @Override
    public void reportZdbTable(long timestamp, String name, String table, Integer cacheSize, Long countAdd,
            Long countAddMiss, Long countAddStorageMiss, Long countGet, Long countGetMiss, Long countGetStorageMiss,
            Long countRemove, Long countRemoveMiss, Long countRemoveStorageMiss, Long storageCountMarshal0,
            Long storageCountMarshalN, Long storageCountMarshalNTryFail, Long storageCountFlush,
            Long storageCountSnapshot) {
        // The extra table tag keeps tables apart when several share one measurement name; role and
        // item, for example, each get their own series.
        write(point(timestamp, name, fields("cacheSize", cacheSize, "countAdd", countAdd, "countAddMiss", countAddMiss,
                "countAddStorageMiss", countAddStorageMiss, "countGet", countGet, "countGetMiss", countGetMiss,
                "countGetStorageMiss", countGetStorageMiss, "countRemove", countRemove,
                "countRemoveMiss", countRemoveMiss, "countRemoveStorageMiss", countRemoveStorageMiss,
                "storageCountMarshal0", storageCountMarshal0, "storageCountMarshalN", storageCountMarshalN,
                "storageCountMarshalNTryFail", storageCountMarshalNTryFail, "storageCountFlush", storageCountFlush,
                "storageCountSnapshot", storageCountSnapshot)).tag("table", table));
    }

    private Point.Builder point(long timestamp, String name, Map<String, Object> fields) {
        // Time is sent in milliseconds to match System.currentTimeMillis; the shared tags go on
        // every point.
        return Point.measurement(name).time(timestamp, TimeUnit.MILLISECONDS).tag(tags).fields(fields);
    }

    private void write(Point.Builder point) {
        // Points are built only here, so each builder stays open for extra tags, such as the one
        // reportZdbTable adds, until it is written.
        influxDB.write(point.build());
    }

    /**
     * Count and snapshot values; for a timer the values are durations in the set unit.
     */
    private Map<String, Object> snapshotFields(long count, Snapshot snapshot, boolean durations) {
        // convertDuration(1) is the factor from nanoseconds to the duration unit. With the default
        // milliseconds it is 1e-6, so a snapshot max of 40,000,000 ns is written as 40.0.
        // Histograms use 1.
        double unit = durations ? convertDuration(1) : 1;
        return fields("count", count, "min", snapshot.getMin() * unit, "max", snapshot.getMax() * unit,
                "mean", snapshot.getMean() * unit, "stddev", snapshot.getStdDev() * unit,
                "p50", snapshot.getMedian() * unit, "p75", snapshot.get75thPercentile() * unit,
                "p95", snapshot.get95thPercentile() * unit, "p98", snapshot.get98thPercentile() * unit,
                "p99", snapshot.get99thPercentile() * unit, "p999", snapshot.get999thPercentile() * unit);
    }

    private Map<String, Object> meterFields(Metered meter) {
        // convertRate scales the per-second rates to the rate unit: with seconds they pass
        // unchanged, and with minutes 0.5 per second becomes 30.
        return fields("count", meter.getCount(), "m1_rate", convertRate(meter.getOneMinuteRate()),
                "m5_rate", convertRate(meter.getFiveMinuteRate()), "m15_rate", convertRate(meter.getFifteenMinuteRate()),
                "mean_rate", convertRate(meter.getMeanRate()));
    }

    private static Map<String, Object> fields(Object... namesAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        // Takes alternating name, value pairs: fields("count", 5) gives {count=5}. An odd length
        // throws ArrayIndexOutOfBoundsException, a non-String name throws ClassCastException, and
        // a repeated name keeps its last value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }
}
