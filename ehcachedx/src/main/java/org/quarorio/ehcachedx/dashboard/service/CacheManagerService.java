/*
 * Exposes one Ehcache CacheManager through REST methods that report cache names, keys, element
 * metadata, configuration values and sizes, run maintenance operations, and serve sampled
 * statistics. Each request method looks up the named cache and writes to the RestResponse only
 * when that cache exists, so an unknown name gives an empty reply rather than an error. Sampled
 * statistics come from the cacheStatistics map. registerCache fills that map with one
 * SampledCacheStatistics per cache, which it also registers as the cache's event listener. Until
 * init or registerCache has run for a cache, the statistics methods write nothing for it.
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

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;

import org.quarorio.ehcachedx.monitor.probe.counter.CounterManager;
import org.quarorio.ehcachedx.monitor.probe.counter.CounterManagerImpl;
import org.quarorio.ehcachedx.monitor.probe.counter.sampled.SampledCounterConfig;
import org.quarorio.ehcachedx.dashboard.rest.ResponseElement;
import org.quarorio.ehcachedx.dashboard.rest.RestMethod;
import org.quarorio.ehcachedx.dashboard.rest.RestRequest;
import org.quarorio.ehcachedx.dashboard.rest.RestResponse;
import org.quarorio.ehcachedx.dashboard.service.cachemanager.CacheConfig;
import org.quarorio.ehcachedx.dashboard.service.cachemanager.ElementMetaData;
import org.quarorio.ehcachedx.dashboard.service.cachemanager.SampledCacheStatistics;

public class CacheManagerService {

    /**
     * Per-cache statistics keyed by cache name. Only the statistics methods read it, so a cache
     * the CacheManager knows but that is missing here has no statistics reported.
     */
    private final ConcurrentMap<String, SampledCacheStatistics> cacheStatistics = new ConcurrentHashMap<String, SampledCacheStatistics>();

    /**
     * One counter manager shared by every SampledCacheStatistics this service creates.
     */
    private final CounterManager counterManager = new CounterManagerImpl();

    /**
     * Passed unchanged to each SampledCacheStatistics at registration.
     */
    private final SampledCounterConfig counterConfig;

    private final CacheManager cacheManager;

    public CacheManagerService(SampledCounterConfig counterConfig, CacheManager cacheManager) {
        this.counterConfig = counterConfig;
        this.cacheManager = cacheManager;
    }

    /**
     * Registers every cache the manager knows at call time. Holding the map's monitor across the
     * loop keeps concurrent register and unregister calls from interleaving with it, and the
     * synchronized block inside registerCache re-enters the same monitor without blocking. Caches
     * added to the manager later need their own registerCache call.
     */
    public void init() {
        synchronized (cacheStatistics) {
            for (String cacheName : cacheManager.getCacheNames()) {
                registerCache(cacheName);
            }
        }
    }

    @RestMethod
    public void getStatus(RestResponse response) throws IOException {
        response.value(cacheManager.getStatus().toString());
    }

    /**
     * Copying the names into a TreeSet writes them sorted and without duplicates, e.g. [b, a] is
     * written as a, b.
     */
    @RestMethod
    public void getCacheNames(RestResponse response) throws IOException {
        SortedSet<String> set = new TreeSet<String>(Arrays.asList(cacheManager.getCacheNames()));
        response.childType("name").children(set);
    }

    @RestMethod
    public void getCacheCount(RestResponse response) throws IOException {
        response.value(cacheManager.getCacheNames().length);
    }

    /**
     * Writes at most count keys, in the order of the cache's key list. A non-numeric count makes
     * Integer.parseInt throw NumberFormatException, and zero or a negative count is rejected
     * before the cache is touched. With count 3 and ten keys, the loop test sees 3, 2, 1 and
     * writes three keys, then stops at 0; with two keys it stops when the iterator runs out. The
     * child type is set even for an unknown cache, so that case gives an empty key list.
     */
    @RestMethod(required = {"cache", "count"})
    public void getCacheKeys(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        String countString = request.getParameter("count");
        int count = Integer.parseInt(countString);
        if (count <= 0) {
            throw new IllegalArgumentException("count needs to be positive");
        }
        Ehcache cache = cacheManager.getEhcache(cacheName);
        response.childType("key");
        if (cache != null) {
            List keys = cache.getKeys();
            Iterator it = keys.iterator();
            while (count-- > 0 && it.hasNext()) {
                response.child(it.next());
            }
        }
    }

    @RestMethod
    public void getCacheElementMetaDataNames(RestRequest request, RestResponse response) throws IOException {
        response.childType("name").children(ElementMetaData.getNames());
    }

    /**
     * The key parameter is passed to the cache as a String, so only an element whose key equals
     * that string is found. A missing cache or missing element writes nothing.
     */
    @RestMethod(required = {"cache", "key", "name"})
    public void getCacheElementMetaDataValue(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        String key = request.getParameter("key");
        String metaDataName = request.getParameter("name");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            Element element = cache.get(key);
            if (element != null) {
                response.value(ElementMetaData.getMetaData(metaDataName, element));
            }
        }
    }

    /**
     * Metadata names whose value is null are left out, so unknown names drop silently from the
     * reply.
     */
    @RestMethod(required = {"cache", "key", "name"})
    public void getCacheElementMetaDataValues(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        String key = request.getParameter("key");
        String[] metaDataNames = request.getParameterValues("name");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            Element element = cache.get(key);
            if (element != null) {
                for (String name : metaDataNames) {
                    String metaData = ElementMetaData.getMetaData(name, element);
                    if (metaData != null) {
                        response.child(name, metaData);
                    }
                }
            }
        }
    }

    /**
     * Writes every name from ElementMetaData.getNames, including names whose value is null for
     * this element.
     */
    @RestMethod(required = {"cache", "key"})
    public void getCacheElementMetaDataAllValues(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        String key = request.getParameter("key");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            Element element = cache.get(key);
            if (element != null) {
                for (String name : ElementMetaData.getNames()) {
                    response.child(name, ElementMetaData.getMetaData(name, element));
                }
            }
        }
    }

    @RestMethod(required = "cache")
    public void getCacheElementCount(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            response.value(cache.getSize());
        }
    }

    @RestMethod(required = "cache")
    public void getCacheElementCountMemory(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            response.value(cache.getMemoryStoreSize());
        }
    }

    @RestMethod(required = "cache")
    public void getCacheElementCountDisk(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            response.value(cache.getDiskStoreSize());
        }
    }

    @RestMethod(required = "cache")
    public void getCacheElementMemorySize(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            response.value(cache.calculateInMemorySize());
        }
    }

    /**
     * Clears every element of the named cache, then answers ok. An unknown cache gets no ok.
     */
    @RestMethod(required = "cache")
    public void removeAllFromCache(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            cache.removeAll();
            response.ok();
        }
    }

    /**
     * Ehcache.remove returns true only when an element with that key was present, and that result
     * picks the message. As with the lookups, the key is matched as a String.
     */
    @RestMethod(required = {"cache", "key"})
    public void removeFromCache(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        String key = request.getParameter("key");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            if (cache.remove(key)) {
                response.value("removed");
            } else {
                response.value("key not found");
            }
        }
    }

    /**
     * ok is written only after flush returns, so an exception from flush reaches the caller
     * without an ok.
     */
    @RestMethod(required = "cache")
    public void flushCache(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            cache.flush();
            response.ok();
        }
    }

    /**
     * Runs the cache's expiry sweep, then answers ok; an unknown cache gets no reply.
     */
    @RestMethod(required = "cache")
    public void evictExpiredElements(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            cache.evictExpiredElements();
            response.ok();
        }
    }

    /**
     * Writes whatever CacheConfig returns for the name, even null.
     */
    @RestMethod(required = {"cache", "name"})
    public void getCacheConfigValue(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        String configName = request.getParameter("name");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            response.value(CacheConfig.getConfigValue(configName, cache));
        }
    }

    /**
     * Config names whose value is null are skipped, the same rule as the metadata values method
     * above.
     */
    @RestMethod(required = {"cache", "name"})
    public void getCacheConfigValues(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        String[] configNames = request.getParameterValues("name");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            for (String configName : configNames) {
                Object value = CacheConfig.getConfigValue(configName, cache);
                if (value != null) {
                    response.child(configName, value);
                }
            }
        }
    }

    @RestMethod(required = "cache")
    public void getCacheConfigAllValues(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache != null) {
            for (String name : CacheConfig.getNames()) {
                response.child(name, CacheConfig.getConfigValue(name, cache));
            }
        }
    }

    /**
     * Writes one cache element per name, holding the name and a configValues child with every
     * CacheConfig value. The inner element is ended before the outer one so the nesting stays
     * balanced. A name whose cache lookup returns null is skipped.
     */
    @RestMethod
    public void getAllCachesConfigAllValues(RestResponse response) throws IOException {
        for (String cacheName : cacheManager.getCacheNames()) {
            Ehcache cache = cacheManager.getEhcache(cacheName);
            if (cache != null) {
                ResponseElement cacheElement = response.begin("cache");
                cacheElement.child("name", cacheName);
                ResponseElement configValuesElement = cacheElement.begin("configValues");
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
        response.childType("name").children(CacheConfig.getNames());
    }

    @RestMethod
    public void getSampledStatisticNames(RestResponse response) throws IOException {
        response.childType("name").children(SampledCacheStatistics.getNames());
    }

    /**
     * Reads from the statistics map, not from the CacheManager. A cache that exists but was never
     * registered, or a statistic name whose sample is null, gives an empty reply.
     */
    @RestMethod(required = {"cache", "name"})
    public void getSampledStatisticValue(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        String statName = request.getParameter("name");
        SampledCacheStatistics stats = cacheStatistics.get(cacheName);
        if (stats != null) {
            Long result = stats.getSample(statName);
            if (result != null) {
                response.value(result);
            }
        }
    }

    /**
     * Statistic names with a null sample are omitted rather than written as empty children.
     */
    @RestMethod(required = {"cache", "name"})
    public void getSampledStatisticValues(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        String[] statNames = request.getParameterValues("name");
        SampledCacheStatistics stats = cacheStatistics.get(cacheName);
        if (stats != null) {
            for (String statName : statNames) {
                Long result = stats.getSample(statName);
                if (result != null) {
                    response.child(statName, result);
                }
            }
        }
    }

    /**
     * Walks every known statistic name and writes only those that currently have a sample.
     */
    @RestMethod(required = "cache")
    public void getSampledStatisticAllValues(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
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
     * Writes a cache element for every cache the manager returns, even one with no registered
     * statistics; that cache's sampledStatisticValues element is then empty. MasterService
     * requests this method by name and parses this cache / sampledStatisticValues nesting to sum
     * values per statistic.
     */
    @RestMethod(required = "name")
    public void getAllCachesSampledStatisticValues(RestRequest request, RestResponse response) throws IOException {
        String[] statNames = request.getParameterValues("name");
        for (String cacheName : cacheManager.getCacheNames()) {
            Ehcache cache = cacheManager.getEhcache(cacheName);
            if (cache != null) {
                ResponseElement cacheElement = response.begin("cache");
                cacheElement.child("name", cacheName);
                ResponseElement sampledStatisticValuesElement = cacheElement.begin("sampledStatisticValues");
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

    /**
     * Writes the stored history of one statistic as children, without setting a child type here.
     */
    @RestMethod(required = {"cache", "name"})
    public void getSampledStatisticHistory(RestRequest request, RestResponse response) throws IOException {
        String cacheName = request.getParameter("cache");
        String statName = request.getParameter("name");
        SampledCacheStatistics stats = cacheStatistics.get(cacheName);
        if (stats != null) {
            response.children(stats.getSampleHistory(statName));
        }
    }

    /**
     * Expects cacheName to name a cache the manager holds. The statistics object is built outside
     * the lock. Registering the listener and putting the map entry happen together under the map's
     * monitor, so unregisterCache, which takes the same monitor, never sees one without the other.
     * Registering a name that is already present replaces its map entry.
     */
    public void registerCache(String cacheName) {
        Ehcache cache = cacheManager.getEhcache(cacheName);
        RegisteredEventListeners listeners = cache.getCacheEventNotificationService();
        SampledCacheStatistics stats = new SampledCacheStatistics(cache, counterManager, counterConfig);
        synchronized(cacheStatistics) {
            listeners.registerListener(stats);
            cacheStatistics.put(cacheName, stats);
        }
    }

    /**
     * Removes the map entry first and unregisters only the object actually removed, which keeps
     * the listener set and the map in step. A name that was never registered changes nothing.
     */
    public void unregisterCache(String cacheName) {
        Ehcache cache = cacheManager.getEhcache(cacheName);
        RegisteredEventListeners listeners = cache.getCacheEventNotificationService();
        synchronized(cacheStatistics) {
            SampledCacheStatistics stats = cacheStatistics.remove(cacheName);
            if (stats != null) {
                listeners.unregisterListener(stats);
            }
        }
    }

}
