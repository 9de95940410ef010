package oracle.portlet.producer.container.persistence.storage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.Attributes;
import oracle.ias.cache.Cache;
import oracle.ias.cache.CacheAccess;
import oracle.ias.cache.CacheException;
import oracle.ias.cache.ObjectExistsException;
import oracle.ias.cache.ObjectNotFoundException;
import oracle.ias.cache.RegionNotFoundException;
import oracle.ias.cache.TimeoutException;
import oracle.portlet.producer.container.ContainerIOException;
import oracle.portlet.producer.container.ContainerObjectNotFoundException;
import oracle.portlet.producer.container.ContainerRuntimeException;
import oracle.portlet.producer.container.ContainerUtils;

/**
 * JOC based implementation of a Storage Group.
 * <p>
 * Provides access to all the JOC functionality using a primary key (the handle)
 * and a tree structure. Equality and hash code are based on the group's class
 * and handle.
 * <p>
 * In order to initialize Java Object Cache (static initializer), container needs to
 * load the javacache.xml configuration file. Container looks for the
 * configuration file in the following search order:
 * <p>
 * <ol>
 *  <li>&lt;ORACLE_HOME&gt;/portal/conf/javacache.xml, if it exists</li>
 *  <li>&lt;domain.home&gt;/config/fmwconfig/servers/&lt;weblogic.Name&gt;/javacache.xml,
 *  if both system properties are set</li>
 * </ol>
 * <p>
 * Otherwise Java Object Cache is opened with its default settings.
 */
public abstract class CacheGroup implements Serializable, DataGroup, PersistentStorage {
	/**
	 * Keep fixed so serialized groups and items stay readable across builds.
	 */
	private static final long serialVersionUID = 5808984149291758467L;
	private static final String JCACHE_XML = "javacache.xml";
	private static final String JCACHE_PORTAL_CONFIG_FILE = "portal/conf/"
			+ CacheGroup.JCACHE_XML;
	
	private static final String CLASS_NAME = CacheGroup.class.getName();
	private static final Logger LOGGER = Logger.getLogger(CacheGroup.CLASS_NAME);
	
	/**
	 * Opens the Java Object Cache if it is not open yet.
	 */
	static
	{
		// Runs once per class loading. The unchecked ContainerRuntimeException fails class
		// initialization, so later uses of the class get NoClassDefFoundError rather than a retry.
		if (!Cache.isReady())
		{
			try
			{
				// Determine the location of the configuration file for JOC.
				File ptlJocXml = null;
				// Oracle Portal configuration location takes priority.
				String oracleHome = ContainerUtils.getOracleHome();
				if (oracleHome != null)
				{
					File oracleHomeDir = new File(oracleHome);
					ptlJocXml = new File(oracleHomeDir,
							CacheGroup.JCACHE_PORTAL_CONFIG_FILE);
				}
				
				String jocXml = null;
				// The portal file is used only if it exists. The domain path is built without
				// checking. For example, domain.home=/d and weblogic.Name=s give
				// /d/config/fmwconfig/servers/s/javacache.xml.
				if ((ptlJocXml != null) && (ptlJocXml.exists()))
				{
					// Oracle Portal configuration file takes priority
					jocXml = ptlJocXml.toString();
				}
				else
				{
					String domainHome = System.getProperty("domain.home");
					String weblogicName = System.getProperty("weblogic.Name");
					if ((domainHome != null) && (weblogicName != null))
					{
						// default configuration location
						String configDir = domainHome + "/config/fmwconfig/servers/" + weblogicName;
						jocXml = (new File(configDir, CacheGroup.JCACHE_XML)).toString();
					}
				}
				
				if (jocXml != null)
				{
					if (LOGGER.isLoggable(Level.CONFIG))
					{
						// Canonicalising the path may fail. The raw path is logged instead, so
						// logging never stops the cache from opening.
						try {
							LOGGER.config("Opening Java Object Cache using: "
									+ (new File(jocXml)).getCanonicalPath());
						} catch (IOException e) {
							LOGGER.config("Opening Java Object Cache using: "
								+ jocXml);
						}
					}
					Cache.open(jocXml);
				}
				else
				{
					LOGGER.config("Opening Java Object Cache using its default settings");
					Cache.open();
				}
			}
			catch (CacheException ce)
			{
				throw new ContainerRuntimeException("ERR_CACHE_INITIALIZE",
						null, ce);
			}
		}
		else if (LOGGER.isLoggable(Level.CONFIG))
		{
			LOGGER.config("Java Object Cache already open");
		}
	}
	
	/**
	 * Region prefix used when the application name is null, e.g. "<noApplicationName>:" followed
	 * by the group class name.
	 */
	private static final String NO_APP_NAME_STRING = "<noApplicationName>";
	/**
	 * Max number of milliseconds to wait for monitor ownership (i.e. set/delete)
	 */
	private static final int SYNC_TIMEOUT = 10000;
	
	/**
	 * The handle is the group's identity. It is used by equals and hashCode and as the Java Object
	 * Cache group name, so it must not be null.
	 */
	private final String mHandle;
	private final CacheGroup mParent;
	private final String mApplicationName;
	
	public CacheGroup(String applicationName, String handle, CacheGroup parent)
	{
		mApplicationName = applicationName;
		mHandle = handle;
		mParent = parent;
	}
	
	public CacheGroup(String applicationName, String handle)
	{
		mApplicationName = applicationName;
		mHandle = handle;
		mParent = null;
	}
	
	@Override
	public CacheGroup getParent()
	{
		return mParent;
	}
	
	/**
	 * Returns a string representation of this CacheGroup.
	 * Includes chain of ancestors up to the root (parent-less) CacheGroup.
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder(200);
		buf.append(this.getClass().getName())
			.append(": handle = ")
				.append(mHandle)
				.append(", ancestors = { ");
		for (CacheGroup parent = getParent(); parent != null; parent = parent.getParent())
		{
			buf.append(parent.getHandle()).append(' ');
		}
		buf.append('}');
		return buf.toString();
	}
	
	@Override
	public String getHandle()
	{
		return mHandle;
	}
	
	public String getApplicationName()
	{
		return mApplicationName;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Requires an exact class match, so two subclasses with the same handle are unequal.
		// Parent and application name are ignored, which keeps this consistent with hashCode.
		return obj != null && this.getClass().equals(obj.getClass()) && ((CacheGroup) obj).mHandle.equals(mHandle);
	}
	
	@Override
	public int hashCode()
	{
		return mHandle.hashCode();
	}
	
	@Override
	public Object get(String itemName) throws IOException, ContainerObjectNotFoundException
	{
		final String METHOD_NAME = "get";
		// The item is both the key and the loader argument. CacheGroupLoader.load casts that
		// argument back to CacheItem.
		CacheItem item = new CacheItem(this, itemName);
		CacheAccess ca = null;
		String handle = getHandle();
		try
		{
			ca = getCacheAccess();
			Object retval;
			try
			{
				// A not-found here is treated as a missing group chain: the chain is defined and
				// the get is retried once. A second not-found reaches the outer catch and becomes
				// ContainerObjectNotFoundException.
				retval = ca.get(item, handle, item);
			} catch (ObjectNotFoundException onfe)
			{
				// need to create dummy group for parent
				defineGroup(ca);
				
				retval = ca.get(item, handle, item);
			}
			
			if (LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Loaded object for CacheItem " + item);
			}
			return retval;
		}
		catch (ObjectNotFoundException e)
		{
			throw new ContainerObjectNotFoundException(itemName, e);
		}
		catch (CacheException ce)
		{
			// An underlying IOException, such as one wrapped by CacheGroupLoader, is rethrown
			// unchanged so callers see the original I/O failure.
			Exception e = ce.getBaseException();
			if (e instanceof IOException)
			{
				throw (IOException) e;
			}			
			throw new ContainerIOException("ERR_PREFERENCE_GET",
				new Object [] { handle }, ce);
		}
		finally
		{
			quietCloseCacheAccess(ca);
		}
	}
	
	@Override
	public void set(String itemName, Object value) throws IOException
	{
		/* The CacheItem created here serves as the cache key for all subsequent calls
		 * to Java Object Cache in the set() method. Its hashCode combines the group
		 * and the item name, so that it is unique across groups. */
		
		final String METHOD_NAME = "set";
		
		CacheItem item = new CacheItem(this, itemName);
		CacheAccess ca = null;
		boolean haveOwnership = false;
		String handle = getHandle();
		try
		{
			ca = getCacheAccess();
			
			// Get ownership before modifying a persistent object
			// Owning the monitor guards other writers (setters)
			ca.getOwnership(item, SYNC_TIMEOUT);
			haveOwnership = true;
			
			// Save to the persistent store first, then update the cache
			getLoader().save(item, value);
			
			try
			{
				ca.replace(item, handle, value);
			
			} catch (ObjectNotFoundException onfe)
			{
				// need to create dummy group for parent
				defineGroup(ca);
				
				ca.replace(item, handle, value);
			}
			
			if (LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Saved object for CacheItem " + item);
			}
		}
		catch (CacheException e)
		{
			throw new ContainerIOException("ERR_PREFERENCE_SET",
				new Object [] { handle }, e);
		}
		finally
		{
			releaseOwnershipThenClose(ca, item, haveOwnership);
		}
	}
	
	@Override
	public void destroy() throws IOException
	{
		final String METHOD_NAME = "destroy";
		
		CacheAccess ca = null;
		boolean haveOwnership = false;
		try
		{
			ca = getCacheAccess();
			
			// Get ownership before modifying a persistent object
			// Owning the monitor guards other writers (setters)
			ca.getOwnership(mHandle, SYNC_TIMEOUT);
			haveOwnership = true;
			
			// Delete the persistent store first, while we own the group
			getLoader().destroy(this);
			
			// Then delete the in-memory cache
			try
			{
				// A group missing from memory is ignored because the persistent data is already
				// gone.
				ca.destroy(mHandle);
			} catch (ObjectNotFoundException e) {}
			
			if (LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Destroyed cache group: " + this);
			}
		}
		catch (CacheException e)
		{
			throw new ContainerIOException("ERR_PREFERENCE_DESTROY", new Object [] { mHandle }, e);
		}
		finally
		{
			releaseOwnershipThenClose(ca, mHandle, haveOwnership);
		}
	}
	
	/**
	 * Supplies the loader installed on the region when getCacheAccess first defines it.
	 */
	protected abstract CacheGroupLoader getLoader() throws IOException;
	
	/**
	 * Key of a named item within a CacheGroup.
	 */
	public static class CacheItem implements Serializable, DataItemKey
	{
		private CacheGroup mGroup;
		private String mItemName;
		
		public CacheItem(CacheGroup group, String itemName)
		{
			mGroup = group;
			mItemName = itemName;
		}
		
		@Override
		public CacheGroup getGroup()
		{
			return mGroup;
		}
		
		@Override
		public String getName()
		{
			return mItemName;
		}
		
		@Override
		public String toString()
		{
			StringBuilder buf = new StringBuilder(200);
			buf.append(this.getClass().getName())
				.append(": name = ")
				.append(mItemName)
				.append(", group = [")
				.append(mGroup.toString())
				.append(']');
			return buf.toString();
		}
		
		@Override
		public boolean equals(Object obj)
		{
			return (obj instanceof CacheItem) && ((CacheItem) obj).mItemName.equals(mItemName)
					&& ((CacheItem) obj).mGroup.equals(mGroup);
		}
		
		@Override
		public int hashCode()
		{
			// The sum may overflow and wrap, which is harmless for hashing.
			return mGroup.hashCode() + mItemName.hashCode();
		}
	}
	
	/**
	 * Recursive method to define a group whose parent may not exist.
	 */
	private void defineGroup(CacheAccess ca) throws CacheException, IOException
	{		
		// need to create dummy group for parent
		CacheGroup parent = getParent();
		if (parent == null)
		{
			try
			{
				ca.defineGroup(mHandle);
			}
			catch (ObjectExistsException oee) {}
		}
		else
		{
			// Recurse up parent chain, defining groups
			try
			{
				parent.defineGroup(ca);
			}
			catch (ObjectExistsException oee) {}
			
			try
			{
				ca.defineGroup(mHandle, parent.getHandle());
			}
			catch (ObjectExistsException oee) {}
		}		
	}
	
	/**
	 * The region is created lazily on the first RegionNotFoundException. Another thread may define
	 * it at the same moment, so ObjectExistsException is ignored and access is fetched again.
	 */
	protected CacheAccess getCacheAccess() throws CacheException, IOException
	{
		String regionName = getRegionName(mApplicationName, getClass());
		try
		{
			return CacheAccess.getAccess(regionName, true);
		}
		catch (RegionNotFoundException rnfe)
		{
			Attributes attr = new Attributes();
			attr.setFlags(65L);
			attr.setLoader(getLoader());
			attr.setClassLoader(this.getClass().getClassLoader());
			
			try
			{
				CacheAccess.defineRegion(regionName, attr);
			}
			catch (ObjectExistsException oee) {}
			
			return CacheAccess.getAccess(regionName);
		}
	}
	
	/**
	 * Regions are per application and per group class, e.g. "app1:" followed by the class name.
	 */
	private static String getRegionName(String applicationName, Class cgClass)
	{
		// Regions are scoped by application name and cache group class.
		StringBuilder regionNameBuilder = new StringBuilder();
		if (applicationName == null)
		{
			regionNameBuilder.append(CacheGroup.NO_APP_NAME_STRING);
		}
		else
		{
			regionNameBuilder.append(applicationName);
		}
		regionNameBuilder.append(":").append(cgClass.getName());
		return regionNameBuilder.toString();
	}
	
	/**
	 * Notify Java Object Cache that a region should be explicitly destroyed on shutdown.
	 */
	public static void destroyRegion(String applicationName, Class cgClass)
	{
		final String METHOD_NAME = "destroyRegion";
		String regionName = getRegionName(applicationName, cgClass);
		CacheAccess cacc = null;
		try
		{
			cacc = CacheAccess.getAccess(regionName, true);
		} catch (Exception e)
		{
			cacc = null;
		}
		if (cacc != null)
		{
			// inform the cache that this region should be destroyed on server shutdown
			if (LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, 
					"Destroying cache region on shutdown: " + regionName);
			}
			try
			{
				cacc.destroy(true);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				quietCloseCacheAccess(cacc);
			}
		}
	}
	
	/**
	 * Callers must pass haveOwnership true only after getOwnership succeeded. The access is closed
	 * even if release fails, and a failed second release attempt is logged by the outer catch.
	 */
	private static void releaseOwnershipThenClose(CacheAccess ca, Object obj, boolean haveOwnership)
	{
		final String METHOD_NAME = "releaseOwnership";
		try
		{
			if (haveOwnership)
			{
				try
				{
					ca.releaseOwnership(obj, SYNC_TIMEOUT);
				}
				catch (TimeoutException te)
				{
					LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME,
							new StringBuilder(200)
								.append("Timed out waiting to release ownership of ")
									.append(obj.toString()).toString());
					ca.releaseOwnership(obj, -1);
				}
			}
		}
		catch (CacheException e)
		{
			LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME,
					"Caught exception whilst releasing ownership of Java Object Cache access object", e);
		}
		finally
		{
			quietCloseCacheAccess(ca);
		}
	}
	
	/**
	 * Exceptions from close are discarded so they never replace the outcome of the surrounding
	 * operation.
	 */
	private static void quietCloseCacheAccess(CacheAccess ca)
	{
		try
		{
			if (ca != null)
			{
				ca.close();
			}
		}
		catch (Exception e) {}
	}
}
