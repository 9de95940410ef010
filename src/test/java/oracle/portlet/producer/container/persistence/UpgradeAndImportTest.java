/*
 * Checks that data saved in older formats is still readable. Old registration and preference
 * objects are written through SimplePersistentStorage into a file or database store, converted on
 * first read and written back as the current classes. Old handles that cannot be mapped to a
 * configured POP fail as InvalidHandle. The last two tests import a portlet from an "oracle-v1"
 * export, a byte stream holding the POP handle, the old handle and the saved preferences. They
 * also check for a null result and a log message when that stream is cut short or its type is not
 * recognised.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPortletDataContext.StateChangeFlag;
import com.oracle.producer.spi.IRegistrationDataContext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.LogRecord;

import javax.naming.InitialContext;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;

import oracle.portlet.producer.container.persistence.storage.DatabaseDataLoader;
import oracle.portlet.producer.container.persistence.storage.FileDataLoader;
import oracle.portlet.producer.container.persistence.storage.SimplePersistentStorage;
import oracle.portlet.server.containerimpl.PortalContextImpl;
import oracle.portlet.server.containerimpl.PortletPreferencesImpl;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static oracle.portlet.producer.container.persistence.StoreFixture.LEGACY_POP;
import static oracle.portlet.producer.container.persistence.StoreFixture.POP;
import static oracle.portlet.producer.container.persistence.StoreFixture.assertFault;
import static oracle.portlet.producer.container.persistence.StoreFixture.logged;
import static oracle.portlet.producer.container.persistence.StoreFixture.prefs;
import static oracle.portlet.producer.container.persistence.StoreFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UpgradeAndImportTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  /**
   * An old registration with empty properties, modes and states and the portal string
   * "OldPortal/9.0", which the tests expect to become the agent "OldPortal.9.0".
   */
  private static PortalContextImpl oldRegistration()
  {
    return new PortalContextImpl(new HashMap<String, String>(), new HashSet<PortletMode>(),
                                 new HashSet<WindowState>(), "OldPortal/9.0");
  }


  /**
   * city is set to York, and units is set to kelvin but flagged to use its default, so after the
   * upgrade units takes the POP default instead of kelvin.
   */
  private static PortletPreferencesImpl oldPreferences()
  {
    PortletPreferencesImpl oldPrefs = new PortletPreferencesImpl();
    oldPrefs.setValues("city", new String[] { "York" });
    oldPrefs.setValues("units", new String[] { "kelvin" });
    oldPrefs.useDefaultValues("units");
    return oldPrefs;
  }


  @Test
  public void oldFileDataIsUpgradedAndWrittenBack()
    throws Exception
  {
    final StoreFixture f = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=File",
                                            "fileStoreRoot=" + mFolder.getRoot().getAbsolutePath());
    // The loader points at the store's own root, so the raw objects written here are what the
    // store reads.
    FileDataLoader loader = new FileDataLoader(mFolder.getRoot());
    SimplePersistentStorage registrationStorage = new SimplePersistentStorage("C:old", loader);
    registrationStorage.set("registration", oldRegistration());
    // The portlet storage E:42:7 is given the registration storage as its parent.
    SimplePersistentStorage portletStorage = new SimplePersistentStorage("E:42:7", registrationStorage, loader);
    portletStorage.set("preferences", oldPreferences());

    IRegistrationDataContext registration = f.store.getRegistrationDataContext("C:old", null, f.cc, f.rc);
    // The old object holds no consumer name, and the result matches the host given to the
    // fixture's request context.
    assertEquals("consumer.example.com", registration.getConsumerName());
    assertEquals("OldPortal.9.0", registration.getConsumerAgent());
    // The read replaced the stored old object with the current registration class.
    assertTrue(registrationStorage.get("registration") instanceof PersistentRegistrationData);
    f.rc.setRegistrationDataContext(registration);

    // E:42:7 resolves to LEGACY_POP, city keeps York, and units, flagged as default, takes that
    // POP's imperial.
    IPortletDataContext portlet = f.store.getPortletInstance("E:42:7", null, StateChangeFlag.readWrite, f.cc, f.rc);
    assertEquals(LEGACY_POP, portlet.getPOPHandle());
    assertEquals("York", value(portlet.getPreferences(), "city"));
    assertEquals("imperial", value(portlet.getPreferences(), "units"));
    // The upgraded state was written back, and a second read below returns the same value.
    assertTrue(portletStorage.get("preferences") instanceof BasePortletData.PersistedPortletState);
    assertEquals("York",
                 value(f.store.getPortletInstance("E:42:7", null, StateChangeFlag.readWrite, f.cc, f.rc).getPreferences(),
                       "city"));
  }


  @Test
  public void oldDataWithoutPortalInfoOrValuesIsUpgraded()
    throws Exception
  {
    final StoreFixture f = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=File",
                                            "fileStoreRoot=" + mFolder.getRoot().getAbsolutePath());
    FileDataLoader loader = new FileDataLoader(mFolder.getRoot());
    SimplePersistentStorage registrationStorage = new SimplePersistentStorage("C:old", loader);
    // A registration without portal information upgrades to an empty agent string.
    registrationStorage.set("registration", new PortalContextImpl());
    PortletPreferencesImpl oldPrefs = new PortletPreferencesImpl();
    // Null values for city are kept as a key that maps to null.
    oldPrefs.setValues("city", null);
    new SimplePersistentStorage("E:42:7", registrationStorage, loader).set("preferences", oldPrefs);

    IRegistrationDataContext registration = f.store.getRegistrationDataContext("C:old", null, f.cc, f.rc);
    assertEquals("", registration.getConsumerAgent());
    f.rc.setRegistrationDataContext(registration);
    IPortletDataContext portlet = f.store.getPortletInstance("E:42:7", null, StateChangeFlag.readWrite, f.cc, f.rc);
    assertTrue(portlet.getPreferences().containsKey("city"));
    assertNull(portlet.getPreferences().get("city"));
  }


  @Test
  public void oldDataThatCannotBeUpgradedIsAnInvalidHandle()
    throws Exception
  {
    final StoreFixture f = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=File",
                                            "fileStoreRoot=" + mFolder.getRoot().getAbsolutePath());
    FileDataLoader loader = new FileDataLoader(mFolder.getRoot());
    // E:99:1 would map to E:99:default, which the fixture does not configure, and P:plain does not
    // have the old handle form.
    new SimplePersistentStorage("E:99:1", loader).set("preferences", oldPreferences());
    new SimplePersistentStorage("P:plain", loader).set("preferences", oldPreferences());

    String message =
      assertFault("InvalidHandle", () -> f.store.getPortletInstance("E:99:1", null, StateChangeFlag.readWrite, f.cc, f.rc))
        .getMessage();
    // The fault message names the derived POP handle that is missing.
    assertTrue(message, message.contains("E:99:default"));
    message =
      assertFault("InvalidHandle", () -> f.store.getPortletInstance("P:plain", null, StateChangeFlag.readWrite, f.cc, f.rc))
        .getMessage();
    assertTrue(message, message.contains("not a legacy portlet handle"));
  }


  @Test
  public void oldDatabaseRowUnderFormerPackageIsUpgraded()
    throws Exception
  {
    JdbcDataSource dataSource = StoreFixture.createDatabase("jdbc:h2:mem:upgradeTest;DB_CLOSE_DELAY=-1");
    new InitialContext().bind("jdbc/upgradeTest", dataSource);
    // Writes the old registration through the database loader registered under the JNDI name
    // above.
    new SimplePersistentStorage("C:old", new DatabaseDataLoader("jdbc/upgradeTest", false))
      .set("registration", oldRegistration());
    Connection connection = dataSource.getConnection();
    try {
      // Rewrites the class name of the single row written above to the former package name before
      // a store reads it.
      connection.createStatement().executeUpdate("update wwptl_wsrp_handle_data$ set data_class = "
                                                 + "'oracle.webdb.wsrp.server.PortalContextImpl'");
    } finally {
      connection.close();
    }

    StoreFixture f =
      new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=Database", "dataSourceName=jdbc/upgradeTest");
    // The row is still upgraded on read despite that class name, and the next check shows it was
    // written back as the current class.
    assertEquals("OldPortal.9.0", f.store.getRegistrationDataContext("C:old", null, f.cc, f.rc).getConsumerAgent());
    assertTrue(new SimplePersistentStorage("C:old", new DatabaseDataLoader("jdbc/upgradeTest", false))
                 .get("registration") instanceof PersistentRegistrationData);
  }


  @Test
  public void oracleV1ExportIsImported()
    throws Exception
  {
    // Only the import methods are used, so no storage parameters are given.
    final StoreFixture f = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=Consumer");
    byte[] oracleV1 = "oracle-v1".getBytes("US-ASCII");
    // Only the exact bytes "oracle-v1" are recognised; "oracle-v2" is not.
    assertTrue(f.store.isImportRecognized(oracleV1));
    assertFalse(f.store.isImportRecognized("oracle-v2".getBytes("US-ASCII")));

    // The export is written as the POP handle, then the old handle, both as modified UTF, then the
    // preferences in the layout PortletPreferencesImpl.save writes.
    ByteArrayOutputStream export = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(export);
    dos.writeUTF(POP);
    dos.writeUTF("E:42:7");
    PortletPreferencesImpl exported = new PortletPreferencesImpl();
    exported.setValues("city", new String[] { "York" });
    exported.save(dos);

    // The imported instance takes its POP from the stream and city York from the saved
    // preferences, and units is filled from the POP default metric.
    IPortletDataContext portlet = f.store.importPortletInstance(oracleV1, "import-1", export.toByteArray(), f.cc, f.rc);
    assertEquals(POP, portlet.getPOPHandle());
    assertEquals("York", value(portlet.getPreferences(), "city"));
    assertEquals("metric", value(portlet.getPreferences(), "units"));

    // Importing with a POP handle and a plain map keeps only the keys given, so no units default
    // is added.
    portlet = f.store.importPortletInstance(POP, prefs("city", "Bath"), null, f.cc, f.rc);
    assertEquals(Collections.singleton("city"), portlet.getPreferences().keySet());
    assertEquals("Bath", value(portlet.getPreferences(), "city"));
  }


  @Test
  public void unreadableOrUnrecognisedImportGivesNull()
    throws Exception
  {
    final StoreFixture f = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=Consumer");
    // Only the POP handle is written, so reading runs out before the old handle and the
    // preferences.
    final ByteArrayOutputStream truncated = new ByteArrayOutputStream();
    new DataOutputStream(truncated).writeUTF(POP);

    // The truncated oracle-v1 import returns null and logs LEGACY_PORTLET_IMPORT_FAILED on the
    // BaseProducerDataStore logger, which logged captures.
    List<LogRecord> records = logged(BaseProducerDataStore.class.getName(), () ->
      assertNull(f.store.importPortletInstance("oracle-v1".getBytes("US-ASCII"), "import-2", truncated.toByteArray(),
                                               f.cc, f.rc)));
    assertTrue(records.stream().anyMatch(r -> r.getMessage().equals("LEGACY_PORTLET_IMPORT_FAILED")));
    // An unrecognised import type also returns null.
    assertNull(f.store.importPortletInstance("other".getBytes("US-ASCII"), "import-3", truncated.toByteArray(), f.cc, f.rc));
  }
}
