/*
 * Checks the registry's naming, removal and enable rules against a fresh registry per test. It
 * adds two init cases: metrics switched off and a missing report period.
 */
package com.jalrevex.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.metrics.Metrics.MetricsRegistryAdapter;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RegistryRulesTest {
    static String db;
    MetricsRegistryAdapter registry;

    @BeforeAll
    static void createDatabase() {
        db = Influx.database("metrics_rules_test");
    }

    /**
     * A new registry per test keeps names taken in one test from clashing with another's.
     */
    @BeforeEach
    void init() {
        registry = new MetricsRegistryAdapter();
        assertTrue(registry.init("r1", "s1", "n1", Influx.params(db)));
    }

    @Test
    void oneNameKeepsOneType() {
        assertNotNull(registry.counter("c"));
        // A name taken by a counter returns null from the other typed getters, and asking for the
        // counter again returns the same instance.
        assertNull(registry.histogram("c"));
        assertNull(registry.meter("c"));
        assertNull(registry.timer("c"));
        assertNotNull(registry.timer("t"));
        assertNull(registry.counter("t"));
        assertSame(registry.counter("c"), registry.counter("c"));
    }

    @Test
    void removeDropsTheMetric() {
        registry.counter("gone").inc(2);
        assertTrue(registry.remove("gone"));
        // The second remove finds nothing and returns false.
        assertFalse(registry.remove("gone"));
        // The name is free again, for any type.
        assertNotNull(registry.timer("gone"));
    }

    @Test
    void disabledMetricDropsRecordsAndReadsZero() {
        Meter meter = registry.meter("m");
        meter.mark(2);
        assertTrue(registry.disable("m"));
        meter.mark(5);
        // mark(5) was dropped while disabled and reads are gated to 0; after enable the count is
        // 2, so the wrapped meter kept its earlier total.
        assertEquals(0, meter.getCount());
        assertTrue(registry.enable("m"));
        assertEquals(2, meter.getCount());
        // Unknown names make both calls return false.
        assertFalse(registry.enable("unknown"));
        assertFalse(registry.disable("unknown"));
    }

    @Test
    void metricsDisabledLeavesRegistryStopped() {
        MetricsRegistryAdapter stopped = new MetricsRegistryAdapter();
        // Init still returns true with metrics switched off, so callers must check started(); the
        // flag here is in upper case.
        assertTrue(stopped.init("r1", "s1", "n1", Influx.with(Influx.params(db), "metrics_enabled", "FALSE")));
        assertFalse(stopped.started());
        Counter counter = stopped.counter("never");
        counter.inc();
        assertEquals(0, counter.getCount());
    }

    @Test
    void initWithoutPeriodFails() {
        Map<String, Object> params = Influx.params(db);
        params.remove("reporter_period");
        MetricsRegistryAdapter registry = new MetricsRegistryAdapter();
        // A missing period is an init failure, not a default.
        assertFalse(registry.init("r1", "s1", "n1", params));
        assertFalse(registry.started());
    }
}
