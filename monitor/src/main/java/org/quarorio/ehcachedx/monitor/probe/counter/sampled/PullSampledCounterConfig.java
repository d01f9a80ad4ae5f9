package org.quarorio.ehcachedx.monitor.probe.counter.sampled;

import java.util.concurrent.Callable;

import org.quarorio.ehcachedx.monitor.probe.counter.Counter;

/**
 * A sampled counter whose value is pulled from a callable at each sample; with calculateDifference
 * a sample is the change since the previous one.
 */
public class PullSampledCounterConfig extends SampledCounterConfig {

    private final boolean calculateDifference;
    private final Callable<Long> callable;

    public PullSampledCounterConfig(SampledCounterConfig config, boolean calculateDifference, Callable<Long> callable) {
        // Interval, history size, reset and initial value are copied from the given config, so the
        // superclass constructor checks them again.
        super(config.getIntervalSecs(), config.getHistorySize(), config.isReset(), config.getInitialValue());
        this.calculateDifference = calculateDifference;
        this.callable = callable;
    }

    public boolean getCalculateDifference() {
        return calculateDifference;
    }

    public Callable<Long> getCallable() {
        return callable;
    }

    @Override
    public Counter createCounter() {
        return new PullSampledCounterImpl(this);
    }
}
