/*
 * Checks that each metric type lands in InfluxDB with the right fields and tags. It also checks
 * that batched writes arrive, including those still held when reporting stops.
 */
package com.jalrevex.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.metrics.Metrics.MetricsRegistryAdapter;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportingTest {
    static String db;

    @BeforeAll
    static void createDatabase() {
        db = Influx.database("metrics_reporting_test");
    }

    @Test
    void counterReachesInfluxWithTags() throws Exception {
        MetricsRegistryAdapter registry = new MetricsRegistryAdapter();
        assertTrue(registry.init("r1", "s1", "n1", Influx.params(db)));
        Counter logins = registry.counter("logins");
        logins.inc();
        logins.inc(4);
        // 1 + 4 - 1 = 4; the query filters on all three tags, so it also checks that the tags are
        // set.
        logins.dec();

        assertEquals(4, Influx.await(db, "SELECT count FROM logins WHERE region='r1' AND server='s1' AND node='n1'",
                v -> v == 4));
    }

    @Test
    void histogramMeterAndTimerReachInflux() throws Exception {
        MetricsRegistryAdapter registry = new MetricsRegistryAdapter();
        assertTrue(registry.init("r1", "s1", "n1", Influx.params(db)));
        Histogram sizes = registry.histogram("sizes");
        sizes.update(10);
        sizes.update(30);
        Meter requests = registry.meter("requests");
        requests.mark();
        // mark() plus mark(5) gives count 6.
        requests.mark(5);
        Timer latency = registry.timer("latency");
        latency.update(40, TimeUnit.MILLISECONDS);
        // A context stopped at once adds a near-zero duration, so count is 2 and max stays 40.
        latency.time().stop();

        assertEquals(2, Influx.await(db, "SELECT count FROM sizes", v -> v == 2));
        // A plain read is enough once a point with count 2 exists, since every point after it
        // holds max 30 too.
        assertEquals(30, Influx.value(db, "SELECT max FROM sizes"));
        assertEquals(6, Influx.await(db, "SELECT count FROM requests", v -> v == 6));
        assertEquals(2, Influx.await(db, "SELECT count FROM latency", v -> v == 2));
        // Durations are reported in milliseconds.
        assertEquals(40, Influx.value(db, "SELECT max FROM latency"));
    }

    @Test
    void batchedPointsStillArrive() throws Exception {
        Map<String, Object> params = Influx.params(db);
        params.put("influxdb_batch", "true");
        params.put("influxdb_batch_count", "5");
        params.put("influxdb_batch_time", "200");
        MetricsRegistryAdapter registry = new MetricsRegistryAdapter();
        assertTrue(registry.init("r1", "s1", "n1", params));
        registry.counter("batched").inc(3);

        assertEquals(3, Influx.await(db, "SELECT count FROM batched", v -> v == 3));

        // Stopping flushes what the batch still holds.
        params = Influx.with(Influx.with(params, "influxdb_batch_count", "1000"), "influxdb_batch_time", "60000");
        assertTrue(registry.reload("r1", "s1", "n1", params));
        // The counter kept its 3 through the reload, so it now holds 3 + 4 = 7.
        registry.counter("batched").inc(4);
        // The test expects the stop here to write 7 in a final pass and to flush the batch as the
        // client closes.
        assertTrue(registry.reload("r1", "s1", "n1", Influx.with(params, "metrics_enabled", "false")));
        assertEquals(7, Influx.await(db, "SELECT last(count) FROM batched", v -> v == 7));
    }
}
