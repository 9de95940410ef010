/*
 * Stand-in for Oracle's Java Object Cache (oracle.ias.cache), written from how
 * this project calls it: an in-memory cache in this JVM.
 */
package oracle.ias.cache;

/**
 * The attributes a region is defined with.
 */
public class Attributes {
    private CacheLoader mLoader;

    /** Flags select distribution and disk spooling, which this in-memory cache does not do. */
    public void setFlags(long flags) {
    }

    public void setLoader(CacheLoader loader) {
        mLoader = loader;
    }

    /** Objects are kept as they are, never deserialized, so no class loader is needed. */
    public void setClassLoader(ClassLoader classLoader) {
    }

    CacheLoader getLoader() {
        return mLoader;
    }
}
