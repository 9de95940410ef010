package oracle.portlet.producer.container.persistence.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.share.logging.ADFLogger;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.portlet.producer.container.ContainerIOException;
import oracle.portlet.producer.container.ContainerUtils;
import oracle.portlet.utils.HTTPUtils;

/**
 * Utilities for loading and saving data groups and data items from a file
 * system.
 */
public final class FileDataLoader
extends DataLoader
{
  private static final String ITEM_FILE_EXTENSION = ".dat";
  private static final int ITEM_FILE_EXTENSION_LEN =
    ITEM_FILE_EXTENSION.length();

  private static final String CLASS_NAME =
    FileDataLoader.class.getName();
  private static final Logger LOGGER = Logger.getLogger( CLASS_NAME );

  private static final ADFLogger _LOG =
    ADFLogger.createADFLogger( FileDataLoader.class );


  private final File mRootDir;

  /**
   * Constructor.
   * 
   * @param rootDirPath Path to the directory under which to store the data
   * groups/items.
   * 
   * @throws IOException if the root directory already exists but is not a
   * directory itself, or if the root directory cannot be created.
   */
  public FileDataLoader( String rootDirPath )
                       throws IOException
  {
    this( new File( rootDirPath ) );
  }

  /**
   * Constructor.
   * 
   * @param rootDir Path to the directory under which to store the data
   * groups/items.
   * 
   * @throws IOException if the root directory already exists but is not a
   * directory itself, or if the root directory cannot be created.
   */
  public FileDataLoader( File rootDir )
                       throws IOException
  {
    // An existing directory is reused as is, and mkdirs also creates any missing ancestor
    // directories.
    if ( rootDir.exists() && !rootDir.isDirectory() )
      throw new ContainerIOException(
                  "ERR_NOT_A_DIRECTORY"
                , new String[] { rootDir.toString() });
    else if ( !rootDir.exists() && !rootDir.mkdirs() )
      throw new ContainerIOException(
                  "ERR_CANNOT_CREATE_DIRECTORY"
                , new String[] { rootDir.toString() });

    mRootDir = rootDir;
  }

  /**
   * Resolves and returns the absolute location of the specified tmp
   * directory.
   * 
   * @param tmpDirName tmp directory name.
   * @return <code>File</code> representing the absolute path of the temp
   * sub-directory.
   * 
   * @throws IOException if a tmp directory is needed but cannot be used.
   */
  public static File resolvePath( String tmpDirName )
                          throws IOException
  {
    File rootDir = new File( tmpDirName );
    // Example: with tmpDirName "cache" and an Oracle home set, the result is home/portal/cache.
    // Absolute paths are returned unchanged. The directory is not created here.
    if ( !rootDir.isAbsolute() )
    {
      // Try to resolve the location using the specified path and
      // the Oracle home directory.
      String home = ContainerUtils.getOracleHome();
      if ( home != null )
      {
        rootDir =
          new File( home + File.separatorChar + "portal", tmpDirName );
      }
      else // home == null, can't resolve location using Oracle home.
      {
        // Fall back to the system tmp directory.
        try
        {
          rootDir = new File( getTempDir(), tmpDirName );
        }
        catch ( IOException ioe )
        {
          throw
            new ContainerIOException(
                  "ERR_CANNOT_USE_RELATIVE_PATH"
                , new String[] { tmpDirName }
                , ioe );
        }
      }
    }

    return rootDir;
  }

  /**
   * Returns the path of a new, not yet existing entry in the system
   * temporary directory.
   * 
   * @return the path of the temp entry.
   * @throws IOException if the temp file cannot be created.
   */
  private static String getTempDir()
                   throws IOException
  {
    // createTempFile reserves a unique name, and deleting the file leaves that name free for use
    // as a directory path. Each call returns a different path, so data stored under one is not
    // found under the next.
    File tmp = File.createTempFile( "portletdatatmp", "" );
    tmp.delete();
    return tmp.getAbsolutePath();
  }

  /**
   * @return A string representation of the data loader.
   */
  @Override
  public String toString()
  {
    return  new StringBuilder(200)
              .append(getClass().getName())
              .append(": root directory = ").append(mRootDir)
              .toString();
  }

  /**
   * See base.
   */
  @Override
  public Object load( DataItemKey key ) throws IOException
  {
    File dir = getDirectory( key.getGroup() );
    if( !dir.exists() )
    {
      if ( LOGGER.isLoggable(Level.FINE) )
      {
        LOGGER.logp( Level.FINE, CLASS_NAME, "load"
                   , "Directory " + dir + " for CacheItem " + key +
                     " does not exist." );
      }
      return null;
    }
    File itemFile = new File( dir, getFileName( key ) );
    return readPersistentObject( itemFile );
  }

  /**
   * See base.
   */
  @Override
  public void save( DataItemKey key, Object o ) throws IOException
  {
    final String METHOD_NAME = "save";

    // Objects that are not Persistent are logged and skipped, and the call returns normally, so
    // callers get no error.
    if ( !(o instanceof Persistent) )
    {
      LOGGER.logp( Level.WARNING, CLASS_NAME, METHOD_NAME
                 , "Object [" + o + "] does not implement " +
                   Persistent.class.getName() +
                   " and cannot be saved." );
      return;
    }
    File dir = createDirectory( key.getGroup() );
    ObjectOutputStream oos = null;
    try
    {
      // FileOutputStream truncates an existing file, so saving replaces the previous contents of
      // the item.
      File itemFile = new File( dir, getFileName( key ) );
      FileOutputStream fos = new FileOutputStream( itemFile );
      BufferedOutputStream bos = new BufferedOutputStream( fos );
      oos = new ObjectOutputStream( bos );
      String className = o.getClass().getName();
      // The class name is written first, and readPersistentObject reads it back to choose the
      // class to instantiate, so the two must keep this order.
      oos.writeUTF( className );
      ((Persistent)o).save( oos );
      if ( LOGGER.isLoggable(Level.FINE) )
      {
        LOGGER.logp( Level.FINE, CLASS_NAME, METHOD_NAME
                   , "Saved object of class " + className +
                     " for DataItemKey: " + key );
      }
    }
    catch ( RuntimeException e )
    {
      // runtime exceptions are rethrown unwrapped
      throw e;
    }
    catch ( Exception e )
    {
      throw
        new ContainerIOException(
              "ERR_PREFERENCE_SET",
              new Object[] { key.toString() },
              e );
    }
    finally
    {
      try
      {
        if ( oos != null )
        {
          // Closing the object stream also closes the buffered and file streams beneath it,
          // flushing buffered bytes to the file.
          oos.close();
        }
      }
      catch ( IOException e )
      {
        LOGGER.logp( Level.WARNING, CLASS_NAME, METHOD_NAME
                   , "Error closing output stream.", e );
      }
    }
  }

  /**
   * See base.
   */
  @Override
  public boolean exists( DataGroup group ) throws IOException
  {
    File dir = getDirectory( group );
    return dir.isDirectory();
  }

  /**
   * See base.
   */
  @Override
  public void destroy( DataGroup group ) throws IOException
  {
    // Destroying a group whose directory does not exist also fails, because File.delete returns
    // false for a missing path, so destroy throws.
    if ( !deleteDir( getDirectory( group ) ) )
    {
      final String METHOD_NAME = "destroy";

      _LOG.logp(ODLLevel.INCIDENT_ERROR, CLASS_NAME, METHOD_NAME,
                "ERR_HANDLE_DESTROY",
                new Object[] { group.getHandle() });
      
      throw
        new ContainerIOException(
              "ERR_HANDLE_DESTROY"
            , new Object[] { group.getHandle() });
    }
    if ( LOGGER.isLoggable(Level.FINE) )
    {
      LOGGER.logp( Level.FINE, CLASS_NAME, "destroy"
                 , "Deleted directory for DataGroup: " + group );
    }
  }

  /**
   * See base.
   */
  @Override
  public void create( DataGroup group ) throws IOException
  {
    createDirectory( group );
    if ( LOGGER.isLoggable(Level.FINE) )
    {
      LOGGER.logp( Level.FINE, CLASS_NAME, "create"
                 , "Created directory for DataGroup: " + group );
    }
  }

  /**
   * See base.
   */
  @Override
  public List<SavedDataItem> getDataItems()
  {
    final long start = System.currentTimeMillis(); 
    List<SavedDataItem> items = readSavedItems( mRootDir );

    if ( LOGGER.isLoggable(Level.FINE) )
    {
      final long end = System.currentTimeMillis();
      LOGGER.fine( 
              "[perf] Reading " + items.size() + " items took " + 
              (end-start) + "ms" );
    }

    return items;
  }

  private static List<SavedDataItem> readSavedItems( File rootDir )
  {
    // list to return all saved items under rootDir to
    List<SavedDataItem> items = new LinkedList<SavedDataItem>();

    addSavedItems( rootDir, null, items, true );

    return items;
  }

  // Assumes a directory per data group, nested under its parent's
  // directory, holding one file per data item.
  private static void addSavedItems( File dir, File parentDir
                                   , List<SavedDataItem> items
                                   , boolean dirIsRoot )
  {
    final String METHOD_NAME = "addSavedItems";

    if ( !dir.exists() || !dir.isDirectory() )
    {
      LOGGER.logp( Level.WARNING, CLASS_NAME, METHOD_NAME
                 , (dir + " does not exist or is not a directory.") );
    }
    else
    {
      File[] files = dir.listFiles();
      for ( File f : files)
      {
        if ( f.isDirectory() )
        {
          // if dir is the root directory, pass on a parent of null, as by
          // definition the root directory has no parent
          addSavedItems( f, (dirIsRoot ? null : dir), items, false );
        }
        // only want to add files as SavedDataItem objects if they are in a
        // directory other than the root
        else if ( !dirIsRoot )
        {
          // directory has name of handle of the data group
          String handle = getDataGroupName( dir );

          // null if top level
          String parentHandle = ( parentDir == null ? null
                                                    : getDataGroupName(
                                                        parentDir ) );

          // file should have name of name of the data item
          String name = getItemName( f );

          try
          {
            // A runtime exception from reading, such as a ClassCastException for a stored class
            // that is not Persistent, is not caught here and ends the whole scan.
            Object object = readPersistentObject( f );
  
            SavedDataItem sdi = new SavedDataItem( handle, parentHandle
                                                 , name, object );
  
            items.add( sdi );
          }
          catch ( IOException e )
          {
            // logged at finer/warning and processing continues

            if ( LOGGER.isLoggable( Level.FINER ) )
            {
              // The stack trace is logged only at FINER; at WARNING the message is logged without
              // it.
              LOGGER.logp( Level.FINER, CLASS_NAME, METHOD_NAME
                         , "Unable to instantiate persisted object " +
                           "with handle: " + handle + ". " +
                           "Continuing to process remaining objects.", e );
            }
            else if ( LOGGER.isLoggable( Level.WARNING ) )
            {
              LOGGER.logp( Level.WARNING, CLASS_NAME, METHOD_NAME
                         , "Unable to instantiate persisted object " +
                           "with handle: " + handle + ". " +
                           "Continuing to process remaining objects." );
            }
          }
        }
        // warn if unexpected files are found in root directory, but leave
        // them in place
        else
        {
          LOGGER.logp( Level.WARNING, CLASS_NAME, METHOD_NAME
                     , "Found unexpected file " + f + " in root directory. " +
                       "The file will be ignored." );
        }
      }
    }
  }

  private static Object readPersistentObject( File file )
                        throws IOException
  {
    final String METHOD_NAME = "readPersistentObject";

    Persistent loadedObject = null;
    ObjectInputStream ois = null;
    FileInputStream fis = null;
    try
    {
      try
      {
        fis = new FileInputStream( file );
      }
      catch ( FileNotFoundException e )
      {
        LOGGER.logp( Level.FINE, CLASS_NAME, METHOD_NAME
                   , "Unable to find file " + file +
                     " to read persisted object." );
        // A missing file yields null rather than an error, so loading an item that was never saved
        // returns null.
        return null;
      }
      BufferedInputStream bis = new BufferedInputStream( fis );
      ois = new ObjectInputStream( bis );
      String className = ois.readUTF();
      // map class names saved under the former package
      className =
        className.replaceAll(
          "oracle.webdb.wsrp.server", "oracle.portlet.server.containerimpl");
      // The class is loaded through the thread's context class loader and needs an accessible
      // no-argument constructor; the instance then reads its own state from the rest of the
      // stream.
      loadedObject =
        (Persistent) Class.forName(
                   className, true,
                   Thread.currentThread().getContextClassLoader() ).newInstance();
      loadedObject.load( ois );

      if ( LOGGER.isLoggable( Level.FINE ) )
      {
        LOGGER.logp( Level.FINE, CLASS_NAME, METHOD_NAME
                   , "Loaded object of class " + className +
                     " from file " + file );
      }
    }
    catch ( RuntimeException e )
    {
      // runtime exceptions are rethrown unwrapped
      throw e;
    }
    catch ( Exception e )
    {
      throw
        new ContainerIOException(
              "ERR_PREFERENCE_GET",
              new Object[] { file },
              e );
    }
    finally
    {
      try
      {
        // If ObjectInputStream construction failed, only the file stream is open, so it is closed
        // directly.
        if ( ois != null )
        {
          ois.close();
        }
        else if ( fis != null )
        {
          fis.close();
        }
      }
      catch ( IOException e )
      {
        LOGGER.logp( Level.WARNING, CLASS_NAME, METHOD_NAME
                   , "Error closing input stream", e );
      }
    }
    return loadedObject;
  }

  /**
   * Creates the directory for the data group, including the directories
   * of its ancestors.
   */
  private File createDirectory( DataGroup group ) throws IOException
  {
    File dir = getDirectory( group );
    if ( !dir.exists() && !dir.mkdirs() )
    {
      throw
        new ContainerIOException(
              "ERR_CREATE_DIR"
            , new Object[] { dir, group });
    }
    return dir;
  }

  /**
   * Recursively deletes a directory.
   * @param dir The directory to delete.
   */
  private static boolean deleteDir( File dir )
  {
    if ( dir.isDirectory() )
    {
      String[] contents = dir.list();
      // Deletion stops at the first entry that cannot be removed, leaving the rest of the tree in
      // place and returning false.
      for ( int i = 0; i < contents.length; i++ )
      {
        boolean success = deleteDir( new File( dir, contents[i] ) );
        if ( !success )
        {
          return false;
        }
      }
    }
    return dir.delete();
  }

  private File getDirectory( DataGroup group )
  {
    // Builds root/encoded top ancestor/.../encoded group handle. Handles are encoded with
    // HTTPUtils.encodeUTF and decoded by getDataGroupName; the two must stay matched or saved
    // groups come back under different handles.
    List<DataGroup> ancestors = new LinkedList<DataGroup>();
    ancestors.add( group );
    DataGroup current = group;
    while ( current.getParent() != null )
    {
      DataGroup parent = current.getParent();
      ancestors.add( 0, parent );
      current = parent;
    }
    // The capacity is only a sizing hint of 50 characters per level.
    StringBuilder path = new StringBuilder( 50 * ancestors.size() );
    path.append( mRootDir );
    for ( DataGroup dg : ancestors )
    {
      path.append( File.separatorChar )
        .append( HTTPUtils.encodeUTF( dg.getHandle() ) );
    }
    return new File( path.toString() );
  }

  /**
   * Converts a dir's name to a data group handle.
   * @param dir The directory to convert.
   * @return The handle converted from the dir's name.
   */
  private static String getDataGroupName( File dir )
  {
    return HTTPUtils.decodeUTF( dir.getName() );
  }

  /**
   * Given a data item key, create a file name for storing data.
   * Encode the key's name, then add the data file extension to the encoded
   * name.
   */
  private static String getFileName( DataItemKey key )
  {
    // The encoded name plus .dat is reversed by getItemName when items are read back.
    return HTTPUtils.encodeUTF( key.getName() ) + ITEM_FILE_EXTENSION;
  }

  /**
   * Takes a File object and decodes a data item name from it.
   * 
   * @param file File to read name from.
   * @return name of the data item read from the file.
   */
  private static String getItemName( File file )
  {
    String fileName = file.getName();

    // remove the file extension if present - files saved via this loader
    // end in .dat, files added otherwise may not
    if ( fileName.endsWith( ITEM_FILE_EXTENSION ) )
    {
      // Example: "prefs.dat" loses its four-character extension and decodes as "prefs"; a name
      // without .dat is decoded whole.
      int fileNameLen = fileName.length();
      fileName = fileName.substring( 0, fileNameLen - ITEM_FILE_EXTENSION_LEN );
    }

    return HTTPUtils.decodeUTF( fileName );
  }
}
