/*
 * Serves an Ehcache CacheManager over REST. Each @RestMethod method reads its parameters from the
 * RestRequest, looks up the cache or statistics by name and writes a value or child elements to
 * the RestResponse; most methods write nothing when the cache, element or sample is absent.
 * Sampled statistics are kept per cache name in cacheStatistics. init and registerCache fill that
 * map with SampledCacheStatistics listeners, which all share one CounterManager and one
 * SampledCounterConfig, and unregisterCache empties it. init must run before the sampled-statistic
 * methods can answer for caches that already exist.
 */
package org.quarorio.ehcachedx.dashboard.service;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;

import org.quarorio.ehcachedx.dashboard.counter.CounterManager;
import org.quarorio.ehcachedx.dashboard.counter.CounterManagerImpl;
import org.quarorio.ehcachedx.dashboard.counter.sampled.SampledCounterConfig;
import org.quarorio.ehcachedx.dashboard.rest.ResponseElement;
import org.quarorio.ehcachedx.dashboard.rest.RestMethod;
import org.quarorio.ehcachedx.dashboard.rest.RestRequest;
import org.quarorio.ehcachedx.dashboard.rest.RestResponse;
import org.quarorio.ehcachedx.dashboard.service.cachemanager.CacheConfig;
import org.quarorio.ehcachedx.dashboard.service.cachemanager.ElementMetaData;
import org.quarorio.ehcachedx.dashboard.service.cachemanager.SampledCacheStatistics;

public class CacheManagerService {

  /**
   * System properties that override the sampling interval and history length; each is read once
   * per service instance.
   */
  public static final String PROPERTY_SAMPLING_SECONDS = "ehcachedx.sampling.seconds";
  public static final String PROPERTY_SAMPLING_HISTORY = "ehcachedx.sampling.history";
 
  /**
   * Used only when the matching property is unset.
   */
  public static final int DEFAULT_SAMPLING_SECONDS = 7;
  public static final int DEFAULT_SAMPLING_HISTORY = 5;

  /**
   * Field initializers run before the constructor body, so counterConfig sees these parsed values.
   * A non-numeric property value makes construction fail with NumberFormatException.
   */
  private final Integer samplingSeconds = Integer.valueOf(System.getProperty(PROPERTY_SAMPLING_SECONDS,
      String.valueOf(DEFAULT_SAMPLING_SECONDS)));
  private final Integer samplingHistory = Integer.valueOf(System.getProperty(PROPERTY_SAMPLING_HISTORY,
      String.valueOf(DEFAULT_SAMPLING_HISTORY)));

  /**
   * Maps a cache name to the listener registered on that cache. It is also the monitor that makes
   * listener registration and the map update a single step.
   */
  private final ConcurrentMap<String, SampledCacheStatistics> cacheStatistics = new ConcurrentHashMap<String, SampledCacheStatistics>();
  /**
   * One counter manager and one sampling config are shared by every SampledCacheStatistics this
   * service creates.
   */
  private final CounterManager                                counterManager;
  private final SampledCounterConfig                          counterConfig;
  private final CacheManager                                  cacheManager;

  public CacheManagerService(CacheManager cacheManager) {
    this.counterManager = new CounterManagerImpl();
    // Built from the configured or default values: with no properties set, this is 7 and 5.
    this.counterConfig = new SampledCounterConfig(samplingSeconds, samplingHistory, true, 0L);
    this.cacheManager = cacheManager;
  }

  /**
   * Covers only caches that exist at this moment; caches added later need their own registerCache
   * call. registerCache takes the same monitor again, which Java allows because monitors are
   * reentrant.
   */
  public void init() {
    synchronized (cacheStatistics) {
      // register listeners for all currently defined caches
      for (String cacheName : cacheManager.getCacheNames()) {
        registerCache(cacheName);
      }
    }
  }

  /**
   * Reports the interval the sampling config was built with, so clients can time their polling and
   * history display.
   */
  @RestMethod
  public void getSamplingSeconds(RestResponse response) throws IOException {
    response.value(samplingSeconds);
  }

  @RestMethod
  public void getSamplingHistory(RestResponse response) throws IOException {
    response.value(samplingHistory);
  }

  /**
   * The manager's lifecycle status, converted to text.
   */
  @RestMethod
  public void getStatus(RestResponse response) throws IOException {
    response.value(cacheManager.getStatus().toString());
  }

  @RestMethod
  public void getCacheNames(RestResponse response) throws IOException {
    // The TreeSet sorts the names and drops duplicates, so clients get a stable alphabetical list
    // whatever order the manager returns.
    SortedSet<String> set = new TreeSet<String>(Arrays.asList(cacheManager.getCacheNames()));
    response.childType(RestConstants.ELEMENT_NAME).children(set);
  }

  @RestMethod
  public void getCacheCount(RestResponse response) throws IOException {
    response.value(cacheManager.getCacheNames().length);
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE, RestConstants.PARAM_COUNT })
  public void getCacheKeys(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    String countString = request.getParameter(RestConstants.PARAM_COUNT);
    // A non-numeric count throws NumberFormatException here; zero or a negative count is rejected
    // just below.
    int count = Integer.parseInt(countString);
    if (count <= 0) {
      throw new IllegalArgumentException("count needs to be positive");
    }

    // getCache gives null for an unknown name, and the response then carries only the child type
    // and no keys.
    Cache cache = cacheManager.getCache(cacheName);
    response.childType(RestConstants.ELEMENT_KEY);
    if (cache != null) {
      @SuppressWarnings("unchecked")
      List<Object> keys = cache.getKeys();
      Iterator<Object> it = keys.iterator();
      // The post-decrement tests count before reducing it, so exactly min(count, keys.size()) keys
      // are written. For example, count 3 with 5 keys writes the first 3 in list order.
      while ((count-- > 0) && it.hasNext()) {
        response.child(it.next());
      }
    }
  }

  /**
   * Lists the metadata names that ElementMetaData offers; the request is not used.
   */
  @RestMethod
  public void getCacheElementMetaDataNames(RestRequest request, RestResponse response) throws IOException {
    response.childType(RestConstants.ELEMENT_NAME).children(ElementMetaData.getNames());
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE, RestConstants.PARAM_KEY, RestConstants.PARAM_NAME })
  public void getCacheElementMetaDataValue(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    String key = request.getParameter(RestConstants.PARAM_KEY);
    String metaDataName = request.getParameter(RestConstants.PARAM_NAME);

    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      // The key is looked up as the request's String, so only elements stored under an equal
      // String key are found.
      Element element = cache.get(key);
      if (element != null) {
        // A value is written only when both the cache and the element exist.
        response.value(ElementMetaData.getMetaData(metaDataName, element));
      }
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE, RestConstants.PARAM_KEY, RestConstants.PARAM_NAME })
  public void getCacheElementMetaDataValues(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    String key = request.getParameter(RestConstants.PARAM_KEY);
    // A repeated name parameter yields several names, and each becomes one child.
    String[] metaDataNames = request.getParameterValues(RestConstants.PARAM_NAME);

    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      Element element = cache.get(key);
      if (element != null) {
        // Names for which getMetaData returns null are left out, so the response can have fewer
        // children than names requested.
        for (String name : metaDataNames) {
          String metaData = ElementMetaData.getMetaData(name, element);
          if (metaData != null) {
            response.child(name, metaData);
          }
        }
      }
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE, RestConstants.PARAM_KEY })
  public void getCacheElementMetaDataAllValues(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    String key = request.getParameter(RestConstants.PARAM_KEY);

    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      Element element = cache.get(key);
      if (element != null) {
        for (String name : ElementMetaData.getNames()) {
          // Unlike the multi-name variant, values are written here without a null check.
          response.child(name, ElementMetaData.getMetaData(name, element));
        }
      }
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE })
  public void getCacheElementCount(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      // Total element count; the two methods below give the memory-store and disk-store counts
      // separately.
      response.value(cache.getSize());
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE })
  public void getCacheElementCountMemory(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      response.value(cache.getMemoryStoreSize());
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE })
  public void getCacheElementCountDisk(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      response.value(cache.getDiskStoreSize());
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE })
  public void getCacheElementMemorySize(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      // Estimated byte size of the elements held in memory.
      response.value(cache.calculateInMemorySize());
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE })
  public void removeAllFromCache(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      // ok is written only after the cache is emptied; an unknown cache gives an empty response.
      cache.removeAll();
      response.ok();
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE, RestConstants.PARAM_KEY })
  public void removeFromCache(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    String key = request.getParameter(RestConstants.PARAM_KEY);
    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      // remove reports whether the String key was present, and the reply text reflects that.
      if (cache.remove(key)) {
        response.value("removed");
      } else {
        response.value("key not found");
      }
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE })
  public void flushCache(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      // Writes the cache's in-memory contents out to its disk store; ok follows only when the
      // cache exists.
      cache.flush();
      response.ok();
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE })
  public void evictExpiredElements(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      // Removes only elements that have already expired.
      cache.evictExpiredElements();
      response.ok();
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE, RestConstants.PARAM_NAME })
  public void getCacheConfigValue(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    String configName = request.getParameter(RestConstants.PARAM_NAME);

    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      // The named config value is written as returned by CacheConfig for this cache.
      response.value(CacheConfig.getConfigValue(configName, cache));
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE, RestConstants.PARAM_NAME })
  public void getCacheConfigValues(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    String[] configNames = request.getParameterValues(RestConstants.PARAM_NAME);

    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      for (String configName : configNames) {
        Object value = CacheConfig.getConfigValue(configName, cache);
        // Unknown or null config values are skipped, so only resolved names appear.
        if (value != null) {
          response.child(configName, value);
        }
      }
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE })
  public void getCacheConfigAllValues(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);

    Cache cache = cacheManager.getCache(cacheName);
    if (cache != null) {
      for (String name : CacheConfig.getNames()) {
        // Every known config name is written, with no null filtering.
        response.child(name, CacheConfig.getConfigValue(name, cache));
      }
    }
  }

  @RestMethod
  public void getAllCachesConfigAllValues(RestResponse response) throws IOException {
    // Each name is looked up again with getCache; a cache removed between the two calls is
    // skipped, so no empty cache element is written.
    for (String cacheName : cacheManager.getCacheNames()) {
      Cache cache = cacheManager.getCache(cacheName);
      if (cache != null) {
        // Builds cache > name and configValues > one child per config name. Each begin is closed
        // by end in reverse order, inner element first.
        ResponseElement cacheElement = response.begin(RestConstants.ELEMENT_CACHE);
        cacheElement.child(RestConstants.ELEMENT_NAME, cacheName);
        ResponseElement configValuesElement = cacheElement.begin(RestConstants.ELEMENT_CONFIG_VALUES);
        for (String name : CacheConfig.getNames()) {
          configValuesElement.child(name, CacheConfig.getConfigValue(name, cache));
        }
        configValuesElement.end();
        cacheElement.end();
      }
    }
  }

  @RestMethod
  public void getCacheConfigNames(RestRequest request, RestResponse response) throws IOException {
    response.childType(RestConstants.ELEMENT_NAME).children(CacheConfig.getNames());
  }

  @RestMethod
  public void getSampledStatisticNames(RestResponse response) throws IOException {
    response.childType(RestConstants.ELEMENT_NAME).children(SampledCacheStatistics.getNames());
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE, RestConstants.PARAM_NAME })
  public void getSampledStatisticValue(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    String statName = request.getParameter(RestConstants.PARAM_NAME);

    // Statistics come from the registered map rather than from the manager, so a cache that was
    // never registered, or was unregistered, gives an empty response.
    SampledCacheStatistics stats = cacheStatistics.get(cacheName);
    if (stats != null) {
      // A statistic name the sampler does not know yields null, and nothing is written.
      Long result = stats.getSample(statName);
      if (result != null) {
        response.value(result);
      }
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE, RestConstants.PARAM_NAME })
  public void getSampledStatisticValues(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    String[] statNames = request.getParameterValues(RestConstants.PARAM_NAME);

    SampledCacheStatistics stats = cacheStatistics.get(cacheName);
    if (stats != null) {
      // Null samples are dropped, so the children are only the statistic names that resolved.
      for (String statName : statNames) {
        Long result = stats.getSample(statName);
        if (result != null) {
          response.child(statName, result);
        }
      }
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE })
  public void getSampledStatisticAllValues(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);

    SampledCacheStatistics stats = cacheStatistics.get(cacheName);
    if (stats != null) {
      for (String statName : SampledCacheStatistics.getNames()) {
        Long result = stats.getSample(statName);
        if (result != null) {
          response.child(statName, result);
        }
      }
    }
  }

  /**
   * Unlike the per-cache variants, every cache the manager returns gets a cache element; it has an
   * empty sampledStatisticValues element when no statistics are registered.
   * MasterService.getAggregatedSampledStatisticValues parses exactly this
   * cache/sampledStatisticValues nesting.
   */
  @RestMethod(required = { RestConstants.PARAM_NAME })
  public void getAllCachesSampledStatisticValues(RestRequest request, RestResponse response) throws IOException {
    String[] statNames = request.getParameterValues(RestConstants.PARAM_NAME);
    for (String cacheName : cacheManager.getCacheNames()) {
      Cache cache = cacheManager.getCache(cacheName);
      if (cache != null) {
        ResponseElement cacheElement = response.begin(RestConstants.ELEMENT_CACHE);
        cacheElement.child(RestConstants.ELEMENT_NAME, cacheName);
        ResponseElement sampledStatisticValuesElement = cacheElement
            .begin(RestConstants.ELEMENT_SAMPLED_STATISTIC_VALUES);
        SampledCacheStatistics stats = cacheStatistics.get(cacheName);
        if (stats != null) {
          for (String statName : statNames) {
            Long result = stats.getSample(statName);
            if (result != null) {
              sampledStatisticValuesElement.child(statName, result);
            }
          }
        }
        sampledStatisticValuesElement.end();
        cacheElement.end();
      }
    }
  }

  @RestMethod(required = { RestConstants.PARAM_CACHE, RestConstants.PARAM_NAME })
  public void getSampledStatisticHistory(RestRequest request, RestResponse response) throws IOException {
    String cacheName = request.getParameter(RestConstants.PARAM_CACHE);
    String statName = request.getParameter(RestConstants.PARAM_NAME);

    SampledCacheStatistics stats = cacheStatistics.get(cacheName);
    if (stats != null) {
      // The sample history is written as bare children, with no child type set.
      response.children(stats.getSampleHistory(statName));
    }
  }

  /**
   * register sampling for the given cache
   * 
   * @param cacheName
   *          name of the cache
   */
  public void registerCache(String cacheName) {
    // getEhcache is used rather than getCache, so any Ehcache the manager holds can be sampled.
    Ehcache cache = cacheManager.getEhcache(cacheName);
    RegisteredEventListeners listeners = cache.getCacheEventNotificationService();
    // The listener is created outside the lock; only publishing it needs the lock.
    SampledCacheStatistics stats = new SampledCacheStatistics(cache, counterManager, counterConfig);
    // Registering the listener and putting it in the map under one lock keeps unregisterCache from
    // seeing one step without the other. put replaces any earlier entry for the same name.
    synchronized (cacheStatistics) {
      listeners.registerListener(stats);
      cacheStatistics.put(cacheName, stats);
    }
  }

  /**
   * unregister sampling for the given cache
   * 
   * @param cacheName
   *          name of the cache to unregister
   */
  public void unregisterCache(String cacheName) {
    Ehcache cache = cacheManager.getEhcache(cacheName);
    RegisteredEventListeners listeners = cache.getCacheEventNotificationService();
    synchronized (cacheStatistics) {
      // The entry leaves the map first, and only the listener that was mapped is unregistered; an
      // unknown or already removed name leaves the listeners unchanged.
      SampledCacheStatistics stats = cacheStatistics.remove(cacheName);
      if (stats != null) {
        listeners.unregisterListener(stats);
      }
    }
  }

}
