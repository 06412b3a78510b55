/*
 * Adapts a Dropwizard Meter to the project's Meter interface. Every call first checks that the
 * owning registry adapter is started, which means it has a live reporter, and then checks this
 * metric's own enabled flag from its Metric base. If either check fails, marks are dropped and
 * reads return zero. The wrapped meter keeps its counts, so they show again once both checks pass.
 */
package com.jalrevex.metrics.Metrics;

import com.jalrevex.metrics.Meter;
import com.jalrevex.metrics.Metric;

public class MetricsMeterAdapter extends Metric implements Meter {
    private com.codahale.metrics.Meter meter = null;
    private MetricsRegistryAdapter registry = null;

    /**
     * Package-private: instances come from MetricsRegistryAdapter.meter(), which passes itself as
     * the registry whose started() state gates every call.
     */
    MetricsMeterAdapter(com.codahale.metrics.Meter meter, MetricsRegistryAdapter registry)
    {
        this.meter = meter;
        this.registry = registry;
    }

    @Override
    public void mark() {
        if (!registry.started()) {
            return;
        }

        if (!this.enabled()) {
            return;
        }

        meter.mark();
    }

    @Override
    public void mark(long n) {
        if (!registry.started()) {
            return;
        }

        if (!this.enabled()) {
            return;
        }

        // Adds n events in one call; n is passed through as it is.
        meter.mark(n);
    }

    @Override
    public long getCount() {
        if (!registry.started()) {
            return 0;
        }

        if (!this.enabled()) {
            return 0;
        }

        // A zero here only masks the value. Events marked before the metric was disabled are still
        // counted and are returned once it is enabled again.
        return meter.getCount();
    }

    @Override
    public double getOneMinuteRage() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }

        // The rate is exponentially weighted, as Dropwizard computes it.
        return meter.getOneMinuteRate();
    }

    @Override
    public double getFiveMinuteRate() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }

        return meter.getFiveMinuteRate();
    }

    @Override
    public double getFifteenMinuteRate() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }

        return meter.getFifteenMinuteRate();
    }
}
