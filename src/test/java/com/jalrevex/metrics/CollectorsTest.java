/*
 * Turns on logback and JVM collection in turn and reads the results back from a database that both
 * tests share, dropped and recreated once per class.
 */
package com.jalrevex.metrics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.metrics.Metrics.MetricsRegistryAdapter;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class CollectorsTest {
    static String db;

    @BeforeAll
    static void createDatabase() {
        db = Influx.database("metrics_collectors_test");
    }

    @Test
    void logbackEventsAreMetered() throws Exception {
        MetricsRegistryAdapter registry = new MetricsRegistryAdapter();
        // The node tag, logback here and jvm below, keeps each test's points apart in the shared
        // database.
        assertTrue(registry.init("r1", "s1", "logback", Influx.with(Influx.params(db), "logback_enabled", "true")));
        for (int i = 0; i < 3; i++) {
            LoggerFactory.getLogger(CollectorsTest.class).error("metered {}", i);
        }

        String query = "SELECT count FROM \"ch.qos.logback.core.Appender.error\" WHERE node='logback'";
        // Three or more passes, since other error events in the same run may add to the count.
        assertTrue(Influx.await(db, query, v -> v >= 3) >= 3);
    }

    @Test
    void jvmGaugesAreReported() throws Exception {
        Map<String, Object> params = Influx.with(Influx.params(db), "jvm_enabled", "true");
        MetricsRegistryAdapter registry = new MetricsRegistryAdapter();
        assertTrue(registry.init("r1", "s1", "jvm", params));

        // NaN from an empty result fails v > 0, so the wait keeps polling until a real positive
        // reading arrives.
        assertTrue(Influx.await(db, "SELECT value FROM \"heap-used\" WHERE node='jvm'", v -> v > 0) > 0);
        // Non-heap and total gauges are left out.
        assertFalse(Influx.rows(db, "SHOW MEASUREMENTS").toString().contains("non-heap"));
    }
}
