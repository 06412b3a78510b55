package com.jalrevex.metrics;

import java.util.concurrent.TimeUnit;

/**
 * A histogram of recorded durations, plus a meter of how often they were recorded.
 */
public interface Timer {
    interface Context {
        /** Records the time since the context was made and returns it in nanoseconds. */
        long stop();
    }

    Context time();

    void update(long value);

    void update(long duration, TimeUnit unit);

    long getCount();

    double getMedian();

    double get75thPercentile();

    double get95thPercentile();

    double get98thPercentile();

    double get99thPercentile();

    double get999thPercentile();

    long getMin();

    /**
     * Nanoseconds; the example divides by 1e6 to print milliseconds.
     */
    long getMax();

    double getOneMinuteRage();

    double getFiveMinuteRate();

    double getFifteenMinuteRate();
}
