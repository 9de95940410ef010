package oracle.portlet.producer.container.persistence.storage;

import java.io.IOException;

/**
 * Implementation of <code>CacheGroup</code> whose members are persistent.
 */
public final class PersistentCacheGroup
       extends CacheGroup
       implements PersistentStorage
{
  private static final long serialVersionUID = -557784296545079186L;

  /**
   * Creates a persistent cache group.
   * 
   * @param applicationName name of the persisting application
   * @param handle the group handle
   * @param parent the parent group.
   */
  public PersistentCacheGroup( String applicationName
                             , String handle
                             , PersistentCacheGroup parent )
  {
    super( applicationName, handle, parent );
  }

  /**
   * Creates a persistent cache group.
   * 
   * @param applicationName name of the persisting application
   * @param handle the group handle
   */
  public PersistentCacheGroup( String applicationName, String handle )
  {
    super( applicationName, handle );
  }

  /**
   * Returns a data loader for persisting the cache group.
   * 
   * @return a data loader for persisting the cache group.
   */
  @Override
  protected CacheGroupLoader getLoader() throws IOException
  {
    // A new CacheGroupLoader is built on every call, wrapping the data loader that
    // PersistentStorageManager returns for this group's application name.
    DataLoader dl =
      PersistentStorageManager.getInstance( getApplicationName() ).getDataLoader();

    return new CacheGroupLoader( dl );
  }

  /**
   * Creates the underlying persistent storage.
   */
  public void create() throws IOException
  {
    // Creation goes through a freshly built loader, with this group itself as the argument.
    getLoader().create( this );
  }
}
