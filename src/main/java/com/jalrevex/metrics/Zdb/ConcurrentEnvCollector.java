/*
 * Reports thread-pool task counts and sizes for three named zdb concurrency environments found
 * over JMX. start queries every ConcurrentEnvironment bean and matches each bean's name to a fixed
 * slot. It keeps the resolved names in an array parallel to the bean-name and report-name tables,
 * and if any slot stays empty it clears its state so that nothing is reported. start, stop and
 * report are synchronized on the class, so report never reads the array while start is still
 * filling it.
 */
package com.jalrevex.metrics.Zdb;

import com.jalrevex.metrics.Reporter;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConcurrentEnvCollector {
    private static Logger logger = LoggerFactory.getLogger(ConcurrentEnvCollector.class);

    /**
     * These two arrays are parallel: the bean resolved for beanNames[i] is reported under
     * reportNames[i], so both must keep the same length and order.
     */
    private static final String[] beanNames = new String[] { "limax.zdb.core", "limax.zdb.scheduler", "limax.zdb.checkpoint" };
    private static final String[] reportNames = new String[] { "threadpool_zdb_core", "threadpool_zdb_scheduler", "threadpool_zdb_checkpoint" };

    private static MBeanServer mBeanServer = null;
    private static ObjectName[] mBeanNames = null;

    /**
     * 设置ObjectName
     * @param server
     */
    static synchronized void start(MBeanServer server) {
        mBeanServer = server;
        try {
            Set<ObjectName> mBeans = mBeanServer.queryNames(new ObjectName("limax.util:type=ConcurrentEnvironment,name=*"), null);
            // An empty result passes this check, and every slot then stays null, so the check
            // below clears the state.
            if (mBeans == null) {
                logger.warn("can't find zdb ConcurrentEnvironment MBeans");
                mBeanServer = null;
                return;
            }

            mBeanNames = new ObjectName[beanNames.length];
            // Captures the value of the name key up to the next comma; for example,
            // limax.util:name=limax.zdb.core,type=ConcurrentEnvironment yields limax.zdb.core.
            Pattern pattern = Pattern.compile(".+name=([^,]+).*");
            for (ObjectName bean : mBeans) {
                String name = bean.getCanonicalName();
                Matcher mt = pattern.matcher(name);
                if (mt.find()) {
                    String groupname = mt.group(1);
                    logger.info("find zdb concurrent environment name {}", groupname);
                    for (int i = 0; i < beanNames.length; i++) {
                        // Matching ignores case, a bean whose name matches no entry is ignored,
                        // and a later bean with the same name overwrites the slot.
                        if (beanNames[i].equalsIgnoreCase(groupname)) {
                            mBeanNames[i] = bean;
                            break;
                        }
                    }
                }
            }
            // All three pools are required, so one empty slot disables monitoring of every pool,
            // not only the missing one.
            for (int i = 0; i < mBeanNames.length; i++) {
                if (mBeanNames[i] == null) {
                    logger.error("can't find MBean object for {}, will not monitor zd ConcurrentEnvironment", beanNames[i]);
                    mBeanServer = null;
                    mBeanNames = null;
                    return;
                }
            }
        } catch (Exception e) {
            logger.warn("exception on querynames, {}", e.getMessage());
        }
    }

    /**
     * 清空ObjectName
     */
    static synchronized void stop() {
        mBeanServer = null;
        mBeanNames = null;
    }

    /**
     * 上报
     * @param timestamp
     * @param reporter
     */
    static synchronized void report(long timestamp, Reporter reporter) {
        if (mBeanServer == null || mBeanNames == null) {
            return;
        }

        try {
            for (int i = 0; i < mBeanNames.length; i++) {
                ObjectName obj = mBeanNames[i];
                String reportName = reportNames[i];

                // A failed read or cast on one pool ends the loop, so the pools after it go
                // unreported on that call, while those already sent stay sent.
                Long taskCount = (Long)mBeanServer.getAttribute(obj, "TaskCount");
                Long completeTaskCount = (Long)mBeanServer.getAttribute(obj, "CompletedTaskCount");
                Integer activeCount = (Integer)mBeanServer.getAttribute(obj, "ActiveCount");
                Integer poolSize = (Integer)mBeanServer.getAttribute(obj, "PoolSize");
                reporter.reportZdbConcurrentEnv(timestamp, reportName, taskCount, completeTaskCount, activeCount, poolSize);
            }
        } catch (Exception e) {
            logger.warn("exception at ZdbMBeanCollector report, {}", e.getMessage());
        }
    }    
}
