/*
 * Reads transaction and deadlock counts from the zdb MBean over JMX and passes them to a Reporter.
 * start resolves the single bean once and keeps it, with the server, in static fields, and clears
 * both when the query finds nothing. report reads four attributes on each call and returns at once
 * until both fields are set.
 */
package com.jalrevex.metrics.Zdb;

import com.jalrevex.metrics.Reporter;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ZdbTransCollector {
    private static final Logger logger = LoggerFactory.getLogger(ZdbTransCollector.class);

    private static MBeanServer mBeanServer = null;
    private static ObjectName zdbBean = null;

    /**
     * 设置ObjectName
     * @param server
     */
    static void start(MBeanServer server) {
        mBeanServer = server;

        try {
            // The name has no wildcard, so the set holds at most one entry, and the null query
            // expression adds no further condition.
            Set<ObjectName> mBeans = mBeanServer.queryNames(new ObjectName("limax.zdb:type=Zdb,name=Zdb"), null);
            if (mBeans == null || mBeans.size() == 0) {
                logger.warn("can't find zdb Transactions MBeans");
                stop();
                return;
            }

            logger.info("find Zdb transaction mbeans");
            // The set is non-empty here, so the first element of its array is the single matched
            // bean.
            zdbBean = mBeans.toArray(new ObjectName[0])[0];
            if (zdbBean == null) {
                logger.warn("can't find zdb mbean object");
                stop();
            }
        } catch (Exception e) {
            // Only the message is logged, and the fields keep their values, so report's null check
            // decides whether it reads.
            logger.warn("exception on ZdbTransCollector start, {}", e.getMessage());
        }
    }

    /**
     * 停止
     */
    static void stop() {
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

        final String reportName = "zdb_transaction_counter";
        try {
            // A missing attribute or a value that is not a Long throws, and after logging the
            // whole report is skipped for this call.
            Long deadLockCount = (Long)mBeanServer.getAttribute(zdbBean, "DeadlockCount");
            Long transactionCount = (Long)mBeanServer.getAttribute(zdbBean, "TransactionCount");
            Long transactionFalse = (Long)mBeanServer.getAttribute(zdbBean, "TransactionFalse");
            Long transactionException = (Long)mBeanServer.getAttribute(zdbBean, "TransactionException");

            logger.info("zdb  deadLockCount {}, transactionCount {}, transactionFalse {}, transactionException {}",
                    deadLockCount, transactionCount, transactionFalse, transactionException);
            // The four counts are passed as read, with the caller's timestamp, under the fixed
            // name zdb_transaction_counter.
            reporter.reportZdbTransactions(timestamp, reportName, deadLockCount,
                    transactionCount, transactionFalse, transactionException);
        } catch (Exception e) {
            logger.warn("exception on ZdbTransCollector report, {}", e.getMessage());
        }
    }
}
