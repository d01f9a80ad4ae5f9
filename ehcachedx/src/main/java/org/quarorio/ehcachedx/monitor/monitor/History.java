package org.quarorio.ehcachedx.monitor.monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.ehcachedx.monitor.common.Statistic;

/**
 * Keeps one aggregated statistics snapshot per timer tick, appended in sampling order and never
 * trimmed.
 */
public class History {
    private static final Logger LOG = LoggerFactory.getLogger(History.class);

    private MonitorService monitorService;
    private Timer timer;
    private List<SortedMap<String, Map<String, long[]>>> statsMapList = Collections.synchronizedList(new ArrayList<SortedMap<String, Map<String, long[]>>>());

    public History(MonitorService monitorService, int sampleIntervalSeconds) {
        // Seconds to milliseconds, e.g. 5 gives 5000. Zero or a negative value makes
        // scheduleAtFixedRate throw IllegalArgumentException.
        int interval = sampleIntervalSeconds * 1000;
        this.monitorService = monitorService;
        this.timer = new Timer(true);
        // First sample runs at once; the timer thread is a daemon, so it doesn't keep the JVM alive.
        this.timer.scheduleAtFixedRate(new HistoryLoaderTask(), 0, interval);
    }

    /**
     * Ends the sampling of this history.
     */
    public void stop() {
        timer.cancel();
    }

    //this task is run periodically by the timer's worker thread
    class HistoryLoaderTask extends TimerTask {
        public void run() {
            long start = System.currentTimeMillis();
            try {
                SortedMap<String, Map<String, long[]>> statsMap = monitorService.loadAggregatedSampledStatisticValuesPerCache(Statistic.getNamesAsArray(), new String[]{"name", "cache1", "format", "xml"});
                mergeStats(statsMap);
            } catch (ProxiedRestMethodException e) {
                LOG.warn("Failed to sample probes", e);
            }
            long end = System.currentTimeMillis();
            LOG.info("Load took " + (end - start) + " ms");
        }

    }

    private void mergeStats(SortedMap<String, Map<String, long[]>> singleStatsMap) {

        statsMapList.add(singleStatsMap);


    }

    /**
     * Read from other threads while the timer thread appends; the list is synchronized.
     */
    public Integer numberOfObservations() {
        return statsMapList.size();
    }

}
