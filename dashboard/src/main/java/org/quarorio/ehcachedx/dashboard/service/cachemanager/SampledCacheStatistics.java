/*
 * Keeps twelve sampled statistics for one cache and serves their latest value and their history by
 * string name. Five of them (removed, put, updated, expired, evicted) are counted here: Ehcache
 * calls the listener methods on cache events, and each method increments its counter. The other
 * seven are read from the cache through callables given to PullSampledCounterConfig: hit and miss
 * totals come from cache.getStatistics(), and the total, disk and memory sizes come from the cache
 * itself. All counters come from the supplied CounterManager, are filed in a map keyed by Name for
 * lookup, and are shut down together by dispose.
 */
package org.quarorio.ehcachedx.dashboard.service.cachemanager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.quarorio.ehcachedx.monitor.probe.counter.CounterManager;
import org.quarorio.ehcachedx.monitor.probe.counter.sampled.PullSampledCounterConfig;
import org.quarorio.ehcachedx.monitor.probe.counter.sampled.SampledCounter;
import org.quarorio.ehcachedx.monitor.probe.counter.sampled.SampledCounterConfig;
import org.quarorio.ehcachedx.monitor.probe.counter.sampled.TimeStampedCounterValue;

public class SampledCacheStatistics implements CacheEventListener {
  /**
   * Names of all Name constants, sorted alphabetically and read-only, built once when the class
   * loads.
   */
  private static final SortedSet<String> NAMES;
  static {
    final SortedSet<String> names = new TreeSet<String>();
    for (Name name : Name.values()) {
      names.add(name.name());
    }
    NAMES = Collections.unmodifiableSortedSet(names);
  }
  
  /**
   * Each constant's name is the string key accepted by getSample and getSampleHistory, matched
   * case-sensitively.
   */
  public enum Name {
    removed,
    put,
    updated,
    expired,
    evicted,
    hit,
    hitMemory,
    hitDisk,
    miss,
    totalCount,
    diskCount,
    memoryCount;

    /**
     * Whether values of this statistic are averaged rather than summed when aggregated; all of
     * them are counts, which add up.
     */
    public boolean isAverage() {
      return false;
    }
  }
  
  private final SampledCounter removedCounter;
  private final SampledCounter putCounter;
  private final SampledCounter updatedCounter;
  private final SampledCounter expiredCounter;
  private final SampledCounter evictedCounter;
  private final SampledCounter hitCounter;
  private final SampledCounter hitMemoryCounter;
  private final SampledCounter hitDiskCounter;
  private final SampledCounter missCounter;
  private final SampledCounter totalCountCounter;
  private final SampledCounter diskCountCounter;
  private final SampledCounter memoryCountCounter;
  /**
   * Filled once in the constructor with one entry per Name; afterwards it is only read.
   */
  private final Map<Name, SampledCounter> counters;

  /**
   * Every counter comes from counterManager.createCounter and is cast to SampledCounter, so the
   * manager must return one for these configs or construction fails with ClassCastException.
   */
  public SampledCacheStatistics(final Ehcache cache, final CounterManager counterManager, final SampledCounterConfig counterConfig) {
    this.removedCounter = (SampledCounter) counterManager.createCounter(counterConfig);
    this.putCounter = (SampledCounter) counterManager.createCounter(counterConfig);
    this.updatedCounter = (SampledCounter) counterManager.createCounter(counterConfig);
    this.expiredCounter = (SampledCounter) counterManager.createCounter(counterConfig);
    this.evictedCounter = (SampledCounter) counterManager.createCounter(counterConfig);

    // Hit and miss counters pass true as the second PullSampledCounterConfig argument, and the
    // three size counters pass false; each callable reads the live value from the captured cache
    // whenever it is called.
    this.hitCounter = (SampledCounter) counterManager.createCounter(
      new PullSampledCounterConfig(counterConfig, true, new Callable<Long>() {
        public Long call() throws Exception {
          // Cumulative hit count from the cache's statistics object; the memory-hit, disk-hit and
          // miss callables read their figures the same way.
          return cache.getStatistics().getCacheHits();
        }
      })
    );
    
    this.hitMemoryCounter = (SampledCounter) counterManager.createCounter(
      new PullSampledCounterConfig(counterConfig, true, new Callable<Long>() {
        public Long call() throws Exception {
          return cache.getStatistics().getInMemoryHits();
        }
      })
    );
    
    this.hitDiskCounter = (SampledCounter) counterManager.createCounter(
      new PullSampledCounterConfig(counterConfig, true, new Callable<Long>() {
        public Long call() throws Exception {
          return cache.getStatistics().getOnDiskHits();
        }
      })
    );
    
    this.missCounter = (SampledCounter) counterManager.createCounter(
      new PullSampledCounterConfig(counterConfig, true, new Callable<Long>() {
        public Long call() throws Exception {
          return cache.getStatistics().getCacheMisses();
        }
      })
    );

    this.totalCountCounter = (SampledCounter) counterManager.createCounter(
        new PullSampledCounterConfig(counterConfig, false, new Callable<Long>() {
          public Long call() throws Exception {
            // getSize returns an int, which is widened to long before boxing; the disk and memory
            // size counters below do the same.
            return Long.valueOf(cache.getSize());
          }
        })
      );

    this.diskCountCounter = (SampledCounter) counterManager.createCounter(
        new PullSampledCounterConfig(counterConfig, false, new Callable<Long>() {
          public Long call() throws Exception {
            return Long.valueOf(cache.getDiskStoreSize());
          }
        })
      );

    this.memoryCountCounter = (SampledCounter) counterManager.createCounter(
        new PullSampledCounterConfig(counterConfig, false, new Callable<Long>() {
          public Long call() throws Exception {
            return Long.valueOf(cache.getMemoryStoreSize());
          }
        })
      );
    
    this.counters = new HashMap<Name, SampledCounter>();
    this.counters.put(Name.removed, removedCounter);
    this.counters.put(Name.put, putCounter);
    this.counters.put(Name.updated, updatedCounter);
    this.counters.put(Name.expired, expiredCounter);
    this.counters.put(Name.evicted, evictedCounter);
    this.counters.put(Name.hit, hitCounter);
    this.counters.put(Name.hitMemory, hitMemoryCounter);
    this.counters.put(Name.hitDisk, hitDiskCounter);
    this.counters.put(Name.miss, missCounter);
    this.counters.put(Name.totalCount, totalCountCounter);
    this.counters.put(Name.diskCount, diskCountCounter);
    this.counters.put(Name.memoryCount, memoryCountCounter);
    
    // Guards the mapping: with twelve Name constants the map must hold twelve entries, so a
    // constant added without its counters.put line makes the constructor throw.
    if (Name.values().length != counters.size()) {
      throw new AssertionError("Implementation error: not all SampledCacheStatistics names have been registered " +
        "with a counter");
    }
  }
  
  /**
   * Shuts every counter down; this also implements CacheEventListener.dispose, which Ehcache calls
   * on its listeners when the cache is disposed.
   */
  public void dispose() {
    removedCounter.shutdown();
    putCounter.shutdown();
    updatedCounter.shutdown();
    expiredCounter.shutdown();
    evictedCounter.shutdown();
    hitCounter.shutdown();
    hitMemoryCounter.shutdown();
    hitDiskCounter.shutdown();
    missCounter.shutdown();
    totalCountCounter.shutdown();
    diskCountCounter.shutdown();
    memoryCountCounter.shutdown();
  }

  public static SortedSet<String> getNames() {
    return NAMES;
  }
  
  /**
   * Returns the value of the counter's most recent sample, or null for an unknown name.
   */
  public Long getSample(final String name) {
    final SampledCounter counter = getSampledCounter(name);
    if (null == counter) {
      return null;
    }
    // No sample before the first sampling interval has passed.
    final TimeStampedCounterValue sample = counter.getMostRecentSample();
    return null == sample ? null : sample.getCounterValue();
  }
  
  /**
   * Copies each sample's value in the order getAllSampleValues returns them; an unknown name gives
   * an empty array rather than null.
   */
  public long[] getSampleHistory(final String name) {
    long[] result;
    
    final SampledCounter counter = getSampledCounter(name);
    if (null == counter) {
      result = new long[0];
    } else {
      final TimeStampedCounterValue[] values = counter.getAllSampleValues();
      result = new long[values.length];
      for (int i = 0; i < values.length; i++) {
        result[i] = values[i].getCounterValue();
      }
    }
    
    return result;
  }
  
  private SampledCounter getSampledCounter(final String name) {
    SampledCounter counter;
    try {
      final Name nameInstance = Name.valueOf(name);
      // Every Name has an entry, so a valid name always finds a counter here.
      counter = counters.get(nameInstance);
    } catch (IllegalArgumentException e) {
      // Unknown names give null; a null name throws NullPointerException from valueOf, which is
      // not caught.
      counter = null;
    }
    
    return counter;
  }

  // CacheEventListener interface methods implementation  
  
  /**
   * {@inheritDoc}
   */
  public void notifyElementRemoved(final Ehcache ehcache, final Element element) throws CacheException {
    // One increment per removal event; the put, update, expiry and eviction handlers below count
    // the same way.
    removedCounter.increment();
  }

  /**
   * {@inheritDoc}
   */
  public void notifyElementPut(final Ehcache ehcache, final Element element) throws CacheException {
    putCounter.increment();
  }

  /**
   * {@inheritDoc}
   */
  public void notifyElementUpdated(final Ehcache ehcache, final Element element) throws CacheException {
    updatedCounter.increment();
  }

  /**
   * {@inheritDoc}
   */
  public void notifyElementExpired(final Ehcache ehcache, final Element element) {
    expiredCounter.increment();
  }

  /**
   * {@inheritDoc}
   */
  public void notifyElementEvicted(final Ehcache ehcache, final Element element) {
    evictedCounter.increment();
  }

  /**
   * {@inheritDoc}
   */
  public void notifyRemoveAll(final Ehcache ehcache) {
    // ignored
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // This listener can't be cloned.
    throw new CloneNotSupportedException();
  }
}
