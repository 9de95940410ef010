/*
 * Stores named objects under a handle by passing each operation to the DataLoader held in its
 * SimpleDataGroup, which can be nested under a parent storage's group.
 */
package oracle.portlet.producer.container.persistence.storage;

import java.io.IOException;

import oracle.portlet.producer.container.ContainerObjectNotFoundException;

public class SimplePersistentStorage implements PersistentStorage
{
	private final DataLoader.SimpleDataGroup mDataGroup;
	
	
	public SimplePersistentStorage(String handle, final DataLoader loader)
	{
		mDataGroup = new DataLoader.SimpleDataGroup(handle, null, loader);
	}
	
	
	public SimplePersistentStorage(final String handle, final SimplePersistentStorage parent, final DataLoader loader)
	{
		// Nests this group under the parent's group; the parent must not be null, because its
		// group is read here.
		mDataGroup = new DataLoader.SimpleDataGroup(handle, parent.getDataGroup(), loader);
	}


	@Override
	public void create() throws IOException
	{
		mDataGroup.getLoader().create(mDataGroup);
	}

	
	public void destroy() throws IOException
	{
	    mDataGroup.getLoader().destroy(mDataGroup);
	}

	
	public Object get(final String name) throws IOException, ContainerObjectNotFoundException
	{
		final SimpleDataItemKey item = new SimpleDataItemKey(mDataGroup, name);
		final Object value = mDataGroup.getLoader().load(item);
		// A null result from the loader is reported as ContainerObjectNotFoundException, so
		// callers never receive null.
		if (value == null)
			throw new ContainerObjectNotFoundException(name);
		
		return value;
	}

	
	public void set(final String name, final Object value) throws IOException
	{
		final SimpleDataItemKey item = new SimpleDataItemKey(mDataGroup, name);
		mDataGroup.getLoader().save(item, value);
	}
	
	
	DataGroup getDataGroup()
	{
	    return mDataGroup;
	}

	
	/**
	 * Addresses one item to the loader as a group plus a name; equals and hashCode are not
	 * overridden, so two keys for the same item compare unequal.
	 */
	static class SimpleDataItemKey implements DataItemKey
	{
		private final DataGroup mGroup;
		private final String mName;

		
		public SimpleDataItemKey(final DataGroup group, final String name)
		{
			mGroup = group;
			mName = name;
		}
		
		public String getName()
		{
			return mName;
		}

		
		public DataGroup getGroup()
		{
			return mGroup;
		}
		
		
		@Override
		public String toString()
		{
			StringBuilder buf = new StringBuilder(200);
			buf.append(this.getClass().getName()).append(": ");
			buf.append("name = ").append(mName).append(", ");
			buf.append("group = [").append(mGroup).append("]");

			return buf.toString();
		}
	}
}
