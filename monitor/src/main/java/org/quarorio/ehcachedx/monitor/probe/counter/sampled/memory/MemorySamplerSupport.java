package org.quarorio.ehcachedx.monitor.probe.counter.sampled.memory;

import java.lang.reflect.Field;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.ehcachedx.com.javabi.sizeof.ClassDefinitionMap;
import org.quarorio.ehcachedx.com.javabi.sizeof.IdentityHashSet;
import org.quarorio.ehcachedx.com.javabi.sizeof.MemoryUtil;
import org.quarorio.org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.quarorio.org.apache.commons.math.stat.descriptive.SynchronizedDescriptiveStatistics;

/**
 * Samples the memory size of cache elements and keeps statistics over a window of the most recent samples.
 */
public class MemorySamplerSupport {

    private static final Logger LOG = LoggerFactory.getLogger(MemorySamplerSupport.class);

    /**
     * The statistics window holds the 100 most recent sizes, and every 100th put is sampled.
     */
    private static final int WINDOW_SIZE = 100;

    private final boolean memoryMeasurement;

    private final DescriptiveStatistics stats;

    public MemorySamplerSupport(boolean memoryMeasurement) {
        this.memoryMeasurement = memoryMeasurement;
        stats = new SynchronizedDescriptiveStatistics(WINDOW_SIZE);
    }

    public void notifyMemorySampler(Ehcache ehcache, Element element, Long counter) {
        if (shouldSample(ehcache, counter)) {
            sample(ehcache, element);
        }
    }

    /**
     * Samples the first 15 puts so statistics fill quickly, then only puts 100, 200 and so on; a
     * null counter throws on unboxing.
     */
    public boolean shouldSample(Ehcache ehcache, Long putCounter) {
        return (putCounter.longValue() % WINDOW_SIZE == 0L) || (putCounter <= 15);
    }

    /**
     * The 97th percentile damps rare outliers; an empty window yields NaN, which Math.round turns
     * into 0.
     */
    public Long getLastAdjustedSample() {
        return Math.round(stats.getPercentile(97));
    }

    public DescriptiveStatistics getStatistics() {
        return stats;
    }

    /**
     * A size of 0 means measurement is off or failed, so the window is cleared rather than skewed
     * by a zero.
     */
    protected void recordValue(long size) {
        if (size != 0) {
            stats.addValue(size);
        } else {
            stats.clear();
        }
    }

    /**
     * Clustered caches need the Terracotta-aware estimate, which leaves out instrumentation fields
     * and the store reference.
     */
    private long sample(Ehcache ehcache, Element element) {
        long val = 0;
        if (ehcache.getCacheConfiguration().isTerracottaClustered()) {
            val = tcEstimateSize(element);
        } else {
            val = estimateSize(element);
        }
        recordValue(val);
        return val;
    }

    protected long estimateSize(Object object) {
        long valueInBytes = 0;
        if (!this.memoryMeasurement) {
            return 0;
        }
        try {
            valueInBytes = MemoryUtil.sizeOf(object);
        } catch (Throwable t) {
            LOG.debug("Could not calculate memory for object " + (object) + ". Returning 0", t);
        }
        return valueInBytes;
    }

    /**
     * Looks only at fields declared by the object's own class, not inherited ones; returns null
     * when there is no match.
     */
    private Field getField(Object o, String name) {
        for (Field f : o.getClass().getDeclaredFields()) {
            if (f.getName().equals(name)) return f;
        }
        return null;
    }

    /**
     * Returns 0 when measurement is off or sizing throws, and recordValue then clears the
     * statistics.
     */
    protected long tcEstimateSize(Element element) {
        long valueInBytes = 0;
        if (!memoryMeasurement) {
            return 0;
        }
        try {
            ClassDefinitionMap definitionMap = new ClassDefinitionMap() {
                @Override
                public final boolean shouldIgnoreField(Field field) {
                    if (field.getName().startsWith("$__tc_")) {
                        // skip fields added by Terracotta instrumentation
                        return true;
                    }
                    return super.shouldIgnoreField(field);
                }
            };
            Field field = null;
            try {
                // get the 'store' field
                Field elementEvictionData = getField(element, "elementEvictionData");
                if (elementEvictionData != null) {
                    elementEvictionData.setAccessible(true);
                    Object evd = elementEvictionData.get(element);
                    field = getField(evd, "store");
                }
            } catch (Exception e) {
                // the store field is then simply not excluded
            }
            if (field != null) {
              // ignore the field
              definitionMap.ignoreField(field);
            }
            valueInBytes += MemoryUtil.sizeOf(element, definitionMap, new IdentityHashSet());
        } catch (Throwable t) {
            LOG.debug("Could not calculate memory for Element " + (element) + ". Returning 0", t);
        }
        return valueInBytes;
    }
}
