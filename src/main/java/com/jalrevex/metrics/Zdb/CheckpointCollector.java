/*
 * Reads the zdb checkpoint counters and cumulative times from one JMX MBean on the server it is
 * given, and passes them to a Reporter. start resolves the bean once and keeps it, with the
 * server, in static fields. report reads the attributes on every call and does nothing until start
 * has set both fields. stop clears both fields, so later reports return at once.
 */
package com.jalrevex.metrics.Zdb;

import com.jalrevex.metrics.Reporter;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckpointCollector {
    private static final Logger logger = LoggerFactory.getLogger(CheckpointCollector.class);

    /**
     * Both fields are set by start and cleared by stop, and report only reads when neither is
     * null.
     */
    private static MBeanServer mBeanServer = null;
    private static ObjectName zdbBean = null;

    /**
     * 设置ObjectName
     * @param server
     */
    public static void start(MBeanServer server) {
        mBeanServer = server;
        try {
            // The name has no wildcard, so the query can match only that exact bean, and the null
            // query expression adds no further filter.
            Set<ObjectName> mBeans = mBeanServer.queryNames(new ObjectName("limax.zdb:type=Zdb,name=Checkpoint"), null);
            if (mBeans == null || mBeans.size() == 0) {
                logger.warn("can't find zdb checkpoint MBeans");
                // stop clears the server as well as the bean, so report returns at once instead of
                // reading from a bean that isn't registered.
                stop();
                return;
            }

            logger.info("find Zdb checkpoint mbeans");
            // The set is known to be non-empty here, and with an exact-name query it holds one
            // entry, so the first element of its array is that bean.
            zdbBean = mBeans.toArray(new ObjectName[0])[0];
            if (zdbBean == null) {
                logger.warn("can't find zdb checkpoint mbean object");
                stop();
            }
        } catch (Exception e) {
            // An exception is only logged and the fields keep whatever values they have, so
            // report's null check decides whether reading goes ahead.
            logger.warn("exception on CheckpointCollector start, {}", e.getMessage());
        }
    }

    /**
     * 清空ObjectName
     */
    public static void stop() {
        mBeanServer = null;
        zdbBean = null;
    }

    /**
     * 上报
     * @param timestamp
     * @param reporter
     */
    static void report(long timestamp, Reporter reporter) {
        if (mBeanServer == null || zdbBean == null) {
            return;
        }

        final String reportName = "zdb_checkpoint_counter";
        try {
            // Each attribute is cast to the boxed type the reporter call takes, so a missing
            // attribute or a type mismatch throws, and the whole report is skipped for this call.
            Integer checkpoint = (Integer)mBeanServer.getAttribute(zdbBean, "CountCheckpoint");
            Long marshalN = (Long)mBeanServer.getAttribute(zdbBean, "CountMarshalN");
            Long marshal0 = (Long)mBeanServer.getAttribute(zdbBean, "CountMarshal0");
            Long flush = (Long)mBeanServer.getAttribute(zdbBean, "CountFlush");
            Long snapshot = (Long)mBeanServer.getAttribute(zdbBean, "CountSnapshot");

            Long totalTimeMarshalN = (Long)mBeanServer.getAttribute(zdbBean, "TotalTimeMarshalN");
            Long totalTimeSnapshot = (Long)mBeanServer.getAttribute(zdbBean, "TotalTimeSnapshot");
            Long totalTimeFlush = (Long)mBeanServer.getAttribute(zdbBean, "TotalTimeFlush");
            Long totalTimeCheckpoint = (Long)mBeanServer.getAttribute(zdbBean, "TotalTimeCheckpoint");

            logger.info("zdb checkpoint {}, marshalN {}, marshal0 {}, flush {}, snapshot {}, totalTimeMarshalN {}, "
                    + "totalTimeSnapshot {}, totalTimeFlush {}, totalTimeCheckpoint {}",
                    checkpoint, marshalN, marshal0, flush, snapshot, totalTimeMarshalN,
                    totalTimeSnapshot, totalTimeFlush, totalTimeCheckpoint);
            // All nine values go out in one reporter call, stamped with the caller's timestamp.
            reporter.reportZdbCheckpoints(timestamp, reportName, checkpoint, marshalN, marshal0,
                    flush, snapshot, totalTimeMarshalN, totalTimeSnapshot, totalTimeFlush, totalTimeCheckpoint);
        } catch (Exception e) {
            logger.warn("exception on ZdbTransCollector report, {}", e.getMessage());
        }
    }
}
