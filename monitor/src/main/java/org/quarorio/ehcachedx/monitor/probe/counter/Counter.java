package org.quarorio.ehcachedx.monitor.probe.counter;

/**
 * A counter
 */
public interface Counter {

    /**
     * Increment the counter by 1
     * 
     * @return get the counter's new value
     */
    long increment();

    /**
     * Decrement the counter by 1
     * 
     * @return get the counter's new value
     */
    long decrement();

    /**
     * Get the current value of the counter and set it to the given value.
     * 
     * @return the current value of the counter
     */
    long getAndSet(long newValue);

    /**
     * Get the current value of the counter.
     * 
     * @return the current value of the counter
     */
    long getValue();

    /**
     * Increment the counter by the specified number.
     * 
     * @return the resulting value
     */
    long increment(long delta);

    /**
     * Decrement the counter by the specified number.
     * 
     * @return the resulting value
     */
    long decrement(long delta);

    /**
     * Set the counter to the specified value.
     * 
     * @param newValue
     *            to set
     */
    void setValue(long newValue);

    /**
     * shutdown this counter
     */
    void shutdown();
}
