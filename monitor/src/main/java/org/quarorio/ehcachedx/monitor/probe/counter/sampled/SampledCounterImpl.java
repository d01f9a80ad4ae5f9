package org.quarorio.ehcachedx.monitor.probe.counter.sampled;

import java.util.ArrayDeque;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter whose value is recorded as a time-stamped sample each time recordSample() runs, and
 * that keeps the most recent samples, oldest first.
 */
public class SampledCounterImpl implements SampledCounter {

    protected final AtomicLong value;
    protected final History history;

    private final int intervalSecs;
    private final boolean resetOnSample;
    private final long initialValue;
    private final TimerTask samplerTask;

    public SampledCounterImpl(SampledCounterConfig config) {
        this.value = new AtomicLong(config.getInitialValue());
        this.history = new History(config.getHistorySize());
        this.intervalSecs = config.getIntervalSecs();
        this.resetOnSample = config.isReset();
        this.initialValue = config.getInitialValue();
        // One task per counter; a TimerTask can be scheduled only once, so this counter can run on
        // a single timer only.
        this.samplerTask = new TimerTask() {
            @Override
            public void run() {
                recordSample();
            }
        };
    }

    /**
     * Takes the current value as a sample; with reset on sample the value starts again from the
     * initial value.
     */
    protected void recordSample() {
        // getAndReset swaps in the initial value atomically, so an increment racing with a sample
        // counts in either this interval or the next and is not lost.
        long sample = resetOnSample ? getAndReset() : getValue();
        // Wall-clock time taken after the value was read.
        history.push(new TimeStampedCounterValue(System.currentTimeMillis(), sample));
    }

    public int getIntervalSecs() {
        return intervalSecs;
    }

    /**
     * The task that samples this counter, for the counter manager's timer.
     */
    public TimerTask getTimerTask() {
        return samplerTask;
    }

    @Override
    public TimeStampedCounterValue getMostRecentSample() {
        return history.peek();
    }

    @Override
    public TimeStampedCounterValue[] getAllSampleValues() {
        return history.toArray();
    }

    @Override
    public long getAndReset() {
        // Returns the value before the reset; with an initial value of 0 and a current value of
        // 42, it returns 42 and leaves 0.
        return getAndSet(initialValue);
    }

    @Override
    public long increment() {
        return value.incrementAndGet();
    }

    @Override
    public long decrement() {
        return value.decrementAndGet();
    }

    @Override
    public long getAndSet(long newValue) {
        return value.getAndSet(newValue);
    }

    @Override
    public long getValue() {
        return value.get();
    }

    @Override
    public long increment(long delta) {
        return value.addAndGet(delta);
    }

    @Override
    public long decrement(long delta) {
        return value.addAndGet(-delta);
    }

    @Override
    public void setValue(long newValue) {
        value.set(newValue);
    }

    @Override
    public void shutdown() {
        // Stops future samples only; the value and the history stay readable.
        samplerTask.cancel();
    }

    /**
     * The last samples, at most size of them; a push past the size drops the oldest.
     */
    protected static class History {
        /**
         * Oldest sample at the head, newest at the tail.
         */
        private final ArrayDeque<TimeStampedCounterValue> samples = new ArrayDeque<TimeStampedCounterValue>();
        private final int size;

        History(int size) {
            this.size = size;
        }

        public synchronized void push(TimeStampedCounterValue sample) {
            // After addLast the deque is over size by at most one, so one removal restores the
            // bound; for example, with size 3 the fourth push drops the first sample.
            samples.addLast(sample);
            if (samples.size() > size) {
                samples.removeFirst();
            }
        }

        /**
         * Null before the first sample.
         */
        synchronized TimeStampedCounterValue peek() {
            return samples.peekLast();
        }

        synchronized TimeStampedCounterValue[] toArray() {
            // A fresh array, oldest first, and empty before the first sample.
            return samples.toArray(new TimeStampedCounterValue[0]);
        }
    }
}
