/*
 * Parses -source*, -dest*, -logLevel and -debug arguments into two maps, builds a DataLoader for
 * each side, and copies every item the source returns into the destination in one batch. Usage
 * errors print the message and the usage text, while database and I/O errors print a one-line
 * message; each of these ends the process with status 1. MigrationDataSource gives a
 * DriverManager-backed DataSource for plain Java SE code.
 */
package oracle.portlet.server.containerimpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.portlet.producer.container.persistence.storage.DataLoader;
import oracle.portlet.producer.container.persistence.storage.DatabaseDataLoader;
import oracle.portlet.producer.container.persistence.storage.FileDataLoader;

/**
 * Command line tool that copies all data items from a source persistent
 * store (file or database) to a destination persistent store.
 */
public final class PersistenceMigrationTool {
    /**
     * An argument name is this prefix plus a suffix; the suffix becomes the map key, so
     * -sourcePath gives key Path.
     */
    private static final String SOURCE_ARG_PREFIX = "-source";
    private static final int SOURCE_ARG_PREFIX_LEN = SOURCE_ARG_PREFIX.length();

    private static final String DEST_ARG_PREFIX = "-dest";
    private static final int DEST_ARG_PREFIX_LEN = DEST_ARG_PREFIX.length();
    
    /**
     * Suffixes looked up in the argument maps; matching is case-sensitive, so -sourcetype stores
     * key type and Type is then reported as missing.
     */
    private static final String ARG_NAME_TYPE = "Type";
    private static final String ARG_NAME_PATH = "Path";
    private static final String ARG_NAME_USER = "Username";
    private static final String ARG_NAME_PASS = "Password";
    private static final String ARG_NAME_DB = "Database";
    private static final String ARG_NAME_DRVR = "Driver";
    
    /**
     * Store type values, compared ignoring case in createLoader.
     */
    private static final String TYPE_DATABASE = "db";
    private static final String TYPE_FILE = "file";
    
    private static Logger LOGGER = Logger.getLogger(PersistenceMigrationTool.class.getName());
    
    private final DataLoader mSourceLoader;
    private final DataLoader mDestinationLoader;
        
    @SuppressWarnings("unchecked")
    public static void main(String[] args)
    {
        // Raw maps of argument suffix to value, one per side; unknown suffixes are kept but never
        // read.
        Map sourceArgMap = new HashMap(4);
        Map destArgMap = new HashMap(4);
        Level logLevel = Level.INFO;
        
        try
        {
            // Every flag except -debug takes the next argument as its value and advances i; a
            // following argument that starts with '-' counts as missing, so a negative number
            // cannot be given as a value. Later flags override earlier ones, so -debug followed by
            // -logLevel INFO ends at INFO.
            for (int i=0; i < args.length; i++)
            {
                final String arg = args[i];
                // Any argument starting with -source or -dest is taken as a store argument, even
                // if its suffix is unknown.
                if (arg.startsWith(SOURCE_ARG_PREFIX))
                {
                    final String sourceArg = arg.substring(SOURCE_ARG_PREFIX_LEN);
                    if (args.length > i+1 && !args[i+1].startsWith("-"))
                    {
                        sourceArgMap.put(sourceArg, args[++i]);
                    }
                    else
                    {
                        throw new UsageException("No value for argument " + arg);
                    }
                }
                else if (arg.startsWith(DEST_ARG_PREFIX))
                {
                    final String destArg = arg.substring(DEST_ARG_PREFIX_LEN);
                    if (args.length > i+1 && !args[i+1].startsWith("-"))
                    {
                        destArgMap.put(destArg, args[++i]);
                    }
                    else
                    {
                        throw new UsageException("No value for argument " + arg);
                    }
                }
                else if (arg.equalsIgnoreCase("-logLevel"))
                {
                    if (args.length > i+1 && !args[i+1].startsWith("-"))
                    {
                        try
                        {
                            // Level.parse accepts level names such as FINE as well as integer
                            // values such as 500.
                            logLevel = Level.parse(args[++i]);
                        }
                        catch (IllegalArgumentException e)
                        {
                            throw new UsageException("Value for " + arg + " argument must be an " +
                                    "integer or valid Java logging Level");
                        }
                    }
                    else
                    {
                        throw new UsageException("No value for argument " + arg);
                    }
                }
                else if (arg.equalsIgnoreCase("-debug"))
                {
                    // Takes no value and sets FINEST, which also turns on the argument and
                    // stack-trace logging below.
                    logLevel = Level.FINEST;
                }
                else
                {
                    throw new UsageException("Unrecognized argument: " + arg);
                }
            }
            
            // Both the root logger and its handlers are set, because each handler's own level
            // would otherwise still filter out lower messages.
            final Logger rootLogger = Logger.getLogger("");
            rootLogger.setLevel(logLevel);
            Handler[] handlers = rootLogger.getHandlers();
            for (Handler handler : handlers)
                handler.setLevel(logLevel);
            
            // Password values are replaced by asterisks before the argument maps are logged.
            if (LOGGER.isLoggable(Level.FINEST))
            {
                LOGGER.finest("Source args = " + maskPassword(sourceArgMap));
                LOGGER.finest("Dest args = " + maskPassword(destArgMap));
            }
            
            // The source is built before the destination, so a source usage error is reported
            // first; loader construction can throw SQLException, which main reports as a database
            // error.
            final DataLoader sourceLoader = createLoader(sourceArgMap, "source");
            final DataLoader destLoader = createLoader(destArgMap, "dest");
            
            // The tool instance only holds the two loaders; process does the copy.
            final PersistenceMigrationTool tool = new PersistenceMigrationTool(sourceLoader, destLoader);
            tool.process();
        }
        catch (UsageException e)
        {
            // Prints the specific message, a blank line and the full usage text before exiting
            // with status 1.
            System.err.println(e.getMessage());
            System.err.println("");
            usage();
            System.exit(1);
        }
        catch (SQLException e)
        {
            // Only the message goes to stderr; the stack trace is logged only when FINEST logging
            // is on.
            System.err.println("Error accessing database: " + e.getMessage());
            if (LOGGER.isLoggable(Level.FINEST))
                LOGGER.log(Level.FINEST, "Error accessing database.", e);
            
            System.exit(1);
        }
        catch (IOException e)
        {
            // Covers failures both in reading the source and in writing the destination.
            System.err.println("I/O error during migration: " + e.getMessage());
            if (LOGGER.isLoggable(Level.FINEST))
                LOGGER.log(Level.FINEST, "I/O error during migration.", e);
            
            System.exit(1);
        }
    }
    
    
    // Copy of the argument map with the password hidden, for logging.
    @SuppressWarnings("unchecked")
    private static Map maskPassword(final Map argMap)
    {
        // Works on a copy, so the maps used to build the loaders keep the real password.
        final Map masked = new HashMap(argMap);
        if (masked.containsKey(ARG_NAME_PASS))
            masked.put(ARG_NAME_PASS, "****");
        
        return masked;
    }
    
    
    /**
     * Type is required for each side; database stores need Username, Password and Database, with
     * Driver optional, and file stores need Path. For example, -destType db without -destUsername
     * fails with "-destUsername must be specified for persistent store of type 'db'".
     */
    @SuppressWarnings("unchecked")
    private static DataLoader createLoader(final Map args, final String purpose)
        throws UsageException, SQLException, IOException
    {
        final String type = (String)args.get(ARG_NAME_TYPE);
        if (type == null)
            throw new UsageException("-" + purpose + ARG_NAME_TYPE + " must be specified");

        DataLoader loader;
        if (type.equalsIgnoreCase(TYPE_DATABASE))
        {
            final String username = getArgumentValue(args, ARG_NAME_USER, TYPE_DATABASE, purpose);
            final String password = getArgumentValue(args, ARG_NAME_PASS, TYPE_DATABASE, purpose);
            final String connect = getArgumentValue(args, ARG_NAME_DB, TYPE_DATABASE, purpose);
            final String driver = getArgumentValue(args, ARG_NAME_DRVR, TYPE_DATABASE, purpose);
            
            loader = new DatabaseDataLoader(username, password, connect, driver);
        }
        else if (type.equalsIgnoreCase(TYPE_FILE))
        {
            final String path = getArgumentValue(args, ARG_NAME_PATH, TYPE_FILE, purpose);
            
            loader = new FileDataLoader(path);
        }
        else
        {
            throw new UsageException("Unsupported " + purpose + 
                " persistent store type '" + type + '\'');
        }
        
        return loader;
    }
    
    
    /**
     * Returns null only for a missing Driver; any other missing argument raises UsageException.
     */
    @SuppressWarnings("unchecked")
    private static String getArgumentValue(final Map args, final String argName, final String type, final String purpose)
        throws UsageException
    {
        String value = (String)args.get(argName);
        if (value == null && !argName.equals(ARG_NAME_DRVR))
            throw new UsageException("-" + purpose + argName + " must be specified for " +
                "persistent store of type '" + type + '\'');
        
        return value;
    }
    
    
    public PersistenceMigrationTool(final DataLoader sourceLoader, final DataLoader destinationLoader)
    {
        mSourceLoader = sourceLoader;
        mDestinationLoader = destinationLoader;
    }
    
    
    /**
     * Reads all source items into one list before writing, so the whole store is held in memory at
     * once; the written count comes from the destination and is logged after the read count, so
     * the two can be compared.
     */
    public void process() throws IOException
    {
        LOGGER.info("Starting persistent store migration");
        if (LOGGER.isLoggable(Level.CONFIG))
        {
            LOGGER.config("Source data loader: " + mSourceLoader);
            LOGGER.config("Destination data loader: " + mDestinationLoader);
        }

        final List dataItems = mSourceLoader.getDataItems();
        LOGGER.info("Read " + dataItems.size() + " data items from source store");
        
        final int loadedItems = mDestinationLoader.putDataItems(dataItems);
        
        LOGGER.info("Wrote " + loadedItems + " data items to destination store");
        LOGGER.info("Finished persistent store migration");
    }
    
    
    /**
     * The option names shown are built from the same prefix and suffix constants that parsing
     * uses, so renaming a constant changes the printed help too.
     */
    private static void usage()
    {
        System.err.print("Usage: java ");
        System.err.print(PersistenceMigrationTool.class.getName());
        System.err.println(" <source-args> <dest-args> [-debug]");
        System.err.println("");
        System.err.println("where: ");
        System.err.println("");
        System.err.println("  <source-args> define the source persistent store");
        System.err.println("  <dest-args>   define the destination persistent store");
        System.err.println("  -debug        enables debug output");
        System.err.println("");
        System.err.println("for file persistent stores use:");
        System.err.println("");
        System.err.println("  -[source|dest]" + ARG_NAME_TYPE + " with a value of '" + TYPE_FILE + "' ");
        System.err.println("  -[source|dest]" + ARG_NAME_PATH + " to specify the root directory");
        System.err.println("");
        System.err.println("for database persistent stores use:");
        System.err.println("");
        System.err.println("  -[source|dest]" + ARG_NAME_TYPE + " with a value of '" + TYPE_DATABASE + "'");
        System.err.println("  -[source|dest]" + ARG_NAME_USER + ", -[source|dest]" + ARG_NAME_PASS +
            " and -[source|dest]" + ARG_NAME_DB + " to define database connection details");
        
        System.err.println("");
        System.err.println("Example of file to database migration:");
        System.err.println("");
        System.err.print("> java ");
        System.err.print(PersistenceMigrationTool.class.getName());
        System.err.print(" -sourceType file -destType db -sourcePath portal");
        System.err.print(File.separator);
        System.err.println("portletdata -destUsername portletprefs " +
            "-destPassword portletprefs -destDatabase dbhost.example:1521:portal");
        System.err.println("");
        System.err.println("Example of database to file migration:");
        System.err.println("");
        System.err.print("> java ");
        System.err.print(PersistenceMigrationTool.class.getName());
        System.err.print(" -sourceType db -destType file -sourceUsername portletprefs " +
            "-sourcePassword portletprefs -sourceDriver oracle.jdbc.driver.OracleDriver " +
            "-sourceDatabase dbhost.example:1521:portal " +
            "-destPath portal");
        System.err.print(File.separator);
        System.err.println("portletdata");
    }
    
    
    
    /**
     * Checked exception for a bad command line; main catches it to print the usage text.
     */
    private static final class UsageException extends Exception
    {
        public UsageException(final String msg)
        {
            super(msg);
        }
    }

    
    /**
     * Data source for use by pure JavaSE code, usually a command line tool.
     *
     */
    public static class MigrationDataSource implements DataSource
    {
        /**
         * JDBC URL passed unchanged to DriverManager.
         */
        private final String mUrl;
        private String mUser;
        private String mPassword;
        
        public MigrationDataSource(final String inUrl, final String inUser, final String inPassword)
        {
            mUrl = inUrl;
            mUser = inUser;
            mPassword = inPassword;
        }
            
        /**
         * Opens a new connection on every call with the stored credentials; nothing is pooled.
         */
        public Connection getConnection() throws SQLException
        {
            return DriverManager.getConnection(mUrl, mUser, mPassword);
        }

        /**
         * Uses the given credentials instead of the stored ones.
         */
        public Connection getConnection(final String username, final String password) throws SQLException
        {
            return DriverManager.getConnection(mUrl, username, password);
        }

        
        // Implement the following methods to satisfy the DataSource interface.
        
        public PrintWriter getLogWriter() throws SQLException
        {
            // Log writer, login timeout and wrapping calls are not supported and throw the
            // unchecked UnsupportedOperationException rather than SQLException.
            throw new UnsupportedOperationException("Not supported.");
        }

        
        public void setLogWriter(final PrintWriter out) throws SQLException
        {
            throw new UnsupportedOperationException("Not supported.");
        }

        
        public void setLoginTimeout(final int seconds) throws SQLException
        {
            throw new UnsupportedOperationException("Not supported.");
        }
        

        public int getLoginTimeout() throws SQLException
        {
            throw new UnsupportedOperationException("Not supported.");
        }


        public boolean isWrapperFor(final Class iface) throws SQLException
        {
            throw new UnsupportedOperationException("Not supported.");
        }

        
        public Object unwrap(final Class iface) throws SQLException
        {
            throw new UnsupportedOperationException("Not supported.");
        }


        public Logger getParentLogger() throws SQLFeatureNotSupportedException
        {
            // Unlike the methods above, this throws the checked SQLFeatureNotSupportedException
            // that its signature declares.
            throw new SQLFeatureNotSupportedException("Not supported.");
        }
    }
}
