package org.quarorio.ehcachedx.monitor.probe.counter;

/**
 * Configuration of a counter, which also creates the counter it configures.
 */
public abstract class CounterConfig {

    /**
     * The value a created counter starts from, and for a sampled counter with reset, the value it
     * returns to after each sample.
     */
    private final long initialValue;

    protected CounterConfig(long initialValue) {
        this.initialValue = initialValue;
    }

    public long getInitialValue() {
        return initialValue;
    }

    public abstract Counter createCounter();
}
