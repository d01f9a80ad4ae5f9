package org.quarorio.ehcachedx.monitor.probe.counter.sampled;

import org.quarorio.ehcachedx.monitor.probe.counter.Counter;

/**
 * A counter that also keeps a history of time-stamped samples.
 */
public interface SampledCounter extends Counter {

    /**
     * @return the most recently created TimeStampedCounterValue or null if none
     *         have been created yet.
     */
    TimeStampedCounterValue getMostRecentSample();

    /**
     * @return an array of all TimeStampedCounterValue objects currently held by
     *         this sampled counter.
     */
    TimeStampedCounterValue[] getAllSampleValues();

    /**
     * Get the current value of the counter and reset it.
     * 
     * @return the current value of the counter
     */
    long getAndReset();
}
