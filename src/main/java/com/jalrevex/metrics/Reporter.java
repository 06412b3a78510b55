/*
 * Lets the Zdb collectors pass each group of values in one call without depending on InfluxDB.
 * InfluxdbReporter implements it and writes each call as one point under the given name.
 */
package com.jalrevex.metrics;

/**
 * Receives the values that the Zdb collectors read, once per report pass.
 */
public interface Reporter {
    /**
     * timestamp is the report pass's time, shared with the metric points of that pass.
     */
    void reportZdbConcurrentEnv(long timestamp, String name, Long taskCount, Long completeTaskCount,
            Integer activeCount, Integer poolSize);

    void reportZdbTransactions(long timestamp, String name, Long deadLockCount, Long transactionCount,
            Long transactionFalse, Long transactionException);

    void reportZdbCheckpoints(long timestamp, String name, Integer checkpoint, Long marshalN, Long marshal0,
            Long flush, Long snapshot, Long totalTimeMarshalN, Long totalTimeSnapshot, Long totalTimeFlush,
            Long totalTimeCheckpoint);

    /**
     * The table name travels separately from name, so one measurement can hold a series per table.
     */
    void reportZdbTable(long timestamp, String name, String table, Integer cacheSize, Long countAdd,
            Long countAddMiss, Long countAddStorageMiss, Long countGet, Long countGetMiss, Long countGetStorageMiss,
            Long countRemove, Long countRemoveMiss, Long countRemoveStorageMiss, Long storageCountMarshal0,
            Long storageCountMarshalN, Long storageCountMarshalNTryFail, Long storageCountFlush,
            Long storageCountSnapshot);
}
