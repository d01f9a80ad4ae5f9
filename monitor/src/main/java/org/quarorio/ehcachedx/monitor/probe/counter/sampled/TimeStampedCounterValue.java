package org.quarorio.ehcachedx.monitor.probe.counter.sampled;

/**
 * A counter value and the time it was sampled at.
 */
public class TimeStampedCounterValue {

    /**
     * Milliseconds since the epoch, as taken by System.currentTimeMillis() when the sample is
     * recorded.
     */
    private final long timestamp;
    private final long counterValue;

    public TimeStampedCounterValue(long timestamp, long counterValue) {
        this.timestamp = timestamp;
        this.counterValue = counterValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCounterValue() {
        return counterValue;
    }

    @Override
    public String toString() {
        return "value: " + counterValue + ", timestamp: " + timestamp;
    }
}
