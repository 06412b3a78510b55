/*
 * Reports per-table cache and storage counters for zdb tables found over JMX. start keeps the
 * server and calls reload, which queries every Tables bean and fills two parallel arrays, one of
 * table names and one of resolved beans. The arrays follow the caller's order, or, when the list
 * is the single entry --ALL--, the order the query returns. report walks the two arrays together,
 * skips slots that have no bean, and makes one reporter call per table. stop clears the server and
 * both arrays, so report returns at once.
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

public class ZdbTablesCollector {
    private static final Logger logger = LoggerFactory.getLogger(ZdbTablesCollector.class);

    private static MBeanServer mBeanServer = null;
    /**
     * tableBeans[i] is the bean for tableNames[i], and a null slot marks a requested table for
     * which no bean was found.
     */
    private static ObjectName[] tableBeans = null;
    private static String[] tableNames = null;

    /**
     * 设置ObjectName
     * @param server
     * @param tables
     */
    public static void start(MBeanServer server, String[] tables) {
        mBeanServer = server;
        reload(tables);
    }

    /**
     * 清空ObjectName
     */
    public static void stop() {
        mBeanServer = null;
        tableBeans = null;
        tableNames = null;
    }

    /**
     * 加载数据表
     * @param tables:数据表列表
     */
    static void reload(String[] tables) {
        boolean allTables = false;
        // The marker is matched ignoring case and only as the sole entry, so --ALL-- given
        // alongside other names is treated as a table name; a null array throws
        // NullPointerException here, before the try, so it reaches the caller.
        if (tables.length == 1 && tables[0].equalsIgnoreCase("--ALL--")) {
            allTables = true;
        }
        // In named mode the caller's array itself is the list report uses for table names.
        tableNames = tables;

        try {
            logger.warn("reload zdb tables");
            Set<ObjectName> mBeans = mBeanServer.queryNames(new ObjectName("limax.zdb:type=Tables,name=*"), null);
            if (mBeans == null) {
                logger.warn("can't find zdb tables MBeans");
                // stop also clears the server, so a later reload needs start with a server again;
                // until then its query throws and is caught.
                stop();
                return;
            }

            // Named mode gets one slot per requested name, filled by the matching below;
            // all-tables mode sizes both arrays to the number of beans the query returned.
            tableBeans = new ObjectName[tables.length];
        
            if (allTables) {
                tableNames = new String[mBeans.size()];
                tableBeans = new ObjectName[mBeans.size()];
            }

            int index = 0;
            // Captures the value of the name key; for example, limax.zdb:name=t1,type=Tables
            // yields t1.
            Pattern pattern = Pattern.compile(".+name=([^,]+).*");
            for (ObjectName bean : mBeans) {
                String name = bean.getCanonicalName();
                Matcher mt = pattern.matcher(name);

                if (mt.find()) {
                    String groupname = mt.group(1);
                    logger.info("find zdb table name {}", groupname);

                    // Each matched bean takes the next slot in query order, and its captured name
                    // serves as the table name.
                    if (allTables) {
                        tableNames[index] = groupname;
                        tableBeans[index] = bean;
                        index++;
                    } else {
                        for (int i = 0; i < tables.length; i++) {
                            // The bean goes to the first requested name equal to it ignoring case,
                            // so with tables a and a, only slot 0 is filled and slot 1 stays null.
                            if (tables[i].equalsIgnoreCase(groupname)) {
                                tableBeans[i] = bean;
                                break;
                            }
                        }
                    }
                }
            }

            // Unmatched names are only logged: their slots stay null and report skips them, so the
            // other tables are still monitored.
            for (int i = 0; i < tableBeans.length; i++) {
                if (tableBeans[i] == null) {
                    logger.warn("can't find MBean object for zdb table {}, will not monitor this zdb tables", tables[i]);
                }
            }
        } catch (Exception e) {
            logger.warn("exception on reload, {}", e.getMessage());
        }
    }

    /**
     * 上报
     * @param timestamp
     * @param reporter
     */
    static void report(long timestamp, Reporter reporter) {
        // The check covers both arrays because stop and a failed query can clear them
        // independently of the server.
        if (mBeanServer == null || tableBeans == null || tableNames == null) {
            return;
        }

        final String reportName = "zdb_table_counter";
        try {
            for (int i = 0; i < tableBeans.length; i++) {
                ObjectName zdbBean = tableBeans[i];
                // Skipping, rather than compacting, keeps index i aligned with tableNames[i] for
                // the tables that do have beans.
                if (zdbBean == null) {
                    continue;
                }

                // Fifteen attributes are read for each table, and a failure on any of them ends
                // the whole loop, so the remaining tables miss this report.
                Integer cacheSize = (Integer)mBeanServer.getAttribute(zdbBean, "CacheSize");
                Long countAdd = (Long)mBeanServer.getAttribute(zdbBean, "CountAdd");
                Long countAddMiss = (Long)mBeanServer.getAttribute(zdbBean, "CountAddMiss");
                Long countAddStorageMiss = (Long)mBeanServer.getAttribute(zdbBean, "CountAddStorageMiss");
                Long countGet = (Long)mBeanServer.getAttribute(zdbBean, "CountGet");
                Long countGetMiss = (Long)mBeanServer.getAttribute(zdbBean, "CountGetMiss");
                Long countGetStorageMiss = (Long)mBeanServer.getAttribute(zdbBean, "CountGetStorageMiss");
                Long countRemove = (Long)mBeanServer.getAttribute(zdbBean, "CountRemove");
                Long countRemoveMiss = (Long)mBeanServer.getAttribute(zdbBean, "CountRemoveMiss");
                Long countRemoveStorageMiss = (Long)mBeanServer.getAttribute(zdbBean, "CountRemoveStorageMiss");

                Long storageCountMarshal0 = (Long)mBeanServer.getAttribute(zdbBean, "StorageCountMarshal0");
                Long storageCountMarshalN = (Long)mBeanServer.getAttribute(zdbBean, "StorageCountMarshalN");
                Long storageCountMarshalNTryFail = (Long)mBeanServer.getAttribute(zdbBean, "StorageCountMarshalNTryFail");
                Long storageCountFlush = (Long)mBeanServer.getAttribute(zdbBean, "StorageCountFlush");
                Long storageCountSnapshot = (Long)mBeanServer.getAttribute(zdbBean, "StorageCountSnapshot");

                logger.info("zdb table {} cacheSize {}, countAdd {}, countAddMiss {}, countAddStorageMiss {}, countGet {}, "
                        + "countGetMiss {}, countGetStorageMiss {}, countRemove {}, countRemoveMiss {}, countRemoveStorageMiss {}, "
                        + "storageCountMarshal0 {}, storageCountMarshalN {}, storageCountMarshalNTryFail {}, storageCountFlush {}"
                        + ", storageCountSnapshot {}",
                        tableNames[i], cacheSize, countAdd, countAddMiss, countAddStorageMiss, countGet,
                        countGetMiss, countGetStorageMiss, countRemove, countRemoveMiss, countRemoveStorageMiss,
                        storageCountMarshal0, storageCountMarshalN, storageCountMarshalNTryFail, storageCountFlush, storageCountSnapshot);
                reporter.reportZdbTable(timestamp, reportName, tableNames[i], cacheSize, countAdd, countAddMiss,
                        countAddStorageMiss, countGet, countGetMiss, countGetStorageMiss, countRemove,
                        countRemoveMiss, countRemoveStorageMiss, storageCountMarshal0, storageCountMarshalN,
                        storageCountMarshalNTryFail, storageCountFlush, storageCountSnapshot);
            }
        } catch (Exception e) {
            logger.warn("exception on ZdbTransCollector report, {}", e.getMessage());
        }
    }
}
