/*
 * Stand-in for Oracle's Java Object Cache (oracle.ias.cache), written from how
 * this project calls it: an in-memory cache in this JVM.
 */
package oracle.ias.cache;

/**
 * The cache service of this JVM.
 */
public final class Cache {
    private static boolean sReady;

    private Cache() {
    }

    public static synchronized boolean isReady() {
        return sReady;
    }

    public static synchronized void open() throws CacheException {
        sReady = true;
    }

    /** Opens the cache; this stand-in has no settings to read from the configuration file. */
    public static void open(String configFile) throws CacheException {
        open();
    }
}
