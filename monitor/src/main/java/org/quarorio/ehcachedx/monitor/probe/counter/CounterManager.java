package org.quarorio.ehcachedx.monitor.probe.counter;

/**
 * Creates counters from their configuration and shuts all of them down together.
 */
public interface CounterManager {

    /**
     * Create a {@link Counter}.
     */
    Counter createCounter(CounterConfig config);

    /**
     * shutdown all counters created via this counter manager
     */
    void shutdown();
}
