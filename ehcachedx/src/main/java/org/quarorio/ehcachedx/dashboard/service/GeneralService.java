/*
 * Answers liveness checks and reports the sampling settings. Those settings are read once, when
 * the instance is created, from two system properties with 7 and 5 as defaults.
 * createCounterConfig builds a SampledCounterConfig from the same two values, so the reported
 * settings match the counters built from it.
 */
package org.quarorio.ehcachedx.dashboard.service;

import java.io.IOException;

import org.quarorio.ehcachedx.monitor.probe.counter.sampled.SampledCounterConfig;
import org.quarorio.ehcachedx.dashboard.rest.RestMethod;
import org.quarorio.ehcachedx.dashboard.rest.RestResponse;
import org.quarorio.ehcachedx.dashboard.service.cachemanager.SampledCacheStatistics;

public class GeneralService {

    public static final String PROPERTY_SAMPLING_SECONDS = "ehcachedx.sampling.seconds";

    public static final String PROPERTY_SAMPLING_HISTORY = "ehcachedx.sampling.history";

    public static final int DEFAULT_SAMPLING_SECONDS = 7;

    public static final int DEFAULT_SAMPLING_HISTORY = 5;

    /**
     * Integer.valueOf throws NumberFormatException if the property holds a non-integer, so a
     * malformed setting fails construction; e.g. the seconds property set to 10 gives 10.
     */
    private final Integer samplingSeconds = Integer.valueOf(System.getProperty(PROPERTY_SAMPLING_SECONDS, String.valueOf(DEFAULT_SAMPLING_SECONDS)));

    private final Integer samplingHistory = Integer.valueOf(System.getProperty(PROPERTY_SAMPLING_HISTORY, String.valueOf(DEFAULT_SAMPLING_HISTORY)));

    /**
     * Always answers true, so any reply at all shows the REST layer is reachable.
     */
    @RestMethod
    public void isRestApiActive(RestResponse response) throws IOException {
        response.value(true);
    }

    @RestMethod
    public void getSamplingSeconds(RestResponse response) throws IOException {
        response.value(samplingSeconds);
    }

    @RestMethod
    public void getSamplingHistory(RestResponse response) throws IOException {
        response.value(samplingHistory);
    }

    @RestMethod
    public void getSampledStatisticNames(RestResponse response) throws IOException {
        response.childType("name").children(SampledCacheStatistics.getNames());
    }

    /**
     * Builds a new config on each call from the values read at construction.
     */
    public SampledCounterConfig createCounterConfig() {
        return new SampledCounterConfig(samplingSeconds, samplingHistory, true, 0L);
    }

}
