package org.quarorio.ehcachedx.monitor.probe.counter.sampled;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Sampled version of a SimpleCounter. This is set to update a user defined
 * callable each time recordSample() is called. If calculateDifference is true,
 * then we take the differences of the Callables.call() result between
 * recordSample() calls.
 */
public class PullSampledCounterImpl extends SampledCounterImpl {

    private static final Logger LOG = LoggerFactory.getLogger(PullSampledCounterImpl.class);

    private final boolean calculateDifference;
    private final Callable<Long> callable;
    private volatile long previous = 0L;

    public PullSampledCounterImpl(PullSampledCounterConfig config) {
        super(config);
        this.calculateDifference = config.getCalculateDifference();
        this.callable = config.getCallable();
    }

    /**
     * Keeps the value being replaced in previous, so a later sample can report the change since
     * this set.
     */
    @Override
    public synchronized void setValue(long newValue) {
        this.previous = this.value.get();
        this.value.set(newValue);
    }

    /**
     * Pulls the new value from the callable before sampling; a null result counts as 0, and an
     * exception is logged while the old value stays in place.
     */
    @Override
    protected synchronized void recordSample() {
        if (null != this.callable) {
            try {
                Long result = this.callable.call();
                if (null == result) {
                    setValue(0);
                } else {
                    setValue(result.longValue());
                }
            } catch (Exception e) {
                LOG.error(e.getMessage());
            }
        }

        long now = System.currentTimeMillis();
        // either the difference to the previous value or the current value
        TimeStampedCounterValue timedSample;
        // With calculateDifference the sample is the change since the last set, e.g. previous 40
        // and value 55 give 15; otherwise the raw value is stored.
        if (this.calculateDifference) {
            synchronized (this) {
                timedSample = new TimeStampedCounterValue(now, this.value.get() - this.previous);
            }
        } else {
            timedSample = new TimeStampedCounterValue(now, this.value.get());
        }
        this.history.push(timedSample);
    }
}
