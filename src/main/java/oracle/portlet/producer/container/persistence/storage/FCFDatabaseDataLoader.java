/*
 * Wraps a DatabaseDataLoader and forwards each DataLoader operation to it, retrying the operation
 * once when the delegate throws FCFException. The delegate's failing-over flag is shared state:
 * each wrapper method clears it before the first call and again before the retry, while
 * checkFailoverException sets it to true just before throwing FCFException for a matching
 * SQLException. The read operations load, exists and getDataItems are always retried once. The
 * write operations create, destroy, save and putDataItems are retried only when retryWrites is
 * true; otherwise the failure is rethrown as the IOException built by getIOException. If the retry
 * fails as well, its exception reaches the caller unchanged.
 */
package oracle.portlet.producer.container.persistence.storage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.share.logging.ADFLogger;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.portlet.producer.container.ContainerIOException;

/**
 * FCF wrapper for {@link DatabaseDataLoader}.
 */
public class FCFDatabaseDataLoader
extends DataLoader
{
  private static final String CLASS_NAME = 
    FCFDatabaseDataLoader.class.getName();
  private static final Logger LOGGER = Logger.getLogger( CLASS_NAME );

  /**
   * Used only by FCFException.getIOException, which logs at incident level before building the
   * exception.
   */
  private static final ADFLogger _LOG =
    ADFLogger.createADFLogger( FCFDatabaseDataLoader.class );

  /**
   * Does the actual storage work; besides the forwarded calls, this class also drives its
   * failing-over flag.
   */
  private final DatabaseDataLoader mDatabaseDataLoader;
  /**
   * Only the four write operations read this flag; reads retry regardless of its value.
   */
  private final boolean mRetryWrites;

  /**
   * Constructs a new <code>FCFDatabaseDataLoader</code>.
   * 
   * @param databaseDataLoader the wrapped JDBC <code>DatabaseDataLoader</code>
   * @param retryWrites <code>true</code> if write operations
   * should be retried, <code>false</code> if not
   */
  public FCFDatabaseDataLoader( DatabaseDataLoader databaseDataLoader
                              , boolean retryWrites )
  {
    mDatabaseDataLoader = databaseDataLoader;
    mRetryWrites = retryWrites;
  }

  /**
   * @see DataLoader#create(DataGroup)
   */
  @Override
  public void create( DataGroup group ) throws IOException
  {
    // Clears any flag left over from an earlier failure, so every call starts with failover off.
    mDatabaseDataLoader.setIsFailingOver( false );

    try
    {
      mDatabaseDataLoader.create( group );
    }
    catch ( FCFException fcfException )
    {
      // Cleared again so the second attempt starts from the same state as the first.
      mDatabaseDataLoader.setIsFailingOver( false );

      if ( mRetryWrites )
      {
        logRetry( "create" );
  
        // A failure here is not caught, so at most two attempts are made.
        mDatabaseDataLoader.create( group );
      }
      else
        throw fcfException.getIOException();
    }
  }

  /**
   * @see DataLoader#destroy(DataGroup)
   */
  @Override
  public void destroy( DataGroup group ) throws IOException
  {
    mDatabaseDataLoader.setIsFailingOver( false );

    try
    {
      mDatabaseDataLoader.destroy( group );
    }
    catch ( FCFException fcfException )
    {
      mDatabaseDataLoader.setIsFailingOver( false );

      if ( mRetryWrites )
      {
        logRetry( "destroy" );
  
        mDatabaseDataLoader.destroy( group );
      }
      else
        throw fcfException.getIOException();
    }
  }

  /**
   * @see DataLoader#load(DataItemKey)
   */
  @Override
  public Object load( DataItemKey key ) throws IOException
  {
    mDatabaseDataLoader.setIsFailingOver( false );

    try
    {
      return mDatabaseDataLoader.load( key );
    }
    catch ( FCFException fcfException )
    {
      // Reads are retried without checking mRetryWrites.
      logRetry( "load" );

      mDatabaseDataLoader.setIsFailingOver( false );

      return mDatabaseDataLoader.load( key );
    }
  }

  /**
   * @see DataLoader#save(DataItemKey, Object)
   */
  @Override
  public void save( DataItemKey key, Object value ) throws IOException
  {
    mDatabaseDataLoader.setIsFailingOver( false );

    try
    {
      mDatabaseDataLoader.save( key, value);
    }
    catch ( FCFException fcfException )
    {
      mDatabaseDataLoader.setIsFailingOver( false );

      if ( mRetryWrites )
      {
        logRetry( "save" );
  
        mDatabaseDataLoader.save( key, value );
      }
      else
        throw fcfException.getIOException();
    }
  }

  /**
   * @see DataLoader#exists(DataGroup)
   */
  @Override
  public boolean exists( DataGroup group ) throws IOException
  {
    mDatabaseDataLoader.setIsFailingOver( false );

    try
    {
      return mDatabaseDataLoader.exists( group );
    }
    catch ( FCFException fcfException )
    {
      logRetry( "exists" );

      mDatabaseDataLoader.setIsFailingOver( false );

      return mDatabaseDataLoader.exists( group );
    }
  }

  /**
   * @see DataLoader#getDataItems()
   */
  @Override
  public List<SavedDataItem> getDataItems() throws IOException
  {
    mDatabaseDataLoader.setIsFailingOver( false );

    try
    {
      return mDatabaseDataLoader.getDataItems();
    }
    catch ( FCFException fcfException )
    {
      logRetry( "getDataItems" );

      mDatabaseDataLoader.setIsFailingOver( false );

      return mDatabaseDataLoader.getDataItems();
    }
  }

  /**
   * @see DataLoader#putDataItems(List)
   */
  @Override
  public int putDataItems( List<SavedDataItem> dataItems ) throws IOException
  {
    mDatabaseDataLoader.setIsFailingOver( false );

    try
    {
      // Forwarded as a single call, so if it fails partway, the retry runs over the whole list
      // again.
      return mDatabaseDataLoader.putDataItems( dataItems);
    }
    catch ( FCFException fcfException )
    {
      mDatabaseDataLoader.setIsFailingOver( false );

      if ( mRetryWrites )
      {
        logRetry( "putDataItems" );
  
        return mDatabaseDataLoader.putDataItems( dataItems );
      }
      else
        throw fcfException.getIOException();
    }
  }

  /**
   * Logs at WARNING without an isLoggable guard, using the wrapped operation's name as the source
   * method.
   */
  private void logRetry( String method )
  {
    LOGGER.logp( Level.WARNING, CLASS_NAME, method
               , "Database connection closed. Retrying operation..." );
  }

  /**
   * Tests for an FCF exception.
   * 
   * @param sqlException the thrown <code>SQLException</code>
   * @param fcfEnabled whether FCF is enabled or not
   * @param databaseDataLoader the JDBC <code>DatabaseDataLoader</code> which
   * throws the exception
   * @throws FCFException in case of an FCF failure
   */
  public static void checkFailoverException( SQLException sqlException
                                           , boolean fcfEnabled
                                           , DatabaseDataLoader 
                                               databaseDataLoader )
  {
    // With failover handling disabled this returns without throwing, and the caller deals with the
    // SQLException itself.
    if ( !fcfEnabled )
      return;
    else if ( isFailoverException( sqlException ) )
    {
      // The flag is set before the throw, so it stays true until a wrapper method clears it.
      databaseDataLoader.setIsFailingOver( true );

      // FCFException is unchecked, so it can pass through delegate methods that declare only
      // IOException and reach the catch blocks above.
      throw new FCFException( "Database connection closed.", sqlException );
    }
  }

  private static boolean isFailoverException( SQLException sqlException )
  {
    // A plain substring test on the message text; any message that contains the code counts as
    // failover.
    return sqlException.getMessage().contains( "ORA-17008" );
  }

  /**
   * Wrapper for <code>SQLException</code>.
   */
  static class FCFException
  extends RuntimeException
  {
    /**
     * Creates a new <code>FCFException</code> object.
     * 
     * @param s error message
     * @param e the <code>SQLException</code> which occured
     */
    FCFException( String s, SQLException e)
    {
      super( s, e );
    }

    /**
     * Creates a new <code>FCFException</code> object.
     * 
     * @param e the <code>SQLException</code> which occured
     */
    FCFException( SQLException e )
    {
      super( e );
    }

    /**
     * Returns the wrapped <code>SQLException</code> as an
     * <code>IOException</code>.
     * 
     * @return the wrapped <code>SQLException</code> as an
     * <code>IOException</code>
     */
    public IOException getIOException()
    {
      // The cast holds because both constructors accept only a SQLException as the cause.
      SQLException e = (SQLException) getCause();
  
      final String METHOD_NAME = "getIOException";
  
      _LOG.logp( ODLLevel.INCIDENT_ERROR, CLASS_NAME, METHOD_NAME
               , "ERR_UNEXPECTED_DATABASE", e );
  
      // Passed with no message arguments; the SQLException is kept as the cause.
      return
        new ContainerIOException( "ERR_UNEXPECTED_DATABASE", null, e );
    }
  }
}
