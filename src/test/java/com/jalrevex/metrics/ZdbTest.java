/*
 * Tests that Zdb engine figures, registered as MBeans by ZdbEngineStandIn, are read and written to
 * InfluxDB. The tests also cover the chosen table list and reloads that switch tables, turn Zdb
 * collection off and turn it back on. Beans are filled once before all tests and shared by them,
 * so each test writes to its own database and waits on Influx queries rather than on the registry.
 */
package com.jalrevex.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.metrics.Metrics.MetricsRegistryAdapter;

import java.util.Map;

import limax.zdb.ZdbEngineStandIn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZdbTest {
    /**
     * Filled in with a table name by String.format; for example, t1 yields a query ending in
     * "table"='t1'.
     */
    static final String TABLE_GETS = "SELECT countGet FROM zdb_table_counter WHERE \"table\"='%s'";

    @BeforeAll
    static void registerBeans() {
        // Each value is distinct so an assertion can tell which bean and attribute a field came
        // from; for example, TaskCount is 11, 12 or 13 by pool.
        ZdbEngineStandIn.pool("limax.zdb.core").set("TaskCount", 11).set("PoolSize", 4);
        ZdbEngineStandIn.pool("limax.zdb.scheduler").set("TaskCount", 12).set("ActiveCount", 1);
        ZdbEngineStandIn.pool("limax.zdb.checkpoint").set("TaskCount", 13).set("CompletedTaskCount", 9);
        ZdbEngineStandIn.zdb().set("TransactionCount", 500).set("DeadlockCount", 2);
        ZdbEngineStandIn.checkpoint().set("CountCheckpoint", 7).set("TotalTimeFlush", 70);
        ZdbEngineStandIn.table("t1").set("CountGet", 101).set("CacheSize", 64);
        ZdbEngineStandIn.table("t2").set("CountGet", 102);
        ZdbEngineStandIn.table("t3").set("CountGet", 103);
    }

    /**
     * init must report true, or the test fails before any query runs.
     */
    static MetricsRegistryAdapter start(Map<String, Object> params) {
        MetricsRegistryAdapter registry = new MetricsRegistryAdapter();
        assertTrue(registry.init("r1", "s1", "n1", params));
        return registry;
    }

    static Map<String, Object> zdbParams(String db, String tables) {
        return Influx.with(Influx.with(Influx.params(db), "zdb_enabled", "true"), "zdb_tables", tables);
    }

    /**
     * All countGet values set above are positive, so the v > 0 condition only accepts a real
     * reading.
     */
    static double tableGets(String db, String table) throws InterruptedException {
        return Influx.await(db, String.format(TABLE_GETS, table), v -> v > 0);
    }

    @Test
    void zdbBeansReachInflux() throws Exception {
        String db = Influx.database("metrics_zdb_test");
        // The table list has spaces around its names; the assertions still expect t1 and t2 to be
        // reported.
        start(zdbParams(db, " t1 , t2"));

        assertEquals(500, Influx.await(db, "SELECT transactionCount FROM zdb_transaction_counter", v -> v > 0));
        assertEquals(2, Influx.value(db, "SELECT deadLockCount FROM zdb_transaction_counter"));
        assertEquals(7, Influx.value(db, "SELECT checkpoint FROM zdb_checkpoint_counter"));
        assertEquals(70, Influx.value(db, "SELECT totalTimeFlush FROM zdb_checkpoint_counter"));
        assertEquals(4, Influx.value(db, "SELECT poolSize FROM threadpool_zdb_core"));
        assertEquals(12, Influx.value(db, "SELECT taskCount FROM threadpool_zdb_scheduler"));
        assertEquals(9, Influx.value(db, "SELECT completeTaskCount FROM threadpool_zdb_checkpoint"));
        assertEquals(101, tableGets(db, "t1"));
        assertEquals(64, Influx.value(db, "SELECT cacheSize FROM zdb_table_counter WHERE \"table\"='t1'"));
        assertEquals(102, tableGets(db, "t2"));
    }

    @Test
    void tableSelection() throws Exception {
        String all = Influx.database("metrics_zdb_all_test");
        // With --ALL--, t3 is expected too, though it is never named.
        start(zdbParams(all, "--ALL--"));
        assertEquals(101, tableGets(all, "t1"));
        assertEquals(102, tableGets(all, "t2"));
        assertEquals(103, tableGets(all, "t3"));

        // A table with no bean is skipped; the ones after it keep their own values.
        String named = Influx.database("metrics_zdb_named_test");
        start(zdbParams(named, "t1, missing, t3"));
        assertEquals(101, tableGets(named, "t1"));
        assertEquals(103, tableGets(named, "t3"));
        // NaN here means t2, which is not listed, has no points at all.
        assertTrue(Double.isNaN(Influx.value(named, String.format(TABLE_GETS, "t2"))));
    }

    @Test
    void reloadSwitchesTablesAndStopsZdb() throws Exception {
        String db = Influx.database("metrics_zdb_reload_test");
        Map<String, Object> params = zdbParams(db, "t1");
        MetricsRegistryAdapter registry = start(params);
        // This counter is not a Zdb metric, so its points show whether reporting goes on after Zdb
        // is turned off.
        registry.counter("alive").inc();
        assertEquals(101, tableGets(db, "t1"));

        params = Influx.with(params, "zdb_tables", "t2");
        assertTrue(registry.reload("r1", "s1", "n1", params));
        assertEquals(102, tableGets(db, "t2"));
        // A flat count of t1 points shows the reload dropped t1 instead of adding t2 beside it.
        assertUnchanged(db, "SELECT count(countGet) FROM zdb_table_counter WHERE \"table\"='t1'");

        params = Influx.with(params, "zdb_enabled", "false");
        assertTrue(registry.reload("r1", "s1", "n1", params));
        // Gives any write already underway time to land before the two readings are compared.
        Thread.sleep(1500);
        assertUnchanged(db, "SELECT count(transactionCount) FROM zdb_transaction_counter");
        // More than 3 points for alive shows the registry still reports after Zdb stops.
        assertTrue(Influx.await(db, "SELECT count(count) FROM alive", v -> v > 3) > 3);

        // Restarted with no tables, a later table list still starts table collection.
        params = Influx.with(Influx.with(params, "zdb_enabled", "true"), "zdb_tables", "");
        // Zdb is back on but selects no tables; the next reload must still start table collection
        // for t3.
        assertTrue(registry.reload("r1", "s1", "n1", params));
        assertTrue(registry.reload("r1", "s1", "n1", Influx.with(params, "zdb_tables", "t3")));
        assertEquals(103, tableGets(db, "t3"));
    }

    /**
     * Reads the query twice, 2.5 s apart; equal results are taken to mean no new points arrived in
     * that span.
     */
    static void assertUnchanged(String db, String query) throws InterruptedException {
        double before = Influx.value(db, query);
        Thread.sleep(2500);
        assertEquals(before, Influx.value(db, query));
    }
}
