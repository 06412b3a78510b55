/*
 * Counter that steps up or down by one or by n and reads its total.
 */
package com.jalrevex.metrics;

public interface Counter {
    void inc();

    void inc(long n);

    void dec();

    void dec(long n);

    long getCount();
}
