/*
 * Starts reporting from region, server and node names and a params map, redoes it on reload, and
 * hands out named metrics that can be removed, enabled or disabled by name.
 */
package com.jalrevex.metrics;

import java.util.Map;

public interface MetricRegistry {
    boolean init(String regionName, String serverName, String nodeName, Map<String, Object> params);

    boolean reload(String region, String server, String node, Map<String, Object> params);

    boolean started();

    Counter counter(String name);

    Histogram histogram(String name);

    Meter meter(String name);

    Timer timer(String name);

    boolean remove(String name);

    boolean enable(String name);

    boolean disable(String name);
}
