/*
 * Keeps one storage manager per application name in a shared static map and hands out persistent
 * storage objects backed by either files or a database. Callers get a manager through getInstance,
 * which builds it on first request from the supplied init parameters. The constructor reads the
 * store type and cache setting from those parameters and builds a single DataLoader that every
 * non-cached storage object it returns will share. getPersistentStorage and
 * createPersistentStorage return cache-group storage when caching is on, otherwise
 * SimplePersistentStorage over that loader. Every read and write of the instance map happens while
 * holding the map's lock, and shutdown and reset remove or replace an entry.
 */
package oracle.portlet.producer.container.persistence.storage;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.portlet.producer.container.EnvEntry;
import oracle.portlet.producer.container.persistence.ProducerDataStoreImpl;
import oracle.portlet.producer.container.resource.PortletContainerBundle;
import oracle.portlet.utils.TextUtils;

public final class PersistentStorageManager {
	
	/* ********** CLASS VARIABLES ********** */
	
    private static final String CLASS_NAME = PersistentStorageManager.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    /**
     * Maps the application name, or NULL_KEY for a null name, to its manager; it is a plain
     * HashMap, so each access below holds its monitor.
     */
    private static Map<String, PersistentStorageManager> INSTANCE_MAP = new HashMap<String, PersistentStorageManager>();
    /**
     * Key used for a null application name, so that case still gets one shared manager entry.
     */
    private static final String NULL_KEY = "<null>";

    /**
     * Source for every getContainerSettingValue lookup; never null, and reused by reset to rebuild
     * the manager with the same settings.
     */
    private final Map<String, String[]> mInitParams;
    private final boolean mIsFile;
    private final boolean mIsDatabase;
    private final ResourceBundle mMessages = ResourceBundle.getBundle(
        PortletContainerBundle.class.getName(),
        Locale.getDefault(),
        Thread.currentThread().getContextClassLoader());
    /**
     * True only when the cache setting parses as true and an application name is set; it decides
     * which storage class the getters return and whether shutdown destroys a cache region.
     */
    private final boolean mUseCachedStorage;
    /**
     * Built once at construction and passed to every non-cached storage object this manager
     * creates.
     */
    private final DataLoader mDataLoader;
    /**
     * Can be set again after construction by reset; null when the manager was built for a null
     * name.
     */
    private String mApplicationName;

    
    /* ********** INIT METHODS ********** */
    
    private PersistentStorageManager(final String applicationName, final Map<String, String[]> initParams)
    {
    	if (applicationName != null)
    		setApplicationName(applicationName);
        
        // A null map becomes an empty one, so the setting lookups below always get a map; reset
        // passes null when no earlier instance existed.
        mInitParams = initParams != null ? initParams : Collections.<String, String[]> emptyMap();
        
        final String persistentStore = getContainerSettingValue(EnvEntry.PERSISTENT_STORE);
        mIsDatabase = "Database".equalsIgnoreCase(persistentStore);
        mIsFile = "File".equalsIgnoreCase(persistentStore);
        // The store type is matched ignoring case, so "file" or "DATABASE" are accepted; any other
        // value, null included, aborts construction.
        if (!mIsDatabase && !mIsFile)
        {
            throw new IllegalArgumentException("Persistent storage of type: " + persistentStore + " is not supported.");
        }
        
        final String enableCache = getContainerSettingValue(EnvEntry.ENABLE_JAVA_OBJECT_CACHE);
        // Boolean.valueOf yields true only for the text "true" in any case; null or any other text
        // leaves the cache off.
        boolean useCachedStorage = Boolean.valueOf(enableCache);
        // Cache groups and their region are keyed by the application name, so without one caching
        // is switched off and a severe message is logged instead of failing.
        if (useCachedStorage && (mApplicationName == null))
        {
            useCachedStorage = false;
            final String message = TextUtils.getString(
                    mMessages, 
                    "JOC_NO_DISPLAY_NAME", 
                    null);
            LOGGER.severe(message);
        }
        mUseCachedStorage = useCachedStorage;

        // Exactly one of mIsFile and mIsDatabase is true here, so the else branch is the database
        // case; an IOException is logged and rethrown unchecked, so callers of getInstance see a
        // RuntimeException.
        try
        {
            if (mIsFile)
                mDataLoader = createFileDataLoader();
            else
                mDataLoader = createDatabaseDataLoader();
        }
        catch (final IOException e)
        {
            LOGGER.logp(Level.SEVERE, CLASS_NAME, "<init>", "Unable to create DataLoader.", e);
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Creates and registers a manager for the name unless one is already there, so a later call
     * with different initParams keeps the first instance and its settings. getInstance calls it
     * while already holding the lock; the nested synchronized re-enters the same monitor.
     */
    private static void init(final String applicationName, final Map<String, String[]> initParams)
    {
        final String METHOD_NAME = "init";
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Initialising PersistentStorageManager for application: " + applicationName);

        synchronized (INSTANCE_MAP)
        {
            final String instanceKey = getInstanceKey(applicationName);
            if (!INSTANCE_MAP.containsKey(instanceKey))
            {
                final PersistentStorageManager newInstance = new PersistentStorageManager(applicationName, initParams);
                INSTANCE_MAP.put(instanceKey, newInstance);
               
                if (LOGGER.isLoggable(Level.FINE))
                    LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Put new PersistentStorageManager on instance map with key: " + instanceKey);
            }
            else
            {
                if (LOGGER.isLoggable(Level.FINE))
                    LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Found existing PersistentStorageManager on instance map for key: " + instanceKey);
            }
        }
    }
    
    
    /**
     * Replaces the name's manager with a fresh one built from the old instance's init parameters,
     * shutting the old one down first so its cache region is destroyed before the new one is
     * registered. With no previous entry, the new manager reads its settings from an empty
     * parameter map.
     */
    static void reset(final String applicationName)
    {
        synchronized (INSTANCE_MAP)
        {
            final String instanceKey = getInstanceKey(applicationName);
            Map<String, String[]> oldInitParams = null;
            
            //shutdown the one from the instance map, if any
            if (INSTANCE_MAP.containsKey(instanceKey))
            {
                final PersistentStorageManager oldInstance = INSTANCE_MAP.get(instanceKey);
                oldInitParams = oldInstance.mInitParams;
                oldInstance.shutdown();
            }
            
            //create a new instance and put it in instance map with the current application name.
            final PersistentStorageManager newInstance = new PersistentStorageManager(applicationName, oldInitParams);
            newInstance.setApplicationName(applicationName);
            INSTANCE_MAP.put(instanceKey, newInstance);
        }
    }
    
    
    private void setApplicationName(final String applicationName)
    {
        mApplicationName = applicationName;
    }
    

    /**
     * Maps null to NULL_KEY and returns any other name unchanged, so a name whose text is "<null>"
     * shares the entry of a null name.
     */
    private static String getInstanceKey(final String applicationName)
    {
        if (applicationName == null)
        {
            return NULL_KEY;
        }
        else
        {
            return applicationName;
        }
    }
    
    
    /**
     * Only cached storage needs teardown, so only then is the application's cache region
     * destroyed. The manager stays in the instance map; the static shutdown also removes it.
     */
    public void shutdown()
    {
        final String METHOD_NAME = "shutdown";
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Shutting down PersistentStorageManager for application: " + mApplicationName);
    
        if (mUseCachedStorage)
        {
            PersistentCacheGroup.destroyRegion(mApplicationName, PersistentCacheGroup.class);
        }
    }

    
    /**
     * Shuts down the registered manager if there is one and removes the key either way, so the
     * next getInstance with create set builds a new manager.
     */
    public static void shutdown(final String applicationName)
    {
        final String instanceKey = getInstanceKey(applicationName);
        synchronized (INSTANCE_MAP)
        {
            final PersistentStorageManager instance = INSTANCE_MAP.get(instanceKey);
            if (instance != null)
                instance.shutdown();
            
            INSTANCE_MAP.remove(instanceKey);
        }
    }
    
    
    /**
     * Returns the registered manager, creating it only when none exists and create is true;
     * initParams are read only in that case. With create false and no entry the result is null.
     * Lookup and creation happen under one lock, so two threads cannot both create an instance for
     * the same key.
     */
    public static PersistentStorageManager getInstance(final String applicationName, final boolean create, final Map<String, String[]> initParams)
    {
        PersistentStorageManager instance = null;
        synchronized (INSTANCE_MAP)
        {
            instance = INSTANCE_MAP.get(getInstanceKey(applicationName));
            if (instance == null && create)
            {
                init(applicationName, initParams);
                instance = INSTANCE_MAP.get(getInstanceKey(applicationName));
            }
        }
        
        return instance;
    }
    
        
    /**
     * Returns an existing instance. This will not create a new instance if one does not exist.
     */
    public static PersistentStorageManager getInstance(final String applicationName)
    {
        return getInstance(applicationName, false, null);
    }
    
    
    
    /**
     * Each call builds a new storage object for the handle without touching the store;
     * createPersistentStorage also creates it.
     */
    public PersistentStorage getPersistentStorage(final String handle)
    {
        logReturn("getPersistentStorage", handle);
        if (mUseCachedStorage)
        {
            return new PersistentCacheGroup(mApplicationName, handle);
        }
        else
        {
            return new SimplePersistentStorage(handle, mDataLoader);
        }
    }
    
    
    /**
     * The parent must come from a manager in the same mode, since it is cast to
     * PersistentCacheGroup or SimplePersistentStorage and a mismatched type throws
     * ClassCastException; in non-cached mode a null parent also fails, because its data group is
     * read.
     */
    public PersistentStorage getPersistentStorage(final String handle, final PersistentStorage parent)
    {
        logReturn("getPersistentStorage", handle, parent);
        if (mUseCachedStorage)
        {
            return new PersistentCacheGroup(mApplicationName, handle, (PersistentCacheGroup)parent);
        }
        else
        {
            return new SimplePersistentStorage(handle, (SimplePersistentStorage)parent, mDataLoader);
        }
    }
    
    
    /**
     * Same as getPersistentStorage but also calls create on the result; the log line is written
     * only after create succeeds.
     */
    public PersistentStorage createPersistentStorage(final String handle) throws IOException
    {
        final PersistentStorage storage = getPersistentStorage(handle);
        storage.create();
        logReturn("createPersistentStorage", handle);
        return storage;
    }
    
    
    public PersistentStorage createPersistentStorage(final String handle, final PersistentStorage parent) 
        throws IOException
    {
        final PersistentStorage storage = getPersistentStorage(handle, parent);
        storage.create();
        logReturn("createPersistentStorage", handle, parent);
        return storage;
    }

    
    DataLoader getDataLoader()
    {
        return mDataLoader;
    }
        
    
    /**
     * The root directory comes from the file store root setting and is resolved by
     * FileDataLoader.resolvePath; getCanonicalPath runs only when FINE logging is on, so only then
     * can the log step itself raise an IOException.
     */
    private DataLoader createFileDataLoader() throws IOException
    {
        final String METHOD_NAME = "createFileDataLoader";
        final String rootDirPath = getContainerSettingValue(EnvEntry.FILE_STORE_ROOT);
        final File rootDir = FileDataLoader.resolvePath(rootDirPath);
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Creating FileDataLoader using root directory: " + rootDir.getCanonicalPath());

        return new FileDataLoader(rootDir);
    }
    
    
    private DataLoader createDatabaseDataLoader() throws IOException
    {
        final String METHOD_NAME = "createDatabaseDataLoader";
        final String dataSourceName = getContainerSettingValue(EnvEntry.DATA_SOURCE_NAME);
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Creating DatabaseDataLoader using datasource name " + dataSourceName);

        // The plain database loader for the configured data source name is wrapped in an
        // FCFDatabaseDataLoader, and that wrapper is what the manager keeps and hands to storage
        // objects.
        return new FCFDatabaseDataLoader(new DatabaseDataLoader(dataSourceName, true), true);
    }
    
    
    boolean isFile()
    {
        return mIsFile;
    }

    
    boolean isDatabase()
    {
        return mIsDatabase;
    }
    
    
    /**
     * Every setting is resolved through ProducerDataStoreImpl against this manager's init
     * parameters, so mInitParams must be assigned before the constructor's first lookup.
     */
    private String getContainerSettingValue(final EnvEntry.ContainerSetting setting)
    {
        return ProducerDataStoreImpl.getContainerSettingValue(setting, mInitParams);
    }

    
    /**
     * With caching off the message reads, for example, "Returning non-cached storage for handle:
     * h1 using data loader [...]".
     */
    private void logReturn(final String methodName, final String handle)
    {
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(
                    Level.FINE, CLASS_NAME, methodName, 
                    "Returning " + (mUseCachedStorage ? "" : "non-") + 
                    "cached storage for handle: " + handle + 
                    " using data loader " + "[" + mDataLoader + "]");
        }
    }
    
    
    private void logReturn(final String methodName, final String handle, final PersistentStorage parent)
    {
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(
                    Level.FINE, CLASS_NAME, methodName, 
                    "Returning " + (mUseCachedStorage ? "" : "non-") + 
                    "cached storage for handle: " + handle + 
                    " owned by: [" + parent + "]" + 
                    " using data loader " + "[" + mDataLoader + "]");
        }
    }
}
