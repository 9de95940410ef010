/*
 * Stand-in for Oracle's Java Object Cache (oracle.ias.cache), written from how
 * this project calls it: an in-memory cache in this JVM.
 */
package oracle.ias.cache;

/**
 * Loads an object into a region on a cache miss.
 */
public abstract class CacheLoader {
    /**
     * Returns the object named, or null when there is none.
     */
    public abstract Object load(Object name, Object args) throws CacheException;

    /**
     * Searches the other caches of a distributed cache. This cache is alone
     * in its JVM, so the object is never found there.
     */
    protected Object netSearch(Object name, int timeout) throws CacheException {
        throw new ObjectNotFoundException("No other cache holds " + name);
    }
}
