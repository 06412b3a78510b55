package com.jalrevex.metrics;

/**
 * Base of the metric wrappers. A new metric is enabled; a disabled one drops its records and reads
 * zero.
 */
public abstract class Metric {
    /**
     * Volatile, so every recording thread sees an enable or disable at once.
     */
    private volatile boolean enabled = true;

    public boolean enable() {
        enabled = true;
        return true;
    }

    public boolean disable() {
        enabled = false;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }
}
