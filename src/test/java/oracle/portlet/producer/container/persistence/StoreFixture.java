/*
 * Builds and initialises a producer data store the way the producer would, with a configuration
 * that defines two POPs and their default preferences, and a request context whose registration
 * the tests swap. Static helpers turn "name=value" strings into init parameters, build preference
 * maps, assert WSRP faults, create an H2 database from the schema resource and capture log
 * records.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IExportableProducerDataStore;
import com.oracle.producer.spi.IRegistrationDataContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Assert;

import wsrp.host.HostConfigurationContext;
import wsrp.host.HostRegistrationData;
import wsrp.host.HostRequestContext;

/**
 * A data store as the producer drives it: each fixture its own producer name.
 */
class StoreFixture
{
  /**
   * The POP used by most tests; its defaults are city London and units metric.
   */
  static final String POP = "weather";
  /**
   * A second POP with defaults Leeds and imperial; UpgradeAndImportTest expects the old handle
   * E:42:7 to resolve to it.
   */
  static final String LEGACY_POP = "E:42:default";
  /**
   * A classpath resource holding the table's schema, run by createDatabase.
   */
  static final String SCHEMA = "/oracle/portlet/producer/container/persistence/storage/wwptl_wsrp_handle_data.sql";
  /**
   * A registration property that every register call sends with the value 1600x1200.
   */
  static final QName RESOLUTION = new QName("urn:oracle:wsrp:property", "screen_resolution");

  /**
   * Counts the fixtures made with the short constructor, so each one gets a different producer
   * name.
   */
  private static int sCount;

  final IExportableProducerDataStore store;
  final HostConfigurationContext cc;
  final HostRequestContext rc = new HostRequestContext("consumer.example.com", null);

  StoreFixture(IExportableProducerDataStore store, String... initParams)
    throws Exception
  {
    // Produces names such as "producer3-" followed by nanoTime under application "tests", so two
    // fixtures in one test, as in the orphan test, get different producer names.
    this("tests", "producer" + (++sCount) + "-" + System.nanoTime(), store, initParams);
  }


  StoreFixture(String applicationName, String producerName, IExportableProducerDataStore store, String... initParams)
    throws Exception
  {
    Map<String, Map<String, String[]>> pops = new HashMap<String, Map<String, String[]>>();
    pops.put(POP, prefs("city", "London", "units", "metric"));
    pops.put(LEGACY_POP, prefs("city", "Leeds", "units", "imperial"));
    this.store = store;
    cc = new HostConfigurationContext(applicationName, producerName, pops);
    // init runs last, once cc holds both POPs.
    store.init(params(initParams), cc);
  }


  /**
   * Splits each string at its first '=', so "fileStoreRoot=/a=b" gives the key fileStoreRoot and
   * the value "/a=b"; every string must contain '=', and a repeated name overwrites the earlier
   * value.
   */
  static Map<String, String[]> params(String... nameValues)
  {
    Map<String, String[]> params = new HashMap<String, String[]>();
    for (String nameValue : nameValues) {
      int eq = nameValue.indexOf('=');
      params.put(nameValue.substring(0, eq), new String[] { nameValue.substring(eq + 1) });
    }
    return params;
  }


  /**
   * Takes alternating keys and values, which must come in pairs, and wraps each value in a
   * one-element array.
   */
  static Map<String, String[]> prefs(String... keyValues)
  {
    Map<String, String[]> prefs = new HashMap<String, String[]>();
    for (int i = 0; i < keyValues.length; i += 2)
      prefs.put(keyValues[i], new String[] { keyValues[i + 1] });
    return prefs;
  }


  /** Registers a consumer and makes its registration the request's. */
  IRegistrationDataContext register(String consumerName)
    throws WSRPFaultException
  {
    IRegistrationDataContext registration =
      store.register(new HostRegistrationData(consumerName, "agent.1.0",
                                              Collections.<QName, Object>singletonMap(RESOLUTION, "1600x1200")),
                     cc, rc);
    rc.setRegistrationDataContext(registration);
    return registration;
  }


  /**
   * Works like Runnable but may throw checked exceptions, so lambdas can call store methods that
   * declare them.
   */
  interface Call
  {
    void run() throws Exception;
  }


  /** Asserts that the call fails with the WSRP fault, returning it. */
  static WSRPFaultException assertFault(String faultType, Call call)
    throws Exception
  {
    // Returns the fault if the type matches and fails the assertion, with the fault message, if it
    // differs; other exceptions propagate, and a call that completes normally raises an
    // AssertionError.
    try {
      call.run();
    } catch (WSRPFaultException e) {
      Assert.assertEquals(e.getMessage(), faultType, e.faultType());
      return e;
    }
    throw new AssertionError("expected fault " + faultType);
  }


  /**
   * Creates an H2 database holding the store's table, made from the
   * shipped schema, with the user prefs (password prefs).
   */
  static JdbcDataSource createDatabase(String url)
    throws Exception
  {
    JdbcDataSource dataSource = new JdbcDataSource();
    dataSource.setURL(url);
    dataSource.setUser("prefs");
    dataSource.setPassword("prefs");
    InputStream schema = StoreFixture.class.getResourceAsStream(SCHEMA);
    Connection connection = dataSource.getConnection();
    try {
      // The "\A" delimiter makes Scanner return the whole resource as one string, which is run as
      // a single statement.
      connection.createStatement().execute(new Scanner(schema, "UTF-8").useDelimiter("\\A").next());
    } finally {
      connection.close();
    }
    return dataSource;
  }


  /** Runs the call, returning what it logged to the named logger. */
  static List<LogRecord> logged(String loggerName, Call call)
    throws Exception
  {
    final List<LogRecord> records = new ArrayList<LogRecord>();
    Handler handler = new Handler()
    {
      public void publish(LogRecord record)
      {
        records.add(record);
      }

      public void flush() {}

      public void close() {}
    };
    Logger logger = Logger.getLogger(loggerName);
    // Saves the current level, which may be null for an inherited level, so the finally block
    // restores it exactly.
    Level level = logger.getLevel();
    logger.setLevel(Level.ALL);
    logger.addHandler(handler);
    try {
      call.run();
    } finally {
      // Removing the handler and restoring the level in finally leaves the logger as it was even
      // if the call throws.
      logger.removeHandler(handler);
      logger.setLevel(level);
    }
    return records;
  }


  /**
   * Returns the first value stored under the key; a missing key throws NullPointerException.
   */
  static String value(Map<String, String[]> prefs, String key)
  {
    return prefs.get(key)[0];
  }
}
