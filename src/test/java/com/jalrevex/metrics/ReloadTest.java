/*
 * Drives one registry through reload: on, off, on again, a slower period and a different database.
 * It then checks that reload recovers from a failed init. Each phase is judged by how many points
 * of the hits counter InfluxDB holds.
 */
package com.jalrevex.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.metrics.Metrics.MetricsRegistryAdapter;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReloadTest {
    /**
     * count(count) counts the stored points of hits, one per report pass, not the counter's value.
     */
    static final String POINTS = "SELECT count(count) FROM hits";

    @Test
    void reloadStopsRestartsAndRedirectsReporting() throws Exception {
        String db = Influx.database("metrics_reload_test");
        String otherDb = Influx.database("metrics_reload_other_test");
        Map<String, Object> params = Influx.params(db);
        MetricsRegistryAdapter registry = new MetricsRegistryAdapter();
        assertTrue(registry.init("r1", "s1", "n1", params));
        registry.counter("hits").inc();
        assertTrue(Influx.await(db, POINTS, v -> v >= 1) >= 1);

        params = Influx.with(params, "metrics_enabled", "false");
        assertTrue(registry.reload("r1", "s1", "n1", params));
        assertFalse(registry.started());
        double stopped = Influx.value(db, POINTS);
        Thread.sleep(2500);
        // No new points in 2.5 s, more than two periods, shows the reporter stopped.
        assertEquals(stopped, Influx.value(db, POINTS));

        params = Influx.with(params, "metrics_enabled", "true");
        assertTrue(registry.reload("r1", "s1", "n1", params));
        assertTrue(registry.started());
        assertTrue(Influx.await(db, POINTS, v -> v > stopped) > stopped);

        // A new period rebuilds the reporter: points come two seconds apart.
        params = Influx.with(params, "reporter_period", "2");
        assertTrue(registry.reload("r1", "s1", "n1", params));
        double rebuilt = Influx.value(db, POINTS);
        // Waits for two new points so the last two rows both come from the two-second schedule.
        Influx.await(db, POINTS, v -> v >= rebuilt + 2);
        List<List<Object>> last = Influx.rows(db, "SELECT count FROM hits ORDER BY time DESC LIMIT 2");
        // Column 0 is time in ms and rows come newest first; 1900 leaves 100 ms of slack under the
        // 2000 ms period.
        double gap = ((Number) last.get(0).get(0)).doubleValue() - ((Number) last.get(1).get(0)).doubleValue();
        assertTrue(gap >= 1900, "gap " + gap);

        params = Influx.with(params, "influxdb_db", otherDb);
        assertTrue(registry.reload("r1", "s1", "n1", params));
        // The counter keeps its value across reloads, so the other database sees 1, from the
        // single inc.
        assertEquals(1, Influx.await(otherDb, "SELECT count FROM hits", v -> v == 1));
    }

    @Test
    void reloadAfterFailedInitStartsReporting() throws Exception {
        String db = Influx.database("metrics_reload_failed_test");
        // A period that is not a number makes init fail.
        Map<String, Object> params = Influx.with(Influx.params(db), "reporter_period", "soon");
        MetricsRegistryAdapter registry = new MetricsRegistryAdapter();
        assertFalse(registry.init("r1", "s1", "n1", params));

        // Reload also works as a first start after a failed init.
        assertTrue(registry.reload("r1", "s1", "n1", Influx.with(params, "reporter_period", "1")));
        registry.counter("hits").inc();
        assertEquals(1, Influx.await(db, "SELECT count FROM hits", v -> v == 1));
    }
}
