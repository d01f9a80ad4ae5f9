package org.quarorio.ehcachedx.monitor.common;

import org.quarorio.ehcachedx.monitor.DxException;

/**
 * A service hosted over HTTP that can be stopped, as the lifecycle REST service does on shutdown.
 */
public interface Service {

    /**
     * Failing to stop is reported as a DxException.
     */
    void stop() throws DxException;
}
