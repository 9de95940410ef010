/*
 * Serves as the Java Object Cache loader for cache groups. On a miss it first asks peer caches for
 * the object and only then reads it through a DataLoader. Its create, save and destroy methods
 * pass straight to that same DataLoader, and CacheGroup calls save and destroy before it updates
 * the in-memory cache.
 */
package oracle.portlet.producer.container.persistence.storage;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.CacheException;
import oracle.ias.cache.CacheLoader;
import oracle.ias.cache.ObjectNotFoundException;

public class CacheGroupLoader extends CacheLoader {

	private final DataLoader mDataLoader;
	private static final int DEFAULT_TIMEOUT = 5000;
	private static final String CLASS_NAME = CacheGroupLoader.class.getName();
	private static final Logger LOGGER = Logger.getLogger(CacheGroupLoader.CLASS_NAME);
	
	public CacheGroupLoader(DataLoader dataLoader)
	{
		mDataLoader = dataLoader;
	}
	
	/**
	 * Expects args to be the CacheGroup.CacheItem that CacheGroup.get passes as the loader
	 * argument, and any other type fails the cast. An IOException from the store is wrapped in a
	 * CacheException, and CacheGroup.get rethrows it as that IOException when it is the base
	 * exception.
	 */
	@Override
	public Object load(Object handle, Object args) throws CacheException
	{
		Object retval;
		
		// Look in other caches first, then fall back to the persistent store
		try
		{
			retval = netSearch(handle, DEFAULT_TIMEOUT);
		}
		catch (ObjectNotFoundException onfe)
		{
			try
			{
				retval = load((CacheGroup.CacheItem) args);
			} catch (IOException ioe)
			{
				throw new CacheException("Error loading object \"" + args
						+ "\" from persistent store", ioe);
			}
		}

		return retval;
	}

	private Object load(CacheGroup.CacheItem item)
			throws IOException
	{
		if (LOGGER.isLoggable(Level.FINE))
		{
			LOGGER.logp(Level.FINE, CLASS_NAME, "load", "Loading Object for " + item + " from peristent store.");
		}

		return mDataLoader.load(item);
	}
	
	public void create(CacheGroup group) throws IOException
	{
		mDataLoader.create(group);
	}
	
	public void save(CacheGroup.CacheItem item, Object value) throws IOException
	{
		mDataLoader.save(item, value);
	}
	
	public void destroy(CacheGroup group) throws IOException
	{
		mDataLoader.destroy(group);
	}

}
