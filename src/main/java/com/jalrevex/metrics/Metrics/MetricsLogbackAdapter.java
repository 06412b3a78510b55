/*
 * Counts Logback log events in a Dropwizard registry through one shared, static
 * InstrumentedAppender. start() builds the appender from the registry and attaches it. stop()
 * stops it, detaches it and drops the reference. restart() reattaches an appender that is still
 * held, starting it again if needed. Because stop() clears the field, restart() after stop() does
 * nothing until start() is called again.
 */
package com.jalrevex.metrics.Metrics;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.logback.InstrumentedAppender;

import org.slf4j.LoggerFactory;

/**
 * Attaches one InstrumentedAppender to both the root logger and the
 * "com.jalrevex.kodbilog.KodBiLog" logger. The appender meters log events by level in the given
 * registry.
 */
public class MetricsLogbackAdapter {
    /**
     * The cast requires Logback to be the SLF4J backend; with any other backend it throws while
     * this class is being initialised.
     */
    final static LoggerContext factory = (LoggerContext) LoggerFactory.getILoggerFactory();
    final static Logger root = factory.getLogger(Logger.ROOT_LOGGER_NAME);
    final static Logger bilog = factory.getLogger("com.jalrevex.kodbilog.KodBiLog");
    /**
     * The appender currently attached; it is null before start() and after stop().
     */
    static InstrumentedAppender logAppender = null;

    /**
     * Every call builds a new appender and overwrites the field, so stop() and restart() only act
     * on the one created last.
     */
    public static void start(MetricRegistry registry) {
        /**
         * Initialize Metrics appender instance.
         */
        logAppender = new InstrumentedAppender(registry);
        // The context is set before start() because a Logback appender needs its logger context
        // when it starts.
        logAppender.setContext(root.getLoggerContext());
        logAppender.start();

        root.addAppender(logAppender);
        if (bilog != null) {
            bilog.addAppender(logAppender);
        }
    }

    public static void stop() {
        // A null field means there is nothing to detach, so stop() before start() or a second
        // stop() does nothing.
        if (logAppender != null) {
            logAppender.stop();
            root.detachAppender(logAppender);
            if (bilog != null) {
                bilog.detachAppender(logAppender);
            }
            logAppender = null;
        }
    }

    /**
     * The appender is started again only if it is stopped, then added to both loggers.
     */
    public static void restart() {
        if (logAppender != null) {
            if (!logAppender.isStarted()) {
                logAppender.start();
            }
            root.addAppender(logAppender);
            if (bilog != null) {
                bilog.addAppender(logAppender);
            }
        }
    }
}
