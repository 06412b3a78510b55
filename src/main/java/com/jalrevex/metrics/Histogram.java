/*
 * Records long values and reads their count, min, max, median and upper percentiles from the 75th
 * to the 99.9th.
 */
package com.jalrevex.metrics;

public interface Histogram {
    void update(long value);

    long getCount();

    double getMedian();

    double get75thPercentile();

    double get95thPercentile();

    double get98thPercentile();

    double get99thPercentile();

    double get999thPercentile();

    long getMin();

    long getMax();
}
