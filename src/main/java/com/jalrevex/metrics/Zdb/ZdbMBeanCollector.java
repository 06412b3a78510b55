/*
 * Starts, stops and drives the zdb collectors against the platform MBean server. start hands the
 * same server to each collector, and hands it to the table collector only when a non-empty table
 * list is given. report calls the collectors in a fixed order, and each one returns on its own
 * when it holds no state, so one collector that failed to start doesn't stop the others from
 * reporting.
 */
package com.jalrevex.metrics.Zdb;

import com.jalrevex.metrics.Reporter;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZdbMBeanCollector {
    private static Logger logger = LoggerFactory.getLogger(ZdbMBeanCollector.class);

    private static MBeanServer mBeanServer = null;

    public static void start(String[] tables) {
        mBeanServer = ManagementFactory.getPlatformMBeanServer();

        ConcurrentEnvCollector.start(mBeanServer);
        ZdbTransCollector.start(mBeanServer);
        CheckpointCollector.start(mBeanServer);

        if (tables != null && tables.length > 0) {
            ZdbTablesCollector.start(mBeanServer, tables);
        }
    }

    public static void stop() {
        ConcurrentEnvCollector.stop();
        ZdbTransCollector.stop();
        CheckpointCollector.stop();
        ZdbTablesCollector.stop();
        mBeanServer = null;
    }

    public static void reload(String[] tables) {
        // Hands on this collector's server, so tables given after a start with none are monitored.
        // Called before start or after stop, the server is null and the query fails inside its catch.
        ZdbTablesCollector.start(mBeanServer, tables);
    }

    public static void report(long timestamp, Reporter reporter) {
        // The server is null before start and after stop, so report sends nothing then.
        if (mBeanServer == null) {
            return;
        }

        try {
            ConcurrentEnvCollector.report(timestamp, reporter);
            ZdbTransCollector.report(timestamp, reporter);
            CheckpointCollector.report(timestamp, reporter);
            ZdbTablesCollector.report(timestamp, reporter);
        } catch (Exception e) {
            logger.warn("ZdbMBeanCollector report exception, {}", e.getMessage());
        }
    }
}
