package org.quarorio.ehcachedx.monitor.probe.counter.sampled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;
import org.quarorio.ehcachedx.TestSupport;
import org.quarorio.ehcachedx.monitor.probe.counter.CounterManagerImpl;

public class SampledCounterTest {

    @Test
    public void resetOnSampleCountsEachIntervalAndKeepsTheLastHistorySizeSamples() {
        SampledCounterImpl counter = new SampledCounterImpl(new SampledCounterConfig(1, 3, true, 0L));
        assertNull(counter.getMostRecentSample());
        counter.increment(2);
        counter.recordSample();
        assertEquals(0, counter.getValue());
        counter.increment();
        counter.increment(4);
        counter.decrement();
        counter.recordSample();
        counter.recordSample();
        counter.recordSample();
        assertEquals(Arrays.asList(4L, 0L, 0L), values(counter));
        assertEquals(0L, counter.getMostRecentSample().getCounterValue());

        SampledCounterImpl keeping = new SampledCounterImpl(new SampledCounterConfig(1, 5, false, 10L));
        keeping.increment();
        keeping.recordSample();
        keeping.recordSample();
        assertEquals(Arrays.asList(11L, 11L), values(keeping));
    }

    @Test
    public void pulledValuesAreSampledAsTheyAreOrAsTheChangeSinceTheLastSample() {
        SampledCounterConfig config = new SampledCounterConfig(1, 5, true, 0L);
        Iterator<Long> totals = Arrays.asList(40L, 55L, null).iterator();
        PullSampledCounterImpl difference = new PullSampledCounterImpl(new PullSampledCounterConfig(config, true, totals::next));
        difference.recordSample();
        difference.recordSample();
        difference.recordSample();
        assertEquals(Arrays.asList(40L, 15L, -55L), values(difference));

        Iterator<Long> sizes = Arrays.asList(3L, 7L).iterator();
        PullSampledCounterImpl gauge = new PullSampledCounterImpl(new PullSampledCounterConfig(config, false, sizes::next));
        gauge.recordSample();
        gauge.recordSample();
        assertEquals(Arrays.asList(3L, 7L), values(gauge));
    }

    @Test
    public void theManagerSamplesOnItsTimerUntilShutdown() throws Exception {
        CounterManagerImpl manager = new CounterManagerImpl();
        SampledCounterImpl counter = (SampledCounterImpl) manager.createCounter(new SampledCounterConfig(1, 10, true, 0L));
        counter.increment(3);
        TestSupport.waitUntil("a sample is recorded", () -> counter.getMostRecentSample() != null);
        assertEquals(3L, counter.getAllSampleValues()[0].getCounterValue());
        manager.shutdown();
        int samples = counter.getAllSampleValues().length;
        Thread.sleep(1500);
        assertEquals(samples, counter.getAllSampleValues().length);
    }

    private static java.util.List<Long> values(SampledCounter counter) {
        java.util.List<Long> values = new java.util.ArrayList<Long>();
        for (TimeStampedCounterValue value : counter.getAllSampleValues()) {
            values.add(value.getCounterValue());
        }
        return values;
    }
}
