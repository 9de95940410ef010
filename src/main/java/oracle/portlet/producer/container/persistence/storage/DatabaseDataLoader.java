/*
 * Stores Persistent objects in one database table, wwptl_wsrp_handle_data$. Each row is keyed by a
 * handle, points at its parent's handle, and carries the object's class name, a numeric type code
 * and its serialized bytes. A loader is built either over a JNDI data source, with a fallback to a
 * repository data source made from SchemaManager, or over an explicit user, password and URL for
 * migration; that choice decides the error keys, the toString text and which SQL variants run.
 * Each public operation takes a connection from mDataSource, runs its statements and closes
 * everything in finally. create, save and putDataItems turn off auto-commit, commit explicitly,
 * and on SQL errors call checkFailover before rolling back unless the failing-over flag is set.
 */
package oracle.portlet.producer.container.persistence.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.adf.share.logging.ADFLogger;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.repository.SchemaManager;
import oracle.jdbc.pool.OracleDataSource;
import oracle.portlet.producer.container.ContainerIOException;
import oracle.portlet.server.containerimpl.PersistenceMigrationTool;

/** Database persistence data loader */
public class DatabaseDataLoader
  extends DataLoader
{
  /**
   * JNDI name under which getRepositoryDataSource looks for the repository data source and, if
   * none is found, binds a new one; toString and getDatasourceName also report it for the
   * repository case.
   */
  public static final String REPOSITORY_PATH = "jdbc/repository/portletPrefs";
  /**
   * Schema name handed to SchemaManager to find the repository user, and the argument of every
   * ERR_REPOSITORY_CONNECT error.
   */
  private static final String BASE_SCHEMA_NAME = "PORTAL";
  /**
   * Used both to build thin-driver URLs and, in getDataItems, to decide that the connect by query
   * can be used.
   */
  private static final String THIN_URL_PREFIX = "jdbc:oracle:thin:@";
  /**
   * Key names are stored as codes in the handle_type column: "registration" as 1, "preferences" as
   * 2, and any other name as 0, which getDataItems later skips.
   */
  private static final String REGISTRATION_TYPE = "registration";
  private static final int REGISTRATION_TYPE_INT = 1;
  private static final String PREFERENCE_TYPE = "preferences";
  private static final int PREFERENCE_TYPE_INT = 2;
  private static final byte[] EMPTY_BYTES = new byte[0];
  private static final String CLASS_NAME = DatabaseDataLoader.class.getName();
  private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
  private static final ADFLogger _LOG = ADFLogger.createADFLogger(DatabaseDataLoader.class);

  /**
   * Hierarchical walk that starts at rows with no parent_handle and descends through
   * parent_handle, so roots come before their children; getDataItems reads columns 1 to 5 by
   * position.
   */
  private static final String DATA_ITEMS_ORACLE_CONNECT_BY =
    "select handle, parent_handle, handle_type, data_class, long_value from wwptl_wsrp_handle_data$ start with parent_handle is null connect by prior handle = parent_handle";
  /**
   * Recursive with-query form of the same walk, used for non-thin URLs. It adds a sixth hierlevel
   * column (1 for roots, the parent's level plus 1 for children) but keeps columns 1 to 5 in the
   * same order as the connect by query.
   */
  private static final String DATA_ITEMS_ANSI_NON_CONNECT_BY =
    "with wsrp (handle, parent_handle, handle_type, data_class, long_value, hierlevel) as ( select handle, parent_handle, handle_type, data_class, long_value, 1 from   wwptl_wsrp_handle_data$ where  parent_handle is null union all select wsrpchild.handle, wsrpchild.parent_handle, wsrpchild.handle_type ,      wsrpchild.data_class, wsrpchild.long_value, wsrp.hierlevel + 1 from   wwptl_wsrp_handle_data$ as wsrpchild, wsrp where  wsrp.handle = wsrpchild.parent_handle ) select * from wsrp";

  /**
   * URL prefixes checked in this order by the migration constructor when no driver is given; a URL
   * matching none of them gets the Oracle driver.
   */
  private static final String URL_PREFIX_WLSQLSERVER = "jdbc:weblogic:sqlserver:";
  private static final String URL_PREFIX_JTDSSQLSERVER = "jdbc:jtds:sqlserver:";
  private static final String URL_PREFIX_WLDB2 = "jdbc:weblogic:db2:";
  private static final String DRIVER_ORACLE = "oracle.jdbc.driver.OracleDriver";
  private static final String DRIVER_WLSQLSERVER = "weblogic.jdbc.sqlserver.SQLServerDriver";
  /**
   * The URL check never picks this driver; save and putDataItems use the UPDLOCK hint only when
   * the caller passes exactly this driver name.
   */
  private static final String DRIVER_MSSQLSERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  private static final String DRIVER_JTDSSQLSERVER = "net.sourceforge.jtds.jdbc.Driver";
  private static final String DRIVER_WLDB2 = "weblogic.jdbc.db2.DB2Driver";

  /**
   * Source of every connection, fixed by whichever constructor ran.
   */
  private final DataSource mDataSource;
  /**
   * At most one of the two source flags is set: the JNDI lookup succeeded, or the repository
   * fallback did. Both false means the migration constructor was used.
   */
  private boolean mJNDIDataSource = false;
  private String mJNDIDataSourceName;
  private boolean mRepositoryDataSource = false;
  private String mUsername;
  private String mPassword;
  /**
   * Only the migration constructor sets mUrl. Otherwise it stays null, which makes getDataItems
   * choose the connect by query.
   */
  private String mUrl;
  private String mDriver;
  /**
   * Handed to the failover check on each SQL error.
   */
  private boolean mFastFailoverEnabled = false;
  /**
   * While true, rollbackIfNotFailover leaves the connection without rolling back.
   */
  private boolean mIsFailingOver = false;

  /**
   * Create a DatabaseDataLoader which persists Persistables to the datasource
   * found under the given JNDI name, or to the Portal repository
   * 
   * @param dataSourceName JNDI datasource name. If the lookup fails, the
   * repository datasource is used.
   * @param enableFCF Set to true to enable JDBC Fast Connection Failover
   * capability if available
   */
  public DatabaseDataLoader(String dataSourceName, boolean enableFCF)
    throws IOException
  {
    DataSource ds;
    // try a JNDI lookup with the given name
    try {
      InitialContext ic = new InitialContext();
      ds = (DataSource)ic.lookup(dataSourceName);
      mJNDIDataSource = true;
      mJNDIDataSourceName = dataSourceName;
    } catch (NamingException ne) {
      try {
        // Any NamingException, including an unbound name, leads here. If the repository source
        // cannot be made either, a warning is logged and the error names both the requested JNDI
        // name and REPOSITORY_PATH.
        ds = getRepositoryDataSource();
      } catch (IOException e) {
        LOGGER.logp(Level.WARNING, CLASS_NAME, "<init>",
                    "Cannot use Portal respository datasource.", e);
        throw new ContainerIOException("ERR_DATASOURCE_LOOKUP",
                                       new Object []{dataSourceName,
                                                     REPOSITORY_PATH });
      }
      mRepositoryDataSource = true;
    }
    mDataSource = ds;
    mFastFailoverEnabled = enableFCF;
  }

  /**
   * Create a DatabaseDataLoader which persists Persistables to the specified
   * database. Caution: This constructor should <em>only</em> be used for portlet
   * persistence migration; this API should <b>not</b> be used for runtime
   * persistence storage.
   * 
   * @param username Database username
   * @param password Database password
   * @param conn JDBC URL, or host:port:sid for the Oracle thin driver
   * @param driver JDBC driver
   */
  public DatabaseDataLoader(String username, String password, String conn, String driver)
   throws SQLException
  {
    final String METHOD_NAME = "DatabaseDataLoader";

    mUrl = conn;
    mDriver = driver;

    // Driver guessing runs only when the driver is null and a URL is given; with a driver
    // supplied, the URL is used exactly as passed. Example: conn "dbhost:1521:db1" with a null
    // driver matches no prefix, so mDriver becomes the Oracle driver and mUrl becomes
    // "jdbc:oracle:thin:@dbhost:1521:db1".
    if ((mDriver == null) && (mUrl != null))
    {
      if(mUrl.startsWith(URL_PREFIX_WLSQLSERVER))
        mDriver = DRIVER_WLSQLSERVER;
      else if(mUrl.startsWith(URL_PREFIX_JTDSSQLSERVER))
        mDriver = DRIVER_JTDSSQLSERVER;
      else if (mUrl.startsWith(URL_PREFIX_WLDB2))
        mDriver = DRIVER_WLDB2;
      else
      {
        mDriver = DRIVER_ORACLE;

         // A URL that already starts with the thin prefix is kept as it is, so a full thin URL is
         // not prefixed twice.
         if (!mUrl.startsWith(THIN_URL_PREFIX)) 
          mUrl = new StringBuilder(THIN_URL_PREFIX.length() + conn.length())
            .append(THIN_URL_PREFIX).append(conn).toString();
      }
      System.out.println("Driver not set. Estimating driver is : " + mDriver);
    }

    mUsername = username;
    mPassword = password;

    try
    {
      // Loading the class registers the JDBC driver. A missing class is only logged, and the
      // constructor still completes.
      Class.forName(mDriver);
    }
    catch (ClassNotFoundException c)
    { 
      LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, "Couldn't find the jdbc class driver. " + mDriver + " ClassNotFoundException caught.");
    }

    // In this mode connections come from the migration tool's data source, built from the final
    // URL and credentials.
    mDataSource = new PersistenceMigrationTool.MigrationDataSource(
      mUrl, mUsername, mPassword);
  }

  @Override
  public String toString()
  {
    // Describes the storage target in the same three cases as getDatasourceName.
    StringBuilder buf = new StringBuilder(200);
    buf.append(this.getClass().getName());
    if (mJNDIDataSource)
      buf.append(": user defined JNDI datasource = " + mJNDIDataSourceName);
    else if (mRepositoryDataSource)
      buf.append(": Portal repository datasource = " + REPOSITORY_PATH);
    else
      buf
          .append(": user defined database connection = ")
          .append(mUsername)
          .append("/")
          .append("******") // don't show passwords
          .append("@")
          .append(mUrl);

    return buf.toString();
  }

  public String getDatasourceName()
  {
    if (mJNDIDataSource)
      return mJNDIDataSourceName;
    else if (mRepositoryDataSource)
      return REPOSITORY_PATH;
    // A direct user/password connection has no data source name.
    return null;
  }

  /** Create a nonexistent data group */
  public void create(DataGroup group)
    throws IOException
  {
    final String METHOD_NAME = "create";

    Connection connection = getConnection();
    PreparedStatement insert = null;
    try {
      // The insert is committed explicitly. The rollback in finally then has nothing to undo after
      // a successful commit, and after a failure it discards the pending insert.
      connection.setAutoCommit(false);
      // Only handle and parent_handle are filled. data_class, long_value and handle_type stay
      // empty until save writes them, and readPersistentObject turns a null data_class into a null
      // object.
      insert = connection.prepareStatement("insert into wwptl_wsrp_handle_data$ (handle, parent_handle) values (?, ?)");
      insert.setString(1, group.getHandle());
      DataGroup parent = group.getParent();
      // A root group gets SQL NULL as parent_handle, which is where both getDataItems queries
      // start.
      if (parent==null)
        insert.setNull(2, Types.VARCHAR);
      else
        insert.setString(2, parent.getHandle());
      insert.executeUpdate();
      connection.commit();
      if (LOGGER.isLoggable(Level.FINE))
        LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Inserted handle for DataGroup: " + group);
    } catch (SQLException e) {
      // The failover check runs before the finally block, so rollbackIfNotFailover sees whatever
      // state the check leaves.
      checkFailover(e);
      _LOG.logp(ODLLevel.INCIDENT_ERROR, CLASS_NAME, METHOD_NAME, "ERR_HANDLE_CREATE",
                           new Object []{group.getHandle()}, e);
      throw new ContainerIOException("ERR_HANDLE_CREATE",
                                     new Object[]{group.getHandle()}, e);
    } finally {
      quietClose(insert);
      rollbackIfNotFailover(connection, METHOD_NAME);
      quietClose(connection);
    }
  }

  /** Deterimine if a data group exists in the data storage */
  public boolean exists(DataGroup group)
    throws IOException
  {
    Connection connection = getConnection();
    PreparedStatement stmt = null;
    try {
      stmt = connection.prepareStatement("select handle from wwptl_wsrp_handle_data$ "+
                                         "where handle=?");
      stmt.setString(1, group.getHandle());
      ResultSet result = stmt.executeQuery();
      // True when at least one row carries the handle. Closing the statement in finally also
      // releases the result set.
      boolean retVal = result.next();
      return retVal;
    } catch (SQLException e) {
      checkFailover(e);
      final String METHOD_NAME = "exists";
      _LOG.logp(ODLLevel.INCIDENT_ERROR, CLASS_NAME, METHOD_NAME, "ERR_HANDLE_EXISTS",
                           new Object []{group.getHandle()}, e);
      throw new ContainerIOException("ERR_HANDLE_EXISTS",
                                     new Object[]{group.getHandle()}, e);
    } finally {
      quietClose(stmt);
      quietClose(connection);
    }
  }

  /** Destroy an existing data group */
  public void destroy(DataGroup group)
    throws IOException
  {
    String handle = group.getHandle();

    Connection connection = getConnection();
    PreparedStatement delete = null;
    try {
      // Removes only the row whose handle matches; this statement does not touch rows that name it
      // as parent. Auto-commit is not changed here, so the delete follows the connection's current
      // commit mode.
      delete = connection.prepareStatement("delete from wwptl_wsrp_handle_data$ " +
                                           "where handle=?");
      delete.setString(1, handle);
      delete.executeUpdate();
    } catch (SQLException e) {
      checkFailover(e);
      final String METHOD_NAME = "destroy";
      _LOG.logp(ODLLevel.INCIDENT_ERROR, CLASS_NAME, METHOD_NAME, "ERR_HANDLE_DESTROY",
                           new Object []{handle}, e);
      throw new ContainerIOException("ERR_HANDLE_DESTROY",
                                     new Object[]{handle}, e);
    } finally {
      quietClose(delete);
      quietClose(connection);
    }
  }

  /** Load the object stored under the specified data item key */
  public Object load(DataItemKey key)
    throws IOException
  {
    final String METHOD_NAME = "load";

    Connection connection = getConnection();
      PreparedStatement stmt = null;
    Persistent retVal = null;
    try {
      // The group's row holds the stored object. The key's name is not part of the query, so a
      // group holds one object whatever name it was saved under.
      stmt = connection.prepareStatement("select data_class, long_value from " +
                       "wwptl_wsrp_handle_data$ where handle=? ");
      stmt.setString(1, key.getGroup().getHandle());
      ResultSet result = stmt.executeQuery();
      // No row, or a row whose data_class is null, gives a null result.
      if (result.next())
        retVal = readPersistentObject(result.getBinaryStream(2), result.getString(1));

      if (LOGGER.isLoggable(Level.FINE))
        LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Loaded object of class " +
                    (retVal == null ? null : retVal.getClass().getName()) + " for DataItemKey: " + key);
      return retVal;
    } catch (RuntimeException e) {
      // rethrow unchecked exceptions unchanged
      throw e;
    } catch (SQLException e) {
      // Only SQL errors go through the failover check. Unchecked exceptions were already rethrown
      // unwrapped by the catch above.
      checkFailover(e);
      throw new ContainerIOException("ERR_PREFERENCE_GET",
                                     new Object []{key.toString()}, e);
    } catch (Exception e) {
      // Other checked failures, from finding or instantiating the class or from reading the bytes,
      // are wrapped under the same key.
      throw new ContainerIOException("ERR_PREFERENCE_GET",
                                     new Object []{key.toString()}, e);
    } finally {
      quietClose(stmt);
      quietClose(connection);
    }
  }

  /**
   * Save the object against the specified data item key. Only objects
   * that implement the <code>Persistent</code>
   * interface will be persisted.
   */
  public void save(DataItemKey key, Object value)
    throws IOException
  {
    final String METHOD_NAME = "save";

    // Values that are not Persistent are logged and dropped without touching the database, and the
    // caller gets no exception.
    if (!(value instanceof Persistent)) {
      LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, "Object [" +
                  value + "] does not implement " +
                  Persistent.class.getName() + " and cannot be saved.");
      return;
    }

    // Serialization happens before a connection is taken, so a failing save(OutputStream) costs no
    // database work.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      ((Persistent)value).save(bos);
    } catch (IOException ioe) {
      throw new ContainerIOException("ERR_PREFERENCE_SET",
                                     new Object []{key.toString()}, ioe);
    }
    byte[] bytes = bos.toByteArray();
    InputStream byteStream = new ByteArrayInputStream(bytes);
    
    Connection connection = getConnection();
    PreparedStatement select = null;
    PreparedStatement update = null;
    String handle = key.getGroup().getHandle();
    // Example: a key named "preferences" gives 2, "registration" gives 1, and any other name
    // leaves 0.
    int handleType = 0;
    if (key.getName().equals(REGISTRATION_TYPE))
      handleType = REGISTRATION_TYPE_INT;
    else if (key.getName().equals(PREFERENCE_TYPE))
      handleType = PREFERENCE_TYPE_INT;

    try {
      connection.setAutoCommit(false);

      // The select locks the found row, with the UPDLOCK hint for DRIVER_MSSQLSERVER or with for
      // update otherwise, so the write that follows happens in the same transaction as the check.
      if( (mDriver != null) && 
                 mDriver.equals(DRIVER_MSSQLSERVER))
        select = connection.prepareStatement("select handle from wwptl_wsrp_handle_data$ WITH (UPDLOCK) "+
                                         "where handle=?");
       else
      select = connection.prepareStatement("select handle from wwptl_wsrp_handle_data$ "+
                                           "where handle=? for update");
      select.setString(1, handle);
      ResultSet result = select.executeQuery();
      // An existing row is updated in place and keeps its parent_handle; otherwise a new row is
      // inserted without a parent_handle.
      if (result.next())
        update = connection.prepareStatement("update wwptl_wsrp_handle_data$ set data_class=?, "+
                                             "long_value=?, handle_type=? where handle=?");
      else
        update = connection.prepareStatement("insert into wwptl_wsrp_handle_data$ (data_class, "+
                                             "long_value, handle_type, handle ) values (?, ?, ?, ?)");
      // Both statements take the same four parameters in the same order, so one set of binds
      // serves either. The stored class name is what readPersistentObject later instantiates.
      update.setString(1, value.getClass().getName());
      // The length given is the full byte count, so the driver reads exactly the serialized bytes.
      update.setBinaryStream(2, byteStream, bytes.length);
      update.setInt(3, handleType);
      update.setString(4, handle);
      update.executeUpdate();
      connection.commit();

      if (LOGGER.isLoggable(Level.FINE))
        LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Saved object of class " +
                    value.getClass().getName() + " against key: " + key);
    } catch (SQLException e) {
      checkFailover(e);
      throw new ContainerIOException("ERR_PREFERENCE_SET",
                                     new Object []{key.toString()}, e);

    } finally {
      quietClose(select);
      quietClose(update);
      rollbackIfNotFailover(connection, METHOD_NAME);
      quietClose(connection);

    }
  }

  @Override
  public List<SavedDataItem> getDataItems()
    throws IOException
  {
    final String METHOD_NAME = "getDataItems";

    long start = System.currentTimeMillis();

    Connection connection = getConnection();
    PreparedStatement stmt = null;
    List<SavedDataItem> items = new LinkedList<SavedDataItem>();

    try {
      // A URL without the thin prefix, for example one starting "jdbc:jtds:sqlserver:", gets the
      // recursive with query. A thin URL, or a JNDI or repository source where mUrl is null, gets
      // connect by.
      if( (mUrl != null) && 
                 !(mUrl.startsWith(THIN_URL_PREFIX)) ) {
        // Query does not use 'connect by' clause.
        if (LOGGER.isLoggable(Level.FINE))
          LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Using SQL statement without connect by clause");
          stmt = connection.prepareStatement(DATA_ITEMS_ANSI_NON_CONNECT_BY);
      } else { 
        if (LOGGER.isLoggable(Level.FINE))
          LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Using SQL statement with connect by clause");
        stmt = connection.prepareStatement(DATA_ITEMS_ORACLE_CONNECT_BY);
      }

      ResultSet result = stmt.executeQuery();

      while (result.next()) {
        try {
          // Columns are read by position, which lines up in both queries: 5 long_value, 4
          // data_class, 3 handle_type, 1 handle, 2 parent_handle.
          Object o = readPersistentObject(result.getBinaryStream(5), result.getString(4));
          // getInt returns 0 for SQL NULL. Rows made by create() and never saved therefore count
          // as an unrecognized type and are skipped with a warning.
          int i = result.getInt(3);
          String name = null;
          if (i == REGISTRATION_TYPE_INT)
            name = REGISTRATION_TYPE;
          else if (i == PREFERENCE_TYPE_INT)
            name = PREFERENCE_TYPE;
          else {
            if (LOGGER.isLoggable(Level.WARNING))
              LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, "Ignoring persisted " +
                          "object of unrecognized type: " + i);
            continue; // unknown type, try the next row
          }
          SavedDataItem sdi = new SavedDataItem(result.getString(1), result.getString(2),
                                                name, o);
          items.add(sdi);
          if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Read persisted object: " + sdi);
        } catch (SQLException e) {
          // Per-row failures are logged and the loop goes on, so one bad row does not lose the
          // rest. An IOException from the object's own load is not caught here and ends the whole
          // call.
          if (LOGGER.isLoggable(Level.WARNING))
            LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, "Error reading persisted object from " +
                        "database. Continuing to process remaining objects.", e);
        } catch (IllegalAccessException e) {
          if (LOGGER.isLoggable(Level.WARNING))
            LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, "Unable to recreate persisted " +
                        "object. Continuing to process remaining objects.", e);
        } catch (ClassNotFoundException e) {
          if (LOGGER.isLoggable(Level.WARNING))
            LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, "Class definiton for persisted " +
                        "object not available. Continuing to process remaining objects.", e);
        } catch (InstantiationException e) {
          if (LOGGER.isLoggable(Level.WARNING))
            LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, "Unable to instantiate persisted " +
                        "object. Continuing to process remaining objects.", e);
        }
      }

      if (LOGGER.isLoggable(Level.FINE)) {
        long end = System.currentTimeMillis();
        LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                    "[perf] Reading " + items.size() + " items took " +
                    (end - start) + "ms");
      }

      return items;
    } catch (SQLException e) {
      // A failure of the query itself, or of advancing the result set, ends the call with
      // ERR_LIST_PERSISTED_OBJECTS after the failover check.
      checkFailover(e);
      _LOG.logp(ODLLevel.INCIDENT_ERROR, CLASS_NAME, METHOD_NAME, "ERR_LIST_PERSISTED_OBJECTS", e);
      throw new ContainerIOException("ERR_LIST_PERSISTED_OBJECTS",
                                     null, e);
    } finally {
      quietClose(stmt);
      quietClose(connection);
    }
  }

  @Override
  public int putDataItems(List<SavedDataItem> dataItems)
    throws IOException
  {
    final String METHOD_NAME = "putDataItems";

    long start = System.currentTimeMillis();
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Called with " +
                  dataItems.size() + " items to save");
    }

    Connection connection = getConnection();
    PreparedStatement groupExists = null;
    PreparedStatement insertGroup = null;
    PreparedStatement itemExists = null;
    PreparedStatement updateItem = null;
    PreparedStatement insertItem = null;

    int loadedItems = 0;

    try {
      // All items share one transaction that is committed once after the loop. Items that fail are
      // logged and skipped, and the rest are still committed.
      connection.setAutoCommit(false);

      // The statements are prepared once and rebound for each item.
      groupExists = connection.prepareStatement("select handle from wwptl_wsrp_handle_data$ "+
                                                "where handle=?");
      insertGroup = connection.prepareStatement("insert into wwptl_wsrp_handle_data$ "+
                                                "(handle, parent_handle) values (?, ?)");

      if (DRIVER_MSSQLSERVER.equals(mDriver))
        itemExists = connection.prepareStatement("select handle from wwptl_wsrp_handle_data$ WITH (UPDLOCK) "+
                                                 "where handle=?");
      else
      itemExists = connection.prepareStatement("select handle from wwptl_wsrp_handle_data$ "+
                                               "where handle=? for update");
      updateItem = connection.prepareStatement("update wwptl_wsrp_handle_data$ set data_class=?, "+
                                               "long_value=?, handle_type=? where handle=?");
      insertItem = connection.prepareStatement("insert into wwptl_wsrp_handle_data$ "+
                                               "(data_class, long_value, handle_type, handle) "+
                                               "values (?, ?, ?, ?)");

      // Items are written in the order sortDataItems returns, not the caller's order.
      List<SavedDataItem> sortedDataItems = sortDataItems(dataItems);

      for (SavedDataItem sdi : sortedDataItems) {
        String handle = sdi.getHandle();
        String parentHandle = sdi.getParentHandle();
        String name = sdi.getName();
        Object data = sdi.getData();

	// The parent object only carries the parent's handle; no row is created for the parent here.
	DataGroup parent = null;
        if (parentHandle != null)
          parent = new SimpleDataGroup(parentHandle, this);

        // A group and its data item share one row keyed by the item's handle. The row is first
        // made to exist with its parent link, then its data columns are written.
        DataGroup dg = new SimpleDataGroup(handle, parent, this);

        try {
          //
          // create the data group
          //
	  
          groupExists.setString(1, dg.getHandle());
          ResultSet groupExistsResult = groupExists.executeQuery();
          boolean exists = groupExistsResult.next();
          // Each result set is closed right after its single next(), because the statements are
          // reused on every pass.
          quietClose(groupExistsResult);

          if (!exists) {   
            insertGroup.setString(1, dg.getHandle());
            if (parent == null)
            insertGroup.setNull(2, Types.VARCHAR);
            else
             insertGroup.setString(2, parent.getHandle());
            insertGroup.executeUpdate();
            if (LOGGER.isLoggable(Level.FINE))
              LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Inserted handle for DataGroup: " +
                          dg);
          } else 
            if (LOGGER.isLoggable(Level.FINE))
              LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Data group [" + dg + "] already exists.");

          //
          // save the data item
          //
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          try {
            ((Persistent)data).save(bos);
          } catch (IOException ioe) {
            // A serialization failure is raised with the item's handle, so this item stays
            // unsaved.
            throw new ContainerIOException("ERR_PREFERENCE_SET",
                                           new Object []{dg.getHandle()}, ioe);
          }
          byte[] bytes = bos.toByteArray();
          InputStream byteStream = new ByteArrayInputStream(bytes);

          // Same name-to-code mapping as in save.
          int handleType = 0;
          if (name.equals(REGISTRATION_TYPE))
            handleType = REGISTRATION_TYPE_INT;
          else if (name.equals(PREFERENCE_TYPE))
            handleType = PREFERENCE_TYPE_INT;

          // figure out what we should use an insert statement or update statement
          itemExists.setString(1, handle);
          ResultSet itemExistsResult = itemExists.executeQuery();
          // The update runs when the locking select finds the handle, the insert otherwise; both
          // take identical parameters.
          PreparedStatement upsert = (itemExistsResult.next()) ? updateItem : insertItem;
          quietClose(itemExistsResult);

          // execute the update/insert statement
          upsert.setString(1, data.getClass().getName());
          upsert.setBinaryStream(2, byteStream, bytes.length);
          upsert.setInt(3, handleType);
          upsert.setString(4, handle);
          upsert.executeUpdate();
          
          if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Saved object of class " +
                        data.getClass().getName() + " for '" + name + "' data item " +
                        handle);
          // Counts only items whose write completed, and is the method's return value.
          loadedItems++;

       } catch (SQLException e) {
          // log as a warning and continue saving the remaining items
          if (LOGGER.isLoggable(Level.WARNING))
            LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, "Error saving item - " + sdi, e);
        } catch (IOException e) {
          if (LOGGER.isLoggable(Level.WARNING))
            LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, "Error serializing item - " + sdi, e);
        }
      }

      // Makes every successful item durable at once.
      connection.commit();
    } catch (SQLException e) {
      // An error outside the per-item handlers (auto-commit, preparing statements or the commit)
      // rolls back the whole batch unless a failover is in progress.
      checkFailover(e);
      rollbackIfNotFailover(connection, METHOD_NAME);
      _LOG.logp(ODLLevel.INCIDENT_ERROR, CLASS_NAME, METHOD_NAME, "ERR_UNEXPECTED_DATABASE", e);
      throw new ContainerIOException("ERR_UNEXPECTED_DATABASE",
                                     null, e);
    } finally {
      quietClose(groupExists);
      quietClose(insertGroup);
      quietClose(itemExists);
      quietClose(updateItem);
      quietClose(insertItem);
      quietClose(connection);
    }

    // Timing is logged after the resources are closed, and only when FINE is enabled.
    if (LOGGER.isLoggable(Level.FINE)) {
      long end = System.currentTimeMillis();
      LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "[perf] Saving " + dataItems.size() +
                  " items took " + (end - start) + "ms");
    }

    return loadedItems;
  }

  /**
   * Close helpers for finally blocks: null is ignored, and a close error is logged as a warning
   * instead of thrown, so it cannot hide an exception that is already propagating.
   */
  private static void quietClose(ResultSet rs) {
    try {
      if (rs != null) {
        rs.close();
      }
    } catch (Exception e) {
      if (LOGGER.isLoggable(Level.WARNING))
        LOGGER.logp(Level.WARNING, CLASS_NAME, "quietClose", "Error closing result set.", e);
    }
  }

  /**
   * Statement variant of the same close-and-log rule.
   */
  private static void quietClose(Statement s) {
    try {
      if (s != null) {
        s.close();
      }
    } catch (Exception e) {
      if (LOGGER.isLoggable(Level.WARNING))
        LOGGER.logp(Level.WARNING, CLASS_NAME, "quietClose", "Error closing statement.", e);
    }
  }

  /**
   * Connection variant; it runs last in each finally, after the statements and any rollback.
   */
  private static void quietClose(Connection c) {
    try {
      if (c != null) {
        c.close();
      }
    } catch (Exception e) {
      if (LOGGER.isLoggable(Level.WARNING))
        LOGGER.logp(Level.WARNING, CLASS_NAME, "quietClose", "Error closing connection.", e);
    }
  }

  /**
   * Recreates a stored object. It rewrites the old package prefix in the stored class name to the
   * current one, loads that class through the context class loader, creates an instance with the
   * no-argument constructor and lets the object read its own bytes; the class must implement
   * Persistent for the cast to succeed.
   */
  private Persistent readPersistentObject(InputStream is, String clazz)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException
  {
    if (clazz == null)
      return null;  // a group row that holds no data yet
    // map classes stored under the old package name to the current one
    Persistent obj = (Persistent)Class.forName(
      clazz.replaceAll("oracle.webdb.wsrp.server",
                       "oracle.portlet.server.containerimpl"),
      true, Thread.currentThread().getContextClassLoader()).newInstance();
    obj.load(is==null?new ByteArrayInputStream(EMPTY_BYTES):is);  // a null stream is read as empty
    return obj;
  }

  /**
   * Every public operation gets its connection here. The error key and arguments depend on how the
   * loader was built, and the direct-connection case shows the password only as asterisks.
   */
  private Connection getConnection()
    throws IOException
  {
    try {
      return mDataSource.getConnection();
    } catch (SQLException se) {
      if (mJNDIDataSource)
        throw new ContainerIOException("ERR_DATASOURCE_CONNECT",
                                       new Object []{mJNDIDataSourceName}, se);
      else if (mRepositoryDataSource)
        throw new ContainerIOException("ERR_REPOSITORY_CONNECT",
                                       new Object []{BASE_SCHEMA_NAME}, se);
      else
        throw new ContainerIOException("ERR_DATABASE_CONNECT",
                                       new Object []{mUsername, "******", mUrl}, se);
    }
  }

  private DataSource getRepositoryDataSource()
    throws IOException
  {

    // is repository supported in this environment?
    try {
      // Looking the class up first turns a missing SchemaManager into ERR_REPOSITORY_CONNECT,
      // instead of a linkage error when new SchemaManager() runs below.
      Thread.currentThread().getContextClassLoader().loadClass(
        "oracle.ias.repository.SchemaManager");
    } catch (ClassNotFoundException e) {
      throw new ContainerIOException("ERR_REPOSITORY_CONNECT",
                                     new Object []{BASE_SCHEMA_NAME}, e);
    }

    // is repository available at runtime?
    try {
      // SchemaManager supplies the repository user for the PORTAL schema, its connect string and
      // its password; the connect string gets the thin prefix.
      SchemaManager sm = new SchemaManager();
      String username = sm.getSchema(BASE_SCHEMA_NAME);
      String dburl = THIN_URL_PREFIX + sm.getDBConnect(username);
      String password = sm.getDBPassword(username);

      OracleDataSource ods;
      InitialContext ic = new InitialContext();

      // look for ods registered with the repository JNDI path
      try {
        // A data source already bound at REPOSITORY_PATH is reused. Otherwise one is built with
        // connection caching and bound there, so later lookups find it.
        ods = (OracleDataSource)ic.lookup(REPOSITORY_PATH);
      } catch (NamingException ne) {
        ods = new OracleDataSource();
        ods.setUser(username);
        ods.setPassword(password);
        ods.setURL(dburl);
        ods.setConnectionCachingEnabled(true);
        ic.bind(REPOSITORY_PATH, ods);
      }

      return ods;
    } catch (Exception e) {
      // Any failure in this block, including the bind, is reported as ERR_REPOSITORY_CONNECT.
      throw new ContainerIOException("ERR_REPOSITORY_CONNECT",
                                     new Object []{BASE_SCHEMA_NAME}, e);
    }
  }

  /**
   * Rollback connection if we are not failing over.
   * @param connection Connection to be rolled back.
   * @param method Name of method invoking the rollback, used for logging.
   */
  private void rollbackIfNotFailover(Connection connection, String method)
  {
    try
    {
      // While failing over, the connection is left as it is. Rollback errors are only logged, so
      // the calling finally blocks still go on to close the connection.
      if (!isFailingOver())
      {
        connection.rollback();
      }
    } catch (Exception e) {
      if (LOGGER.isLoggable(Level.WARNING))
        LOGGER.logp(Level.WARNING, CLASS_NAME, method, "Error rolling back transaction.", e);
    }
  }

  /**
   * Check if the SQLException received is on account of a failover.
   * @param e SQLException received,
   */
  private void checkFailover(SQLException e)
  {
    // Hands the exception to FCFDatabaseDataLoader together with the fast-failover flag and this
    // loader.
    FCFDatabaseDataLoader.checkFailoverException(e, mFastFailoverEnabled, this);
  }
  
   /**
   * Set the failing over state.
   */
  void setIsFailingOver(boolean isFailingOver) {
    // Package-private setter for the flag that isFailingOver reports.
    mIsFailingOver = isFailingOver;
  }
    
  /**
   * While the failing over state is set, no rollback is performed.
   */
  boolean isFailingOver() {
    return mIsFailingOver;
  }
}
