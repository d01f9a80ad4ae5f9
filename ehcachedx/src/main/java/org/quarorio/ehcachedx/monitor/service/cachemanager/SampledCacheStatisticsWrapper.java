package org.quarorio.ehcachedx.monitor.service.cachemanager;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.quarorio.ehcachedx.dashboard.service.cachemanager.SampledCacheStatistics;

/**
 * The listener registered with one cache: it passes the cache's events on to that cache's sampled
 * statistics.
 */
public class SampledCacheStatisticsWrapper implements CacheEventListener {

  private final SampledCacheStatistics stats;

  public SampledCacheStatisticsWrapper(SampledCacheStatistics stats) {
    this.stats = stats;
  }

  public SampledCacheStatistics getStats() {
    return stats;
  }

  public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
    stats.notifyElementRemoved(cache, element);
  }

  public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
    stats.notifyElementPut(cache, element);
  }

  public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
    stats.notifyElementUpdated(cache, element);
  }

  public void notifyElementExpired(Ehcache cache, Element element) {
    stats.notifyElementExpired(cache, element);
  }

  public void notifyElementEvicted(Ehcache cache, Element element) {
    stats.notifyElementEvicted(cache, element);
  }

  public void notifyRemoveAll(Ehcache cache) {
    stats.notifyRemoveAll(cache);
  }

  /**
   * Disposing the listener disposes its statistics as well, so nothing may use the statistics once
   * the cache has let the listener go.
   */
  public void dispose() {
    stats.dispose();
  }

  /**
   * Cloning is refused outright, so no copy of this listener ever shares its statistics object
   * with a second listener.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }
}
