package oracle.portlet.producer.container.persistence.storage;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utilities for loading and saving data groups and data items from various
 * underlying storage mechanisms.
 */
public abstract class DataLoader
{
  private static final String CLASS_NAME = DataLoader.class.getName();
  private static final Logger LOGGER = Logger.getLogger( CLASS_NAME );

  /**
   * Create a new data group.
   * 
   * @param group The data group.
   * @throws IOException If an error occurs while creating the data group.
   */
  public abstract void create( DataGroup group ) throws IOException;

  /**
   * Destroy the specified data group.
   * 
   * @param group The data group.
   * @throws IOException If an error occurs while destroying the data group.
   */
  public abstract void destroy( DataGroup group ) throws IOException;

  /**
   * Load a persistent
   * {@link oracle.portlet.producer.container.persistence.storage.Persistent object}.
   * 
   * @param key The key to load.
   * 
   * @return The loaded object if it exists in the persistent storage, or
   * <code>null</code> if it does not exist in the persistent storage.
   * 
   * @throws IOException If an error occurs while loading the data item.
   */
  public abstract Object load( DataItemKey key ) throws IOException;

  /**
   * Save a persistent
   * {@link oracle.portlet.producer.container.persistence.storage.Persistent object}.
   * 
   * @param key The key to save.
   * @param o The object to save.
   * 
   * @throws IOException If an error occurs while saving the data item.
   */
  public abstract void save( DataItemKey key, Object o ) throws IOException;

  /**
   * Checks if a persistent
   * {@link oracle.portlet.producer.container.persistence.storage.DataGroup DataGroup}
   * exists in the persistent storage denoted by this loader.
   * 
   * @return <code>boolean</code> whether the DataGroup exists.
   * 
   * @throws IOException If an error occurs while verifying existence of the
   * data group.
   */
  public abstract boolean exists( DataGroup group ) throws IOException;

  /**
   * Load all {@link oracle.portlet.producer.container.persistence.storage.Persistent Persistent}
   * {@link oracle.portlet.producer.container.persistence.storage.DataItem data items}.
   * 
   * @return A list of data items which are stored in the persistent storage
   * denoted by this loader and are in the persistent namespace managed by
   * the container. The elements within this list will be of type
   * {@link DataLoader.SavedDataItem}, which groups together a data item with
   * the name of its data group and its owner data group. If a data item does
   * not have an owner data group, then <code>null</code> must be set for the
   * owner data group field of the <code>SavedDataItem</code>.
   * @throws IOException If an error occurs while loading saved data items.
   * @see SavedDataItem
   */
  public abstract List<SavedDataItem> getDataItems() throws IOException;

  /**
   * Put all specifed data items into the persistent storage denoted by this
   * loader. If
   * {@link oracle.portlet.producer.container.persistence.storage.DataItem data items}
   * and/or
   * {@link oracle.portlet.producer.container.persistence.storage.DataGroup data groups}
   * exist in the persistent storage and will be overwritten by this
   * operation, then the old contents of the existing data items and/or data
   * groups are overwritten.
   * 
   * @param dataItems A list of data items to save denoted by
   * <code>{@link DataLoader.SavedDataItem SavedDataItems}</code>. If a data
   * item does not have an owner data group, then <code>null</code> must be set
   * for the owner data group field of the <code>SavedDataItem</code>.
   * 
   * @return the number of data items loaded
   * @throws IOException If an error occurs while saving data items into the
   * persistent storage
   */
  public int putDataItems( List<SavedDataItem> dataItems )
    throws IOException
  {
    final String METHOD_NAME = "putDataItems";
    // Timing starts before sorting, so the logged duration includes the sort.
    final long start = System.currentTimeMillis();
    if ( LOGGER.isLoggable(Level.FINE) )
    {
      LOGGER.logp( Level.FINE, CLASS_NAME, METHOD_NAME
                 , "Called with " + dataItems.size() + " items to save" );
    }
    int loadedItems = 0;
    // Parents must exist before their children are created, so items are handled in parent-first
    // order. Items whose parent handle matches no handle in the list are dropped by the sort and
    // are never saved or counted.
    List<SavedDataItem> sortedDataItems = sortDataItems( dataItems );
    for ( SavedDataItem sdi : sortedDataItems )
    {
      String handle = sdi.getHandle();
      String parentHandle = sdi.getParentHandle();
      String name = sdi.getName();
      Object data = sdi.getData();

      // the list has been sorted above, so the parent data group has
      // already been created in an earlier iteration of the loop
      DataGroup parent = null;
      if ( parentHandle != null )
      {
        // The parent is built from its handle alone, with no parent of its own, so each group
        // created here carries at most one ancestor level, however deep the saved hierarchy was.
        parent = new SimpleDataGroup( parentHandle, this );
      }

      DataGroup dg = new SimpleDataGroup( handle, parent, this );
      try
      {
        // An existing group is reused rather than recreated, so several items sharing a handle are
        // saved into the same group.
        if ( !exists(dg) )
        {
          create( dg );
        }
        else if ( LOGGER.isLoggable(Level.FINE) )
        {
          LOGGER.logp( Level.FINE, CLASS_NAME, METHOD_NAME
                     , "Data group '"+dg+"' already exists." );
        }
        DataItemKey key = new SimplePersistentStorage.SimpleDataItemKey(
                                                                dg, name );

        save( key, data );
        loadedItems++;
      }
      catch ( IOException e )
      {
        // Only IOExceptions are caught. The failing item is logged and skipped, the loop goes on,
        // and the item is not counted. Runtime exceptions are not caught and end the whole call.
        if ( LOGGER.isLoggable(Level.WARNING) )
        {
          LOGGER.logp( Level.WARNING, CLASS_NAME, METHOD_NAME
                     , "Error saving item - " + sdi, e );
        }
      }
    }

    if ( LOGGER.isLoggable(Level.FINE) )
    {
      final long end = System.currentTimeMillis();
      LOGGER.logp( Level.FINE, CLASS_NAME, METHOD_NAME
                 , "[perf] Saving " + dataItems.size() + " items took " + 
                    (end-start) + "ms" );
    }

    // Count of items actually saved. It equals dataItems.size() only when no item was dropped by
    // sorting and none failed to save.
    return loadedItems;
  }

  /**
   * Sort the list of SavedDataItems in order to load the parents of data
   * items before their children are loaded. The parents of the data items
   * themselves are determined by the parent handle of each SavedDataItem.
   * Items without a parent handle are placed first. Items whose parent
   * handle cannot be found among the handles of the list provided as a
   * parameter are logged as a warning and left out of the sorted list.
   * 
   * @param list The list of SavedDataItems to sort.
   * @return The sorted list of SavedDataItems.
   */
  protected List<SavedDataItem> sortDataItems( List<SavedDataItem> list )
  {
    final String METHOD_NAME = "sortDataItems";

    // Items are moved in passes from a working copy into sortedList, and the caller's list is not
    // modified.
    List<SavedDataItem> sortedList = new LinkedList<SavedDataItem>();
    List<SavedDataItem> originalList = new LinkedList<SavedDataItem>();
    originalList.addAll(list);

    boolean finished = false;
    // Example: input [C (parent B), B (parent A), A (no parent)]. Pass 1 moves A, pass 2 moves B,
    // pass 3 moves C, and pass 4 moves nothing and stops. Because sortedList grows during a pass,
    // an item listed after its parent moves in the same pass. An empty input stops after one pass
    // and yields an empty list.
    while ( !finished )
    {
      // Removal waits until the pass is over, because removing from originalList while iterating
      // it would throw ConcurrentModificationException.
      List<SavedDataItem> itemsToRemove = new LinkedList<SavedDataItem>();

      for ( SavedDataItem item : originalList )
      {
        // repeated passes move every item whose parent is already in
        // sortedList; on the first pass only items without a parent move
        if ( listContainsParent( sortedList, item ) )
        {
          itemsToRemove.add(item);
          sortedList.add(item);
        }
      }

      // if no items were moved in this pass, stop now to avoid endless loop
      if ( itemsToRemove.size() > 0 )
      {
        for ( SavedDataItem removeItem : itemsToRemove )
        {
          // SavedDataItem does not override equals, so this removes the first occurrence of this
          // exact instance.
          originalList.remove( removeItem );
        }
      }
      else
      {
        finished = true;
      }
    }

    // items still left have no parent in the list; they are logged as a
    // warning and not added to the sorted list
    if ( originalList.size() != 0 )
    {
      // Items that name each other as parent, directly or in a longer cycle, never move and are
      // reported here along with items whose parent is absent.
      if ( LOGGER.isLoggable(Level.WARNING) )
      {
        StringBuilder orphanString = new StringBuilder();
        boolean first = true;
        for ( SavedDataItem item : originalList )
        {
          if ( !first )
          {
            orphanString.append(", ");
          }
          first = false;
          orphanString.append(item.getHandle())
                      .append(" [parent=")
                      .append(item.getParentHandle())
                      .append("]");
        }

        LOGGER.logp( Level.WARNING, CLASS_NAME, METHOD_NAME
                   , "The following data items had no parent in the list: " +
                      orphanString.toString() );
      }
    }

    return sortedList;
  }

  /**
   * True when the item has no parent handle, or when some item already in the list has a handle
   * equal to that parent handle. Matching is by handle only, so any item of the parent group
   * counts.
   */
  private boolean listContainsParent( List<SavedDataItem> list
                                    , SavedDataItem item )
  {
    final String parentHandle = item.getParentHandle();
    
    // no parent means default to top level add
    if ( parentHandle == null )
      return true;
    else
    {
      for ( SavedDataItem existingItem : list )
      {
        if ( parentHandle.equals( existingItem.getHandle() ) )
          return true;
      }
    }

    return false;
  }

  /**
   * Data groups group together data items and consist of a handle, which
   * is used to uniquely identify them, an optional parent data group, which
   * is used to create a hierarchy of data groups, and an instance of
   * {@link DataLoader} which provides access to the underlying persistent
   * storage in which data items and data groups are made persistent.
   */
  static class SimpleDataGroup implements DataGroup
  {
    private final String mHandle;
    private final DataGroup mParent;
    private final DataLoader mLoader;

    /**
     * Constructor.
     * 
     * @param handle The handle of the data group.
     * @param parent The data group's parent.
     * @param loader The data loader which loaded the data group.
     */
    public SimpleDataGroup( String handle, DataGroup parent
                          , DataLoader loader )
    {
      mHandle = handle;
      mParent = parent;
      mLoader = loader;
    }

    /**
     * Constructor. It is intended to be used for circumstances in which data
     * groups do not have a parent data group.
     * 
     * @param handle The handle of the data group.
     * @param loader The data loader which loaded the data group.
     */
    public SimpleDataGroup( String handle, DataLoader loader )
    {
      this( handle, null, loader );
    }

    /**
     * Returns the data loader of the data group.
     * 
     * @return The data loader which loaded this data group.
     */
    protected DataLoader getLoader() throws IOException
    {
      return mLoader;
    }

    /**
     * Returns the parent data group.
     * 
     * @return The parent data group.
     */
    public DataGroup getParent()
    {
      return mParent;
    }

    /**
     * Returns the handle of the data group.
     * 
     * @return The handle of the data group.
     */
    public String getHandle()
    {
      return mHandle;
    }

    /**
     * Returns a string representation of the data group.
     * 
     * @return A string representation of the data group.
     */
    @Override
    public String toString()
    {
      // The parent's own toString is included, so the text nests one bracketed level per ancestor.
      return  new StringBuilder(200)
                .append(getClass().getName())
                .append(": handle = ").append(mHandle)
                .append(", parent = [").append(mParent)
                .append("], loader = [").append(mLoader).append(']')
                .toString();
    }
  }

  /**
   * A data item groups together a persistent
   * {@link oracle.portlet.producer.container.persistence.storage.Persistent object}
   * and its owner
   * {@link oracle.portlet.producer.container.persistence.storage.DataGroup}
   * @see oracle.portlet.producer.container.persistence.storage.DataItem
   */
  public static class SavedDataItem
  {
    /**
     * This is the handle of the group the item belongs to, not of the item; the item is identified
     * by mName within that group.
     */
    private final String mHandle;
    private final String mParentHandle;
    private final String mName;
    private final Object mData;

    /**
     * Constructor.
     * 
     * @param handle The handle of the owning data group.
     * @param parentHandle The handle of the parent of the data group.
     * @param name The name of the data item.
     * @param data The data stored in the data item.
     */
    public SavedDataItem( String handle, String parentHandle, String name
                        , Object data )
    {
      mHandle = handle;
      mParentHandle = parentHandle;
      mName = name;
      mData = data;
    }

    /**
     * Returns a string representation of the data item.
     * 
     * @return A string representation of the data item.
     */
    @Override
    public String toString() 
    {
      return new StringBuilder(200)
               .append(getClass().getName())
               .append(": handle = ").append(mHandle)
               .append(", parent handle = ").append(mParentHandle)
               .append(", name = ").append(mName)
               .append(", data = [").append(mData).append(']')
               .toString();
    }

    /**
     * Returns the handle of the owning data group.
     * 
     * @return The handle of the owning data group.
     */
    public String getHandle()
    {
      return mHandle;
    }
    
    /**
     * Returns the parent handle of the owning data group.
     * 
     * @return The handle of the parent data group of the owning data group.
     */
    public String getParentHandle()
    {
      return mParentHandle;
    }

    /**
     * Returns the name of the data item.
     * 
     * @return The name of the data item.
     */
    public String getName()
    {
      return mName;
    }

    /**
     * Returns the data stored in the data item.
     * 
     * @return The data stored in the data item.
     */
    public Object getData()
    {
      return mData;
    }
  }
}
