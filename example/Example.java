/*
 * Fills Zdb bean attributes and starts a registry that reports every second to InfluxDB, with JVM,
 * logback and Zdb collection on. It records a few values in each of the four metric types and
 * prints what they read once reporting has run. Then it reloads with metrics switched off, which
 * stops reporting.
 */
import com.jalrevex.metrics.Counter;
import com.jalrevex.metrics.Histogram;
import com.jalrevex.metrics.Meter;
import com.jalrevex.metrics.Timer;
import com.jalrevex.metrics.Metrics.MetricsRegistryAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import limax.zdb.ZdbEngineStandIn;

/**
 * Records a counter, a histogram, a meter and a timer, with JVM, logback and Zdb collection on, and
 * reports them every second to the local InfluxDB database "metrics_example". The Zdb beans come
 * from the stand-in in stubs/.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Every pool gets the same attribute values; the zdb_tables param below names role and
        // item, the two tables filled here.
        for (String pool : new String[] { "limax.zdb.core", "limax.zdb.scheduler", "limax.zdb.checkpoint" }) {
            ZdbEngineStandIn.pool(pool).set("TaskCount", 120).set("CompletedTaskCount", 118).set("ActiveCount", 2).set("PoolSize", 4);
        }
        ZdbEngineStandIn.zdb().set("TransactionCount", 500).set("TransactionFalse", 3).set("DeadlockCount", 1);
        ZdbEngineStandIn.checkpoint().set("CountCheckpoint", 7).set("CountFlush", 7).set("TotalTimeCheckpoint", 42);
        ZdbEngineStandIn.table("role").set("CacheSize", 64).set("CountGet", 900).set("CountGetMiss", 12);
        ZdbEngineStandIn.table("item").set("CacheSize", 256).set("CountAdd", 300).set("CountRemove", 20);

        Map<String, Object> params = new HashMap<>();
        // The influxdb.url system property overrides the local default.
        params.put("influxdb_url", System.getProperty("influxdb.url", "http://127.0.0.1:8086"));
        params.put("influxdb_user", "example");
        params.put("influxdb_db", "metrics_example");
        params.put("reporter_period", "1");
        params.put("jvm_enabled", "true");
        params.put("logback_enabled", "true");
        params.put("zdb_enabled", "true");
        params.put("zdb_tables", "role, item");

        MetricsRegistryAdapter registry = new MetricsRegistryAdapter();
        // A false init leaves the registry stopped, so every metric below would drop its records
        // and read zero; exiting with status 1 avoids printing those zeros.
        if (!registry.init("eu", "game1", "node1", params)) {
            System.err.println("init failed");
            System.exit(1);
        }

        // logins reads 5: inc() adds 1 and inc(4) adds 4.
        Counter logins = registry.counter("example_logins");
        logins.inc();
        logins.inc(4);
        Histogram packetSize = registry.histogram("example_packet_size");
        // Three updates give count 3, min 120 and max 960.
        for (long size : new long[] { 120, 480, 960 }) {
            packetSize.update(size);
        }
        Meter requests = registry.meter("example_requests");
        requests.mark();
        requests.mark(9);
        // The timer gets three durations: 15 ms, 40 ms and about 20 ms, measured by the context
        // around the sleep.
        Timer latency = registry.timer("example_latency");
        latency.update(15, TimeUnit.MILLISECONDS);
        latency.update(40, TimeUnit.MILLISECONDS);
        Timer.Context context = latency.time();
        Thread.sleep(20);
        context.stop();

        // Waits past two one-second report periods so the values reach InfluxDB before they are
        // printed.
        Thread.sleep(2500);
        System.out.printf("example_logins count=%d%n", logins.getCount());
        System.out.printf("example_packet_size count=%d min=%d median=%.0f max=%d%n",
                packetSize.getCount(), packetSize.getMin(), packetSize.getMedian(), packetSize.getMax());
        System.out.printf("example_requests count=%d%n", requests.getCount());
        // The timer max is divided by 1e6 to print nanoseconds as milliseconds, here 40.0 unless
        // the timed sleep ran longer.
        System.out.printf("example_latency count=%d max=%.1f ms%n", latency.getCount(), latency.getMax() / 1e6);

        // A copy keeps the map given to init unchanged.
        params = new HashMap<>(params);
        params.put("metrics_enabled", "false");
        registry.reload("eu", "game1", "node1", params);
    }
}
