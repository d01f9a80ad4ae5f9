package org.quarorio.ehcachedx.monitor.probe.counter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.quarorio.ehcachedx.monitor.probe.counter.sampled.SampledCounterImpl;

/**
 * Creates counters and samples the sampled ones on one daemon timer, each every interval of its
 * configuration.
 */
public class CounterManagerImpl implements CounterManager {

    /**
     * Daemon thread, so pending samples never keep the JVM alive; every sampled counter shares
     * this one thread.
     */
    private final Timer timer = new Timer("SampledCounterTimer", true);

    private final List<Counter> counters = new ArrayList<Counter>();

    private boolean shutdown = false;

    @Override
    public synchronized Counter createCounter(CounterConfig config) {
        if (shutdown) {
            throw new IllegalStateException("counter manager is shutdown");
        }
        Counter counter = config.createCounter();
        // Other counters are only tracked for shutdown, never scheduled.
        if (counter instanceof SampledCounterImpl) {
            SampledCounterImpl sampledCounter = (SampledCounterImpl) counter;
            // Seconds to milliseconds as a long, so a large interval cannot overflow int; for
            // example, 5 s gives 5000 ms, and the first sample comes one full interval after
            // creation.
            long intervalMillis = sampledCounter.getIntervalSecs() * 1000L;
            timer.schedule(sampledCounter.getTimerTask(), intervalMillis, intervalMillis);
        }
        counters.add(counter);
        return counter;
    }

    @Override
    public synchronized void shutdown() {
        // A cancelled Timer rejects any further schedule, so the flag makes later createCounter
        // calls fail with a clear message before reaching the timer.
        shutdown = true;
        timer.cancel();
        for (Counter counter : counters) {
            counter.shutdown();
        }
        counters.clear();
    }
}
