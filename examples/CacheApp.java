import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Example host application: loads a CacheManager from the Ehcache XML named on the command line,
 * puts and gets a few entries in each of its caches every second, and stops on Enter.
 *
 * java -cp ehcachedx/target/ehcachedx.jar examples/CacheApp.java examples/ehcache-probe.xml
 */
public class CacheApp {

    public static void main(String[] args) throws Exception {
        final CacheManager cacheManager = new CacheManager(args[0]);
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            private int round = 0;

            @Override
            public void run() {
                round++;
                for (String name : cacheManager.getCacheNames()) {
                    Cache cache = cacheManager.getCache(name);
                    for (int i = 0; i < 3; i++) {
                        cache.put(new Element(name + "-" + (round * 3 + i), "value " + round));
                    }
                    cache.get(name + "-" + (round * 3));
                    cache.get(name + "-missing");
                }
            }
        }, 0, 1000);
        System.out.println("Caches " + java.util.Arrays.toString(cacheManager.getCacheNames()) + " in use; press Enter to stop");
        System.in.read();
        timer.cancel();
        cacheManager.shutdown();
    }
}
