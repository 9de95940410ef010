/*
 * Tests the command-line migration tool by copying data from a file store into an in-memory H2
 * database and then from that database into a new folder, reopening each copy as a store to check
 * it. The data includes one registered consumer, a portlet under it and a portlet created with no
 * registration. The other tests start the tool in a separate JVM and check that bad arguments and
 * an unreachable database give exit status 1 and the expected printed text. They also check that
 * the password never appears in that text.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IPortletDataContext.StateChangeFlag;
import com.oracle.producer.spi.IRegistrationDataContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;

import javax.naming.InitialContext;

import oracle.portlet.server.containerimpl.PersistenceMigrationTool;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static oracle.portlet.producer.container.persistence.StoreFixture.POP;
import static oracle.portlet.producer.container.persistence.StoreFixture.prefs;
import static oracle.portlet.producer.container.persistence.StoreFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PersistenceMigrationToolTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps this named in-memory H2 database alive after its last connection
   * closes, so the tool and the stores opened later all see the same data.
   */
  private static final String URL = "jdbc:h2:mem:migrationTest;DB_CLOSE_DELAY=-1";

  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void migratesFileStoreToDatabaseAndBack()
    throws Exception
  {
    File source = mFolder.newFolder("source");
    StoreFixture f = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=File", "fileStoreRoot=" + source);
    IRegistrationDataContext registration = f.register("Consumer A");
    String portlet = f.store.createPortletInstance(POP, f.cc, f.rc).getHandle();
    f.store.getPortletInstance(portlet, null, StateChangeFlag.readWrite, f.cc, f.rc).storePreferences(prefs("city", "Oxford"));
    // Clearing the registration makes the next instance unregistered, so the migration has to
    // carry both kinds of portlet.
    f.rc.setRegistrationDataContext(null);
    String unregistered = f.store.createPortletInstance(POP, f.cc, f.rc).getHandle();
    f.store.getPortletInstance(unregistered, null, StateChangeFlag.readWrite, f.cc, f.rc)
           .storePreferences(prefs("city", "Bath"));

    // createDatabase sets the user and password to prefs, the same values passed to the tool as
    // -destUsername and -destPassword.
    JdbcDataSource dataSource = StoreFixture.createDatabase(URL);
    // Binds the data source under the JNDI name that the Database store is later given as
    // dataSourceName.
    new InitialContext().bind("jdbc/migrationTest", dataSource);
    // Calls main in this JVM to migrate from file to database.
    PersistenceMigrationTool.main(new String[] { "-logLevel", "WARNING", "-sourceType", "file", "-sourcePath",
                                                 source.getPath(), "-destType", "db", "-destUsername", "prefs",
                                                 "-destPassword", "prefs", "-destDatabase", URL, "-destDriver",
                                                 "org.h2.Driver" });
    assertMigrated(new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=Database",
                                    "dataSourceName=jdbc/migrationTest"), registration, portlet, unregistered);

    Connection connection = dataSource.getConnection();
    try {
      // Adds a row with only its handle set before migrating back; the tool must still complete
      // and the checks below must still pass with it present.
      connection.createStatement().executeUpdate("insert into wwptl_wsrp_handle_data$ (handle) values ('C:empty')");
    } finally {
      connection.close();
    }
    // This folder is not created here; the tool writes the copy into it.
    File copy = new File(mFolder.getRoot(), "copy");
    PersistenceMigrationTool.main(new String[] { "-logLevel", "WARNING", "-sourceType", "db", "-sourceUsername", "prefs",
                                                 "-sourcePassword", "prefs", "-sourceDatabase", URL, "-sourceDriver",
                                                 "org.h2.Driver", "-destType", "file", "-destPath", copy.getPath() });
    assertMigrated(new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=File", "fileStoreRoot=" + copy),
                   registration, portlet, unregistered);
  }


  /**
   * Reads the unregistered portlet first, while the new fixture's request has no registration, and
   * only then puts the migrated registration on the request before reading the registered portlet.
   */
  private static void assertMigrated(StoreFixture f, IRegistrationDataContext registration, String portlet,
                                     String unregistered)
    throws Exception
  {
    assertEquals("Bath",
                 value(f.store.getPortletInstance(unregistered, null, StateChangeFlag.readOnly, f.cc, f.rc).getPreferences(),
                       "city"));
    f.rc.setRegistrationDataContext(f.store.getRegistrationDataContext(registration.getHandle(), null, f.cc, f.rc));
    assertEquals("Consumer A", f.rc.getRegistrationDataContext().getConsumerName());
    assertEquals("Oxford",
                 value(f.store.getPortletInstance(portlet, null, StateChangeFlag.readOnly, f.cc, f.rc).getPreferences(),
                       "city"));
  }


  /**
   * Every case expects exit status 1, with the error message as the first line of output and the
   * usage text after it.
   */
  @Test
  public void wrongArgumentsPrintTheUsageAndExit1()
    throws Exception
  {
    // With no arguments at all, the missing -sourceType is reported.
    assertUsage("-sourceType must be specified");
    assertUsage("Unsupported source persistent store type 'xml'", "-sourceType", "xml");
    assertUsage("No value for argument -destType", "-sourceType", "file", "-destType");
    assertUsage("Unrecognized argument: -verbose", "-verbose");
    assertUsage("-destPath must be specified for persistent store of type 'file'", "-sourceType", "file", "-sourcePath",
                mFolder.getRoot().getPath(), "-destType", "file");
    assertUsage("Value for -logLevel argument must be an integer or valid Java logging Level", "-logLevel", "LOUD");
  }


  @Test
  public void unreachableDatabaseIsReportedAndExits1()
    throws Exception
  {
    // IFEXISTS=TRUE stops H2 from creating a database that does not exist, so connecting to this
    // path fails.
    String url = "jdbc:h2:" + new File(mFolder.getRoot(), "none").getPath() + ";IFEXISTS=TRUE";
    String output = run(1, "-debug", "-sourceType", "db", "-sourceUsername", "prefs", "-sourcePassword", "secret",
                        "-sourceDatabase", url, "-sourceDriver", "org.h2.Driver", "-destType", "file", "-destPath",
                        mFolder.getRoot().getPath());
    // The error shows the user and the URL but masks the password, and the -debug output shows it
    // only as asterisks; the real value "secret" must appear nowhere.
    assertTrue(output, output.contains("I/O error during migration: Unable to connect to database as prefs/******@" + url));
    assertTrue(output, output.contains("Password=****"));
    assertFalse(output, output.contains("secret"));
  }


  private static void assertUsage(String message, String... args)
    throws Exception
  {
    String output = run(1, args);
    // The output must begin with the message followed by the platform line separator.
    assertTrue(output, output.startsWith(message + System.lineSeparator()));
    assertTrue(output, output.contains("Usage: java " + PersistenceMigrationTool.class.getName()));
  }


  /** Runs the tool in its own JVM, as a user does, returning what it printed. */
  private static String run(int expectedExitStatus, String... args)
    throws Exception
  {
    // The command has four fixed slots: the java executable from this JVM's home, -cp, this test's
    // class path and the tool's class name; the tool arguments follow.
    String[] command = new String[args.length + 4];
    command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = PersistenceMigrationTool.class.getName();
    System.arraycopy(args, 0, command, 4, args.length);
    // Standard error is merged into standard output, so one stream captures everything the tool
    // printed.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    InputStream in = process.getInputStream();
    byte[] buffer = new byte[4096];
    // The output is read to its end before waitFor, so the child process cannot block on a full
    // pipe.
    for (int n; (n = in.read(buffer)) > 0; )
      output.write(buffer, 0, n);
    assertEquals(output.toString(), expectedExitStatus, process.waitFor());
    return output.toString();
  }
}
