/*
 * Writes go through the same two gates as reads. Every reading method takes its own snapshot from
 * snapshot() and turns a null into zero, so a gated histogram reads 0 for count, percentiles, min
 * and max alike.
 */
package com.jalrevex.metrics.Metrics;

import com.codahale.metrics.Snapshot;
import com.jalrevex.metrics.Histogram;
import com.jalrevex.metrics.Metric;

/**
 * Wraps a Dropwizard histogram. Updates are dropped and reads return zero while the owning
 * registry has no reporter or this metric is disabled.
 */
public class MetricsHistogramAdapter extends Metric implements Histogram {
    private com.codahale.metrics.Histogram histogram = null;
    private MetricsRegistryAdapter registry = null;

    MetricsHistogramAdapter(com.codahale.metrics.Histogram histogram, MetricsRegistryAdapter registry)
    {
        this.histogram = histogram;
        this.registry = registry;
    }

    @Override
    public void update(long value) {
        if (!registry.started()) {
            return;
        }

        if (!this.enabled()) {
            return;
        }

        // Adds to the reservoir and the count; update(10) then update(30), for example, gives
        // count 2 and max 30.
        histogram.update(value);
    }

    @Override
    public long getCount() {
        if (!registry.started()) {
            return 0;
        }

        if (!this.enabled()) {
            return 0;
        }

        return histogram.getCount();
    }

    /**
     * The snapshot to read, or null while reads return zero.
     */
    private Snapshot snapshot() {
        if (!registry.started()) {
            return null;
        }

        if (!this.enabled()) {
            return null;
        }

        // Dropwizard builds a new snapshot on each call, so getMin and getMax called one after the
        // other may read different moments of a changing histogram.
        return histogram.getSnapshot();
    }

    @Override
    public double getMedian() {
        Snapshot snapshot = snapshot();
        // Zero when gated; an empty snapshot also gives 0.0 here.
        return snapshot == null ? 0.0 : snapshot.getMedian();
    }

    @Override
    public double get75thPercentile() {
        Snapshot snapshot = snapshot();
        return snapshot == null ? 0.0 : snapshot.get75thPercentile();
    }

    @Override
    public double get95thPercentile() {
        Snapshot snapshot = snapshot();
        return snapshot == null ? 0.0 : snapshot.get95thPercentile();
    }

    @Override
    public double get98thPercentile() {
        Snapshot snapshot = snapshot();
        return snapshot == null ? 0.0 : snapshot.get98thPercentile();
    }

    @Override
    public double get99thPercentile() {
        Snapshot snapshot = snapshot();
        return snapshot == null ? 0.0 : snapshot.get99thPercentile();
    }

    @Override
    public double get999thPercentile() {
        Snapshot snapshot = snapshot();
        return snapshot == null ? 0.0 : snapshot.get999thPercentile();
    }

    @Override
    public long getMin() {
        Snapshot snapshot = snapshot();
        // Gated reads return 0, which an empty snapshot also gives for min and max, so a zero
        // alone does not tell the two apart.
        return snapshot == null ? 0 : snapshot.getMin();
    }

    @Override
    public long getMax() {
        Snapshot snapshot = snapshot();
        return snapshot == null ? 0 : snapshot.getMax();
    }
}
