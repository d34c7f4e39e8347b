/*
 * A process-wide cache of TableInfo per entity class, built on first request and reused
 * afterwards. The single instance is created through a holder class when getInstance first runs.
 */
package image;

import java.util.concurrent.ConcurrentHashMap;

public class TableInfoCache {

    private ConcurrentHashMap<Class<?>, TableInfo<?>> infoCache = new ConcurrentHashMap<Class<?>, TableInfo<?>>();

    private TableInfoCache() {

    }

    public void cacheInfo(Class<? extends Object> key, TableInfo<?> value) {
        infoCache.put(key, value);
    }

    public TableInfo<?> getInfo(Class<? extends Object> clazz) {
        TableInfo<?> info = infoCache.get(clazz);
        // A null result is not cached, so a class without annotations is inspected again on every
        // call.
        if (info == null) {
            // Two threads that miss at once may each build a TableInfo; the later put wins, and
            // both describe the same class.
            info = TableInfo.create(clazz);
            if (info != null) {
                cacheInfo(clazz, info);
            }
        }
        return info;
    }

    public static TableInfoCache getInstance() {
        return SingletonHolder.instance;
    }

    static class SingletonHolder {

        public static TableInfoCache instance = new TableInfoCache();

        private SingletonHolder() {

        }
    }
}
