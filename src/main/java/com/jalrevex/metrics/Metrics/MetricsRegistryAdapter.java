/*
 * Implements the project's MetricRegistry on top of one Dropwizard registry, configured by a map
 * of string parameters. init() reads feature flags and InfluxDB settings, then connects and
 * configures a client. It starts a periodic InfluxdbReporter on that client and optionally starts
 * the Logback, JVM and Zdb collectors. reload() compares new parameters with the ones it last
 * recorded, key by key and ignoring case. Depending on what changed, it re-runs init() or applies
 * the change to the live client and collectors. Factory methods cache one adapter per name, and
 * every adapter checks started(), which is true only while a reporter exists.
 */
package com.jalrevex.metrics.Metrics;

import com.jalrevex.metrics.Counter;
import com.jalrevex.metrics.Histogram;
import com.jalrevex.metrics.Meter;
import com.jalrevex.metrics.Metric;
import com.jalrevex.metrics.MetricRegistry;
import com.jalrevex.metrics.Timer;
import com.jalrevex.metrics.Zdb.ZdbMBeanCollector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsRegistryAdapter implements MetricRegistry {
    /**
     * The Dropwizard registry behind every adapter; the reporter and the Logback appender use it
     * too.
     */
    private final com.codahale.metrics.MetricRegistry metrics = new com.codahale.metrics.MetricRegistry();
    private static final Logger logger = LoggerFactory.getLogger(MetricsRegistryAdapter.class);
    /**
     * Name-to-adapter cache. putIfAbsent lets callers that race to create the same name end up
     * sharing one adapter.
     */
    private Map<String, Metric> allMetrics = new ConcurrentHashMap<>();
    /**
     * A non-null reporter is what makes started() true.
     */
    private InfluxdbReporter influxdbReporter = null;
    /**
     * The baseline for reload() comparisons. init() sets it first, so it is recorded even when
     * init() then fails or metrics are disabled.
     */
    private Map<String, Object> lastParams = null;

    /**
     * Every value is cast to String, so a non-string value throws and init() returns false.
     * Returning true with metrics disabled leaves no reporter, so started() stays false.
     */
    @Override
    public boolean init(String regionName, String serverName, String nodeName, Map<String, Object> params) {
        lastParams = params;
        InfluxDB influxDB = null;
        try {
            boolean metrics_enabled = true;
            // A missing key means enabled; any value other than "true" (ignoring case) disables
            // metrics.
            String metricsStr = (String)params.get("metrics_enabled");
            if (metricsStr != null) {
                metrics_enabled = metricsStr.equalsIgnoreCase("true");
            }

            if (!metrics_enabled) {
                logger.warn("metrics is not enabled");
                return true;
            }

            // 读取influxdb配置
            String url = (String)params.get("influxdb_url");
            String user = (String)params.get("influxdb_user");
            String pass = (String)params.get("influxdb_pass");

            influxDB = InfluxDBFactory.connect(url, user, pass);
            // setupInfluxDB() has no path that returns false. Its failures are thrown, for example
            // a bad batch number, and land in the catch below.
            if (!setupInfluxDB(influxDB, params)) {
                logger.error("setup influxdb failed");
                return false;
            }

            // 读取reporter配置
            String reporterPeriodStr = (String)params.get("reporter_period");
            // A missing or non-numeric "reporter_period" throws here. The catch below logs it, closes
            // the new client and init returns false. Values below 1 become 1 second.
            Integer reporterPeriod = Integer.parseInt(reporterPeriodStr);
            if (reporterPeriod < 1) {
                reporterPeriod = 1;
            }

            // 开启reporter
            this.stopReporter();
            // The old reporter was stopped just before, so only one runs at a time. Rates are
            // reported per second and durations in milliseconds, and each point carries the
            // region, server and node given here.
            influxdbReporter = InfluxdbReporter.forRegistry(metrics)
                    .convertRatesTo(TimeUnit.SECONDS)
                    .convertDurationsTo(TimeUnit.MILLISECONDS)
                    .withRegion(regionName)
                    .withServer(serverName)
                    .withNode(nodeName)
                    .build(influxDB);
            influxdbReporter.start(reporterPeriod, TimeUnit.SECONDS);

            // 是否开启log统计信息
            boolean logback_enabled = false;
            String logbackStr = (String)params.get("logback_enabled");
            if (logbackStr != null) {
                logback_enabled = logbackStr.equalsIgnoreCase("true");
            }

            // Unlike metrics_enabled, the Logback, JVM and Zdb flags are off when missing and on
            // only for "true".
            if (logback_enabled) {
                MetricsLogbackAdapter.start(metrics);
            }

            // 是否开启jvm统计信息
            boolean jvm_enabled = false;
            String jvmStr = (String)params.get("jvm_enabled");
            if (jvmStr != null) {
                jvm_enabled = jvmStr.equalsIgnoreCase("true");
            }

            if (jvm_enabled) {
                MetricsJVMAdapter.start();
            }

            // 是否开启Zdb统计信息
            boolean zdb_enabled = false;
            String zdbStr = (String)params.get("zdb_enabled");
            if (zdbStr != null) {
                zdb_enabled = zdbStr.equalsIgnoreCase("true");
            }

            if (zdb_enabled) {
                String zdb_tables = (String)params.get("zdb_tables");
                // The tables come as one comma-separated string; see splitZdbTables().
                String[] tables = splitZdbTables(zdb_tables);
                ZdbMBeanCollector.start(tables);
            }

            return true;
        } catch (Exception e) {
            logger.error("exception at MetricsRegistryAdapter init, message: {}", e.getMessage());
            // The new client is closed only when the current reporter does not use it. If a step
            // after the reporter is built throws, for example ZdbMBeanCollector.start(), the
            // reporter keeps running on that client and started() is true even though init()
            // returns false.
            if (influxDB != null && (influxdbReporter == null || influxdbReporter.getInfluxDB() != influxDB)) {
                influxDB.close();
            }
            return false;
        }
    }

    /**
     * Gzip and batching are on only for "true", ignoring case. The database and retention policy
     * are passed on as they are, null included.
     */
    private boolean setupInfluxDB(InfluxDB influxDB, Map<String, Object> params) {
        boolean enable_gzip = false;
        String gzip = (String)params.get("influxdb_gzip");
        if (gzip != null && gzip.equalsIgnoreCase("true"))
        {
            enable_gzip = true;
        }

        boolean enable_batch = false;
        String batch = (String)params.get("influxdb_batch");
        if (batch != null && batch.equalsIgnoreCase("true"))
        {
            enable_batch = true;
        }

        influxDB.setLogLevel(InfluxDB.LogLevel.NONE);

        String db = (String)params.get("influxdb_db");
        influxDB.setDatabase(db);

        String retention_policy = (String)params.get("influxdb_retention_policy");
        influxDB.setRetentionPolicy(retention_policy);

        if (enable_gzip)
        {
            influxDB.enableGzip();
        }
        else
        {
            influxDB.disableGzip();
        }

        if (enable_batch)
        {
            // An active batch is left as it is, so its size and interval are not changed here.
            // reload() instead treats changes to these keys as a full restart with a new client.
            if (!influxDB.isBatchEnabled())
            {
                String batchCountStr = (String)params.get("influxdb_batch_count");
                String batchTimeStr = (String)params.get("influxdb_batch_time");

                // A missing or non-numeric value throws here, and the exception goes up to
                // init()'s catch.
                Integer batch_count = Integer.parseInt(batchCountStr);
                Integer batch_time = Integer.parseInt(batchTimeStr);

                // Values are clamped to at least 1 point and 100 ms, so "0" and "50" become 1 and
                // 100.
                if (batch_count < 1) {
                    batch_count = 1;
                }

                if (batch_time < 100) {
                    batch_time = 100;
                }

                // Errors from batched writes reach only this handler, which logs the message at
                // warn level.
                influxDB.enableBatch(batch_count, batch_time, TimeUnit.MILLISECONDS, Executors.defaultThreadFactory(), (points, ex) -> logger.warn("influxdb exception: {}", ex.getMessage()));
            }
        }
        else
        {
            if (influxDB.isBatchEnabled())
            {
                influxDB.disableBatch();
            }
        }

        return true;
    }

    /**
     * Checks run in this order: a change to metrics_enabled, then the not-started case, then keys
     * that need a new client, then changes applied live. Each early branch records the new params
     * itself. An exception leaves lastParams unchanged, so the next reload compares against the
     * same old values and finds the same differences again.
     */
    @Override
    public boolean reload(String region, String server, String node, Map<String, Object> params) {
        try {
            if (lastParams == null) {
                logger.warn("last params is null, can't reload metrics");
                return false;
            }

            // 判断是否需要重启服务
            if (this.isParamSame(params, "metrics_enabled") == false) {
                lastParams = params;
                boolean metrics_enabled = true;
                String metricsStr = (String)params.get("metrics_enabled");
                if (metricsStr != null) {
                    metrics_enabled = metricsStr.equalsIgnoreCase("true");
                }

                if (metrics_enabled) {
                    logger.warn("restart metrics service");
                    stopReporter();
                    return this.init(region, server, node, params);
                } else {
                    logger.warn("stop metrics service");
                    stopReporter();
                    return true;
                }
            }

            // While disabled, other keys are only recorded; the next init() picks them up. Enabled
            // but not started means init() failed, so it runs again with these params.
            if (!this.started()) {
                logger.info("reload metrics config when service not started");
                lastParams = params;
                String metricsStr = (String)params.get("metrics_enabled");
                if (metricsStr == null || metricsStr.equalsIgnoreCase("true")) {
                    return this.init(region, server, node, params);
                }
                return true;
            }

            // 判断是否需要重启influxdb reporter
            boolean needReset = false;
            // These keys are fixed once the client is connected and batching or the reporter
            // period is set up, so any change among them rebuilds everything through init().
            String[] resetParams = {"influxdb_url", "influxdb_user", "influxdb_pass",
                    "influxdb_batch", "influxdb_batch_count", "influxdb_batch_time",
                    "reporter_period"};
            for (String item : resetParams) {
                if (isParamSame(params, item) == false) {
                    needReset = true;
                    break;
                }
            }

            if (needReset) {
                lastParams = params;
                logger.warn("restart exist influxdb reporter");
                stopReporter();
                // init() also calls the Logback, JVM and Zdb start methods again for every flag
                // that is "true", not only for the ones that changed.
                return this.init(region, server, node, params);
            }

            // 动态改变influxdb配置
            InfluxDB influxDB = influxdbReporter != null ? influxdbReporter.getInfluxDB() : null;
            if (influxDB == null) {
                lastParams = params;
                logger.error("influxdb is null");
                return false;
            }

            // 有差异才重新设置
            if (!isParamSame(params, "influxdb_db")) {
                influxDB.setDatabase((String)params.get("influxdb_db"));
            }

            if (!isParamSame(params, "influxdb_retention_policy")) {
                influxDB.setRetentionPolicy((String) params.get("influxdb_retention_policy"));
            }

            if (!this.isParamSame(params, "influxdb_gzip")) {
                String gzip = (String) params.get("influxdb_gzip");
                boolean enable = gzip != null && gzip.equalsIgnoreCase("true");

                if (enable) {
                    influxDB.enableGzip();
                }
                else
                {
                    influxDB.disableGzip();
                }
            }

            // Turning Logback on builds a new appender through start(); turning it off detaches
            // the one held through stop().
            if (!this.isParamSame(params, "logback_enabled")) {
                boolean logback_enabled = false;
                String logbackStr = (String) params.get("logback_enabled");
                if (logbackStr != null) {
                    logback_enabled = logbackStr.equalsIgnoreCase("true");
                }

                if (logback_enabled) {
                    MetricsLogbackAdapter.start(metrics);
                } else {
                    MetricsLogbackAdapter.stop();
                }
            }

            if (!this.isParamSame(params, "jvm_enabled")) {
                boolean jvm_enabled = false;
                String jvmStr = (String)params.get("jvm_enabled");
                if (jvmStr != null) {
                    jvm_enabled = jvmStr.equalsIgnoreCase("true");
                }

                if (jvm_enabled) {
                    MetricsJVMAdapter.start();
                } else {
                    MetricsJVMAdapter.stop();
                }
            }

            // Set when start() has just received the current table list, so the same list is not
            // sent again through reload().
            boolean zdbRestarted = false;

            if (!this.isParamSame(params, "zdb_enabled")) {
                boolean zdb_enabled = false;
                String zdbStr = (String)params.get("zdb_enabled");
                if (zdbStr != null) {
                    zdb_enabled = zdbStr.equalsIgnoreCase("true");
                }

                if (zdb_enabled) {
                    String zdb_tables = (String)params.get("zdb_tables");
                    String[] tables = splitZdbTables(zdb_tables);
                    ZdbMBeanCollector.start(tables);
                    zdbRestarted = true;
                } else {
                    ZdbMBeanCollector.stop();
                }
            }

            // When zdb_enabled changes to false and the tables change as well, stop() runs first
            // and reload() then still receives the new list.
            if (!zdbRestarted) {
                if (!this.isParamSame(params, "zdb_tables")) {
                    String zdb_tables = (String) params.get("zdb_tables");
                    String[] tables = splitZdbTables(zdb_tables);
                    ZdbMBeanCollector.reload(tables);
                }
            }
        } catch (Exception e) {
            logger.error("exception on reload metrics config, message: {}", e.getMessage());
            return false;
        }

        // The new params become the baseline only after every live change has been applied.
        lastParams = params;
        return true;
    }

    /**
     * Comparison ignores case, and null matches only null. "True" and "true" are the same, while
     * null and "" differ. Without a baseline every key counts as changed.
     */
    private boolean isParamSame(Map<String, Object> params, String item) {
        if (lastParams == null) {
            logger.error("lastParmas is null, item {}", item);
            return false;
        }

        String left = (String)lastParams.get(item);
        String right = (String)params.get(item);
        if (left == null) {
            return right == null;
        }
        return left.equalsIgnoreCase(right);
    }

    @Override
    public boolean started() {
        // Adapters check this before every update or read, so stopping the reporter makes them all
        // inert.
        return influxdbReporter != null;
    }

    /**
     * Gets or creates a counter. A name cached under another type returns null. Dropwizard also
     * throws when the name exists in its registry under another type; that exception, or a failed
     * cast when a racing caller cached another type first, is logged and null is returned.
     */
    @Override
    public Counter counter(String name) {
        if (allMetrics.containsKey(name)) {
            Metric metric = allMetrics.get(name);
            if (metric instanceof Counter) {
                return (Counter) metric;
            } else {
                logger.warn("duplicated metrics for name {}, request create or get for type Counter, exist {}", name, metric);
                return null;
            }
        } else {
            try {
                com.codahale.metrics.Counter counter = metrics.counter(name);
                MetricsCounterAdapter counterAdapter = new MetricsCounterAdapter(counter, this);
                Metric existing = allMetrics.putIfAbsent(name, counterAdapter);
                return existing != null ? (Counter) existing : counterAdapter;
            } catch (Exception e) {
                logger.error("exception on counter, {}", e.getMessage());
                return null;
            }
        }
    }

    /**
     * Same get-or-create rules as counter(), for histograms.
     */
    @Override
    public Histogram histogram(String name) {
        if (allMetrics.containsKey(name)) {
            Metric metric = allMetrics.get(name);
            if (metric instanceof Histogram) {
                return (Histogram) metric;
            } else {
                logger.warn("duplicated metrics for name {}, request create or get for type Histogram, exist {}", name, metric);
                return null;
            }
        } else {
            try {
                com.codahale.metrics.Histogram histogram = metrics.histogram(name);
                MetricsHistogramAdapter histogramAdapter = new MetricsHistogramAdapter(histogram, this);
                Metric existing = allMetrics.putIfAbsent(name, histogramAdapter);
                return existing != null ? (Histogram) existing : histogramAdapter;
            } catch (Exception e) {
                logger.error("exception on histogram, {}", e.getMessage());
                return null;
            }
        }
    }

    /**
     * Same get-or-create rules as counter(), for meters.
     */
    @Override
    public Meter meter(String name) {
        if (allMetrics.containsKey(name)) {
            Metric metric = allMetrics.get(name);
            if (metric instanceof Meter) {
                return (Meter) metric;
            } else {
                logger.warn("duplicated metrics for name {}, request create or get for type Meter, exist {}", name, metric);
                return null;
            }
        } else {
            try {
                com.codahale.metrics.Meter meter = metrics.meter(name);
                MetricsMeterAdapter metricsMeterAdapter = new MetricsMeterAdapter(meter, this);
                Metric existing = allMetrics.putIfAbsent(name, metricsMeterAdapter);
                return existing != null ? (Meter) existing : metricsMeterAdapter;
            } catch (Exception e) {
                logger.error("exception on meter, {}", e.getMessage());
                return null;
            }
        }
    }

    /**
     * Same get-or-create rules as counter(), for timers.
     */
    @Override
    public Timer timer(String name) {
        if (allMetrics.containsKey(name)) {
            Metric metric = allMetrics.get(name);
            if (metric instanceof Timer) {
                return (Timer) metric;
            } else {
                logger.warn("duplicated metrics for name {}, request create or get for type Timer, exist {}", name, metric);
                return null;
            }
        } else {
            try {
                com.codahale.metrics.Timer timer = metrics.timer(name);
                MetricsTimerAdapter timerAdapter = new MetricsTimerAdapter(timer, this);
                Metric existing = allMetrics.putIfAbsent(name, timerAdapter);
                return existing != null ? (Timer) existing : timerAdapter;
            } catch (Exception e) {
                logger.error("exception on timer, {}", e.getMessage());
                return null;
            }
        }
    }

    /**
     * The result comes only from the Dropwizard registry, so a name missing from the cache but
     * present there, for example a Logback meter, is still removed and gives true.
     */
    @Override
    public boolean remove(String name) {
        if (!allMetrics.containsKey(name)) {
            logger.warn("can't find metric for name {}", name);
        } else {
            allMetrics.remove(name);
        }

        try {
            return metrics.remove(name);
        } catch (Exception e) {
            logger.error("exception on remove {}, {}", name, e.getMessage());
            return false;
        }
    }

    /**
     * An unknown name gives false; otherwise the result comes from the metric's own enable().
     */
    @Override
    public boolean enable(String name) {
        if (!allMetrics.containsKey(name)) {
            logger.info("metric {} not exist", name);
            return false;
        }

        return allMetrics.get(name).enable();
    }

    @Override
    public boolean disable(String name) {
        if (!allMetrics.containsKey(name)) {
            logger.info("metric {} not exist", name);
            return false;
        }

        return allMetrics.get(name).disable();
    }

    /**
     * Stopping the reporter and dropping the reference makes started() false.
     */
    private void stopReporter() {
        if (influxdbReporter != null) {
            influxdbReporter.stop();
            influxdbReporter = null;
        }
    }

    /**
     * Null or empty gives an empty array, and each item is trimmed. "a, b ,c" gives [a, b, c],
     * "a,,b" keeps an empty middle item, and "a," gives [a] because split drops trailing empty
     * items.
     */
    private String[] splitZdbTables(String tables) {
        if (tables == null || tables.isEmpty()) {
            return new String[0];
        }

        String[] items = tables.split(",");
        for (int i = 0; i < items.length; ++i) {
            items[i] = items[i].trim();
        }

        return items;
    }
}
