package org.quarorio.ehcachedx.monitor.probe.counter.sampled;

import org.quarorio.ehcachedx.monitor.probe.counter.Counter;
import org.quarorio.ehcachedx.monitor.probe.counter.CounterConfig;

/**
 * A counter sampled every intervalSecs, keeping the last historySize samples; with isReset the
 * value goes back to the initial value after each sample, so a sample counts one interval.
 */
public class SampledCounterConfig extends CounterConfig {

    private final int intervalSecs;
    private final int historySize;
    private final boolean isReset;

    public SampledCounterConfig(int intervalSecs, int historySize, boolean isReset, long initialValue) {
        super(initialValue);
        // An interval of 0 would hand the timer a zero period, which Timer rejects, and a history
        // of 0 would drop every sample as soon as it is pushed.
        if (intervalSecs < 1) {
            throw new IllegalArgumentException("Interval (" + intervalSecs + ") must be greater than or equal to 1");
        }
        if (historySize < 1) {
            throw new IllegalArgumentException("History size (" + historySize + ") must be greater than or equal to 1");
        }
        this.intervalSecs = intervalSecs;
        this.historySize = historySize;
        this.isReset = isReset;
    }

    public int getIntervalSecs() {
        return intervalSecs;
    }

    public int getHistorySize() {
        return historySize;
    }

    public boolean isReset() {
        return isReset;
    }

    @Override
    public Counter createCounter() {
        return new SampledCounterImpl(this);
    }
}
