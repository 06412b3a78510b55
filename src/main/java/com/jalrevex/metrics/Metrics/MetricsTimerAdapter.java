/*
 * Adapts a Dropwizard Timer to the project's Timer interface. Reads and update(duration, unit)
 * return zero or do nothing unless the owning registry is started and this metric is enabled.
 * time() is not gated, so timings started through a context are recorded either way. Each
 * statistic call takes a fresh snapshot, so values read in separate calls may come from different
 * samples.
 */
package com.jalrevex.metrics.Metrics;

import com.jalrevex.metrics.Metric;
import com.jalrevex.metrics.Timer;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsTimerAdapter extends Metric implements Timer  {
    private com.codahale.metrics.Timer timer = null;
    private MetricsRegistryAdapter registry = null;
    private static Logger logger = LoggerFactory.getLogger(MetricsTimerAdapter.class);

    /**
     * Wraps a Dropwizard context; stop() records the elapsed time in the timer and returns it in
     * nanoseconds.
     */
    public class DefaultContext implements Timer.Context {
        private final com.codahale.metrics.Timer.Context context;

        DefaultContext(com.codahale.metrics.Timer.Context context) {
            this.context = context;
        }

        @Override
        public long stop() {
            return context.stop();
        }
    }

    MetricsTimerAdapter(com.codahale.metrics.Timer timer, MetricsRegistryAdapter registry) {
        this.timer = timer;
        this.registry = registry;
    }

    /**
     * Unlike update(duration, unit), this does not check started() or enabled().
     */
    @Override
    public Timer.Context time() {
        return new DefaultContext(timer.time());
    }

    /**
     * A bare value has no unit, so nothing is recorded; callers must use update(long, TimeUnit).
     */
    @Override
    public void update(long value) {
        logger.error("can't use update(long value) method in Timer interface");
    }

    @Override
    public long getCount() {
        if (!registry.started()) {
            return 0;
        }

        if (!this.enabled()) {
            return 0;
        }

        return timer.getCount();
    }

    /**
     * Snapshot values are in nanoseconds, as Dropwizard timers store them; the reporter's
     * millisecond conversion only changes what it sends.
     */
    @Override
    public double getMedian() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }

        return timer.getSnapshot().getMedian();
    }

    @Override
    public double get75thPercentile() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }
        return timer.getSnapshot().get75thPercentile();
    }

    @Override
    public double get95thPercentile() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }
        return timer.getSnapshot().get95thPercentile();
    }

    @Override
    public double get98thPercentile() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }
        return timer.getSnapshot().get98thPercentile();
    }

    @Override
    public double get99thPercentile() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }
        return timer.getSnapshot().get99thPercentile();
    }

    @Override
    public double get999thPercentile() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }
        return timer.getSnapshot().get999thPercentile();
    }

    /**
     * Min and max are whole nanoseconds, so they are returned as long.
     */
    @Override
    public long getMin() {
        if (!registry.started()) {
            return 0;
        }

        if (!this.enabled()) {
            return 0;
        }
        return timer.getSnapshot().getMin();
    }

    @Override
    public long getMax() {
        if (!registry.started()) {
            return 0;
        }

        if (!this.enabled()) {
            return 0;
        }
        return timer.getSnapshot().getMax();
    }

    /**
     * Dropwizard converts the duration to nanoseconds and ignores negative values.
     */
    @Override
    public void update(long duration, TimeUnit unit) {
        if (!registry.started()) {
            return;
        }

        if (!this.enabled()) {
            return;
        }

        timer.update(duration, unit);
    }

    /**
     * The rate counts timed events, the same count that getCount() returns.
     */
    @Override
    public double getOneMinuteRage() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }
        return timer.getOneMinuteRate();
    }

    @Override
    public double getFiveMinuteRate() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }
        return timer.getFiveMinuteRate();
    }

    @Override
    public double getFifteenMinuteRate() {
        if (!registry.started()) {
            return 0.0;
        }

        if (!this.enabled()) {
            return 0.0;
        }
        return timer.getFifteenMinuteRate();
    }
}
