/*
 * Every operation checks the registry's started() before this metric's own flag and only then
 * touches the wrapped counter; the package-private constructor leaves creation to code in this
 * package.
 */
package com.jalrevex.metrics.Metrics;

import com.jalrevex.metrics.Counter;
import com.jalrevex.metrics.Metric;

/**
 * Wraps a Dropwizard counter. Changes are dropped and reads return zero while the owning registry
 * has no reporter or this metric is disabled.
 */
public class MetricsCounterAdapter extends Metric implements Counter {
    private com.codahale.metrics.Counter counter = null;
    private MetricsRegistryAdapter registry = null;

    MetricsCounterAdapter(com.codahale.metrics.Counter counter, MetricsRegistryAdapter registry)
    {
        this.counter = counter;
        this.registry = registry;
    }

    @Override
    public void inc() {
        inc(1);
    }

    @Override
    public void inc(long n) {
        // The wrapped counter keeps its total while gated, so the old count shows again once
        // reporting restarts or the metric is re-enabled.
        if (!registry.started()) {
            return;
        }

        if (!this.enabled()) {
            return;
        }

        counter.inc(n);
    }

    @Override
    public void dec() {
        dec(1);
    }

    @Override
    public void dec(long n) {
        if (!registry.started()) {
            return;
        }

        if (!this.enabled()) {
            return;
        }

        // There is no lower bound: dec past zero makes the count negative.
        counter.dec(n);
    }

    @Override
    public long getCount() {
        if (!registry.started()) {
            return 0;
        }

        if (!this.enabled()) {
            return 0;
        }

        return counter.getCount();
    }
}
