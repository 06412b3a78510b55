package com.jalrevex.metrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.DoublePredicate;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;

/**
 * The InfluxDB that the tests read back from; its URL comes from the setting influxdb.url.
 */
final class Influx {
    static final String URL = System.getProperty("influxdb.url", "http://127.0.0.1:8086");
    /**
     * One client, shared by every test class.
     */
    private static final InfluxDB client = InfluxDBFactory.connect(URL);

    /** A new, empty database. */
    static String database(String name) {
        // Dropping first clears points left by an earlier run, which could otherwise pass an await
        // early.
        client.query(new Query("DROP DATABASE " + name));
        client.query(new Query("CREATE DATABASE " + name));
        return name;
    }

    /** The params of a registry that reports every second into db. */
    static Map<String, Object> params(String db) {
        Map<String, Object> params = new HashMap<>();
        params.put("influxdb_url", URL);
        params.put("influxdb_user", "test");
        params.put("influxdb_db", db);
        params.put("reporter_period", "1");
        return params;
    }

    static Map<String, Object> with(Map<String, Object> params, String key, String value) {
        // Returns a copy, so the caller's map, often reused as a base, stays unchanged.
        Map<String, Object> changed = new HashMap<>(params);
        changed.put(key, value);
        return changed;
    }

    /** Rows of the first series, times in epoch milliseconds. */
    static List<List<Object>> rows(String db, String query) {
        QueryResult result = client.query(new Query(query, db), TimeUnit.MILLISECONDS);
        // The first statement's result; series is null when the query matched nothing, which gives
        // no rows.
        List<QueryResult.Series> series = result.getResults().get(0).getSeries();
        return series == null ? List.of() : series.get(0).getValues();
    }

    /** The first value after time in the last row, or NaN when there is none. */
    static double value(String db, String query) {
        List<List<Object>> rows = rows(db, query);
        // Column 0 is the time, so column 1 is the first selected value.
        return rows.isEmpty() ? Double.NaN : ((Number) rows.get(rows.size() - 1).get(1)).doubleValue();
    }

    /** Polls value(db, query) for up to 10 s until it passes until; returns the last value seen. */
    static double await(String db, String query, DoublePredicate until) throws InterruptedException {
        double value = value(db, query);
        // 100 tries of 100 ms is about 10 s; the last value comes back even if it never passed, so
        // callers assert on it.
        for (int i = 0; i < 100 && !until.test(value); i++) {
            Thread.sleep(100);
            value = value(db, query);
        }
        return value;
    }
}
