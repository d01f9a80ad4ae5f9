package org.quarorio.ehcachedx.dashboard.service.cachemanager;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.ehcache.Element;

/**
 * Exposes the metadata of a cache element by name, as text.
 */
public abstract class ElementMetaData {
  /**
   * Sorted names of every MetaData constant, built once at class load; the set is unmodifiable, so
   * getNames can hand it out directly.
   */
  private static final SortedSet<String> NAMES;
  static {
    final SortedSet<String> names = new TreeSet<String>();
    for (MetaData metaData : MetaData.values()) {
      names.add(metaData.name());
    }
    NAMES = Collections.unmodifiableSortedSet(names);
  }

  /**
   * The constant names are the lookup keys for getMetaData, so renaming a constant changes the
   * accepted name and its place in NAMES.
   */
  private enum MetaData {
    creationTime {
      @Override
      public Object getMetaData(Element element) {
        return element.getCreationTime();
      }
    },
    lastAccessTime {
      @Override
      public Object getMetaData(Element element) {
        return element.getLastAccessTime();
      }
    },
    lastUpdateTime {
      @Override
      public Object getMetaData(Element element) {
        return element.getLastUpdateTime();
      }
    },
    expirationTime {
      @Override
      public Object getMetaData(Element element) {
        return element.getExpirationTime();
      }
    },
    hitCount {
      @Override
      public Object getMetaData(Element element) {
        return element.getHitCount();
      }
    },
    version {
      @Override
      public Object getMetaData(Element element) {
        return element.getVersion();
      }
    },
    timeToLive {
      @Override
      public Object getMetaData(Element element) {
        return element.getTimeToLive();
      }
    },
    timeToIdle {
      @Override
      public Object getMetaData(Element element) {
        return element.getTimeToIdle();
      }
    },
    eternal {
      @Override
      public Object getMetaData(Element element) {
        return element.isEternal();
      }
    },
    expired {
      @Override
      public Object getMetaData(Element element) {
        return element.isExpired();
      }
    },
    serializedSize {
      @Override
      public Object getMetaData(Element element) {
        return element.getSerializedSize();
      }
    };

    public abstract Object getMetaData(Element element);
  }

  /**
   * Returns null for an unknown name.
   */
  public static String getMetaData(final String name, final Element element) {
    try {
      // valueOf needs an exact, case-sensitive name. For example, "hitCount" matches but
      // "HitCount" gives null. String.valueOf turns primitive results such as the hit count or the
      // eternal flag into text. A null name throws NullPointerException from valueOf, which is not
      // caught here.
      return String.valueOf(MetaData.valueOf(name).getMetaData(element));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static SortedSet<String> getNames() {
    return NAMES;
  }
}
