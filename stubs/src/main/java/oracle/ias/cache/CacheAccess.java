/*
 * Stand-in for Oracle's Java Object Cache (oracle.ias.cache), written from how
 * this project calls it: an in-memory cache in this JVM.
 */
package oracle.ias.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Access to one region of the cache: groups (each with an optional parent
 * group) holding named objects, the region's loader for misses, and
 * ownership of objects for one access at a time.
 */
public class CacheAccess {
    private static final Map<String, Region> REGIONS = new HashMap<String, Region>();

    private final String mRegionName;
    private final Region mRegion;

    private CacheAccess(String regionName, Region region) {
        mRegionName = regionName;
        mRegion = region;
    }

    public static CacheAccess getAccess(String regionName) throws CacheException {
        synchronized (REGIONS) {
            Region region = REGIONS.get(regionName);
            if (region == null)
                throw new RegionNotFoundException("Region " + regionName + " is not defined");
            return new CacheAccess(regionName, region);
        }
    }

    /** As {@link #getAccess(String)}; the flag makes no difference to this cache. */
    public static CacheAccess getAccess(String regionName, boolean flag) throws CacheException {
        return getAccess(regionName);
    }

    public static void defineRegion(String regionName, Attributes attributes) throws CacheException {
        synchronized (REGIONS) {
            if (REGIONS.containsKey(regionName))
                throw new ObjectExistsException("Region " + regionName + " is already defined");
            REGIONS.put(regionName, new Region(attributes.getLoader()));
        }
    }

    public void defineGroup(String group) throws CacheException {
        defineGroup(group, null);
    }

    public void defineGroup(String group, String parent) throws CacheException {
        synchronized (mRegion) {
            if (mRegion.mGroupParents.containsKey(group))
                throw new ObjectExistsException("Group " + group + " is already defined");
            if (parent != null)
                checkGroup(parent);
            mRegion.mGroupParents.put(group, parent);
            mRegion.mGroupObjects.put(group, new HashMap<Object, Object>());
        }
    }

    /**
     * Returns the object from the group, loading it through the region's
     * loader on a miss.
     */
    public Object get(Object name, String group, Object args) throws CacheException {
        synchronized (mRegion) {
            Map<Object, Object> objects = checkGroup(group);
            Object value = objects.get(name);
            if (value == null && mRegion.mLoader != null) {
                value = mRegion.mLoader.load(name, args);
                if (value != null)
                    objects.put(name, value);
            }
            if (value == null)
                throw new ObjectNotFoundException("Object " + name + " not found in group " + group);
            return value;
        }
    }

    /** Puts the object into the group, replacing what was there. */
    public void replace(Object name, String group, Object value) throws CacheException {
        synchronized (mRegion) {
            checkGroup(group).put(name, value);
        }
    }

    /** Waits up to timeout milliseconds for this access to own the object. */
    public void getOwnership(Object name, int timeout) throws CacheException {
        synchronized (mRegion) {
            long deadline = System.currentTimeMillis() + timeout;
            while (mRegion.mOwners.containsKey(name) && mRegion.mOwners.get(name) != this) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0)
                    throw new TimeoutException("Timed out waiting for ownership of " + name);
                try {
                    mRegion.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CacheException("Interrupted waiting for ownership of " + name, e);
                }
            }
            mRegion.mOwners.put(name, this);
        }
    }

    public void releaseOwnership(Object name, int timeout) throws CacheException {
        synchronized (mRegion) {
            if (mRegion.mOwners.get(name) == this) {
                mRegion.mOwners.remove(name);
                mRegion.notifyAll();
            }
        }
    }

    /** Destroys the group with its objects and subgroups. */
    public void destroy(Object group) throws CacheException {
        synchronized (mRegion) {
            checkGroup((String) group);
            List<Object> doomed = new ArrayList<Object>();
            doomed.add(group);
            for (int i = 0; i < doomed.size(); i++) {
                for (Map.Entry<String, String> entry : mRegion.mGroupParents.entrySet()) {
                    if (doomed.get(i).equals(entry.getValue()))
                        doomed.add(entry.getKey());
                }
            }
            for (Object dead : doomed) {
                mRegion.mGroupParents.remove(dead);
                mRegion.mGroupObjects.remove(dead);
            }
        }
    }

    /** Destroys the whole region. */
    public void destroy(boolean flag) throws CacheException {
        synchronized (REGIONS) {
            if (REGIONS.get(mRegionName) == mRegion)
                REGIONS.remove(mRegionName);
        }
    }

    public void close() {
    }

    private Map<Object, Object> checkGroup(String group) throws ObjectNotFoundException {
        Map<Object, Object> objects = mRegion.mGroupObjects.get(group);
        if (objects == null)
            throw new ObjectNotFoundException("Group " + group + " is not defined");
        return objects;
    }

    private static final class Region {
        private final CacheLoader mLoader;
        private final Map<String, String> mGroupParents = new HashMap<String, String>();
        private final Map<String, Map<Object, Object>> mGroupObjects = new HashMap<String, Map<Object, Object>>();
        private final Map<Object, CacheAccess> mOwners = new HashMap<Object, CacheAccess>();

        private Region(CacheLoader loader) {
            mLoader = loader;
        }
    }
}
