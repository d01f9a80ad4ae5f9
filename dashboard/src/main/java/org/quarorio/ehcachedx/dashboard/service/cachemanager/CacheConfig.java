/*
 * Looks up single settings of an Ehcache cache's configuration by a string key. Each constant of
 * the private Config enum is one key and overrides getConfigValue to read one value from
 * cache.getCacheConfiguration(). The static getConfigValue resolves the key with Config.valueOf
 * and dispatches to that constant. getNames exposes every key as a sorted read-only set built once
 * at class load.
 */
package org.quarorio.ehcachedx.dashboard.service.cachemanager;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

public abstract class CacheConfig {
  /**
   * Holds the Config constant names in alphabetical order, not declaration order: evictionPolicy
   * is declared first but sorts after eternal, and diskExpiryThreadIntervalSeconds comes first.
   */
  private static final SortedSet<String> NAMES;
  static {
    final SortedSet<String> names = new TreeSet<String>();
    for (Config config : Config.values()) {
      names.add(config.name());
    }
    NAMES = Collections.unmodifiableSortedSet(names);
  }
  
  /**
   * Constant names are the keys callers pass, matched case-sensitively; a new constant becomes a
   * key and joins NAMES with no other change.
   */
  private enum Config {
    evictionPolicy {
      @Override
      public Object getConfigValue(Ehcache cache) {
        final MemoryStoreEvictionPolicy policy = cache.getCacheConfiguration().getMemoryStoreEvictionPolicy();
        // The policy is returned as its string form, not as the policy object.
        return policy.toString();
      }
    },
    maxElementsInMemory {
      @Override
      public Object getConfigValue(Ehcache cache) {
        return cache.getCacheConfiguration().getMaxElementsInMemory();
      }
    },
    maxElementsOnDisk {
      @Override
      public Object getConfigValue(Ehcache cache) {
        return cache.getCacheConfiguration().getMaxElementsOnDisk();
      }
    },
    timeToLiveSeconds {
      @Override
      public Object getConfigValue(Ehcache cache) {
        return cache.getCacheConfiguration().getTimeToLiveSeconds();
      }
    },
    timeToIdleSeconds {
      @Override
      public Object getConfigValue(Ehcache cache) {
        return cache.getCacheConfiguration().getTimeToIdleSeconds();
      }
    },
    eternal {
      @Override
      public Object getConfigValue(Ehcache cache) {
        return cache.getCacheConfiguration().isEternal();
      }
    },
    diskPersistent {
      @Override
      public Object getConfigValue(Ehcache cache) {
        return cache.getCacheConfiguration().isDiskPersistent();
      }
    },
    overflowToDisk {
      @Override
      public Object getConfigValue(Ehcache cache) {
        return cache.getCacheConfiguration().isOverflowToDisk();
      }
    },
    diskExpiryThreadIntervalSeconds {
      @Override
      public Object getConfigValue(Ehcache cache) {
        return cache.getCacheConfiguration().getDiskExpiryThreadIntervalSeconds();
      }
    },
    diskSpoolBufferSizeMB {
      @Override
      public Object getConfigValue(Ehcache cache) {
        return cache.getCacheConfiguration().getDiskSpoolBufferSizeMB();
      }
    };

    public abstract Object getConfigValue(Ehcache cache);
  }

  
  public static Object getConfigValue(final String name, final Ehcache cache) {
    Object result;
    try {
      final Config config = Config.valueOf(name);
      result = config.getConfigValue(cache);
    } catch (IllegalArgumentException e) {
      result = null;
    }
    
    return result;
  }
  
  public static SortedSet<String> getNames() {
    return NAMES;
  }
}
