/*
 * Marks events, one or n at a time, and reads their count and rates.
 */
package com.jalrevex.metrics;

public interface Meter {
    void mark();

    void mark(long n);

    long getCount();

    double getOneMinuteRage();

    double getFiveMinuteRate();

    double getFifteenMinuteRate();
}
