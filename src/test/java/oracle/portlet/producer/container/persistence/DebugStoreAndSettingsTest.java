/*
 * Checks the debug store, which offers registration property descriptions and logs each
 * registration property. Also checks how settings are chosen: an init parameter wins over the JNDI
 * environment entry, which wins over the built-in default. The store kinds are told apart by their
 * effects. A consumer store returns portlet state, while a file store returns none and makes a
 * directory for each handle under its root. JNDI bindings and system properties are removed in
 * finally blocks, so later tests see the defaults.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IPropertyDescription;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.naming.InitialContext;

import oracle.portlet.producer.container.persistence.debug.DebugProducerDataStoreImpl;
import oracle.portlet.utils.HTTPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static oracle.portlet.producer.container.persistence.StoreFixture.POP;
import static oracle.portlet.producer.container.persistence.StoreFixture.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DebugStoreAndSettingsTest
{
  /**
   * Same prefix as EnvEntry's JNDI prefix, so names bound here are the entries that
   * EnvEntry.lookup reads.
   */
  private static final String ENV = "java:comp/env/oracle/portal/wsrp/server/";

  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void debugStoreOffersPropertiesAndLogsRegistrations()
    throws Exception
  {
    final StoreFixture f = new StoreFixture(new DebugProducerDataStoreImpl(), "persistentStore=File",
                                            "fileStoreRoot=" + mFolder.getRoot().getAbsolutePath());
    Set<String> names = new HashSet<String>();
    // Collects the local part of every offered property name, checking the German label of
    // colour_depth along the way.
    for (IPropertyDescription description : f.store.getRegistrationPropertyDescriptions(f.cc, f.rc)) {
      names.add(description.getName().getLocalPart());
      if (description.getName().getLocalPart().equals("colour_depth"))
        assertEquals("Anzahl der Farben", description.getLabel().getValues().get(Locale.GERMAN));
    }
    assertEquals(new HashSet<String>(Arrays.asList("screen_resolution", "colour_depth", "username", "password")),
                 names);

    // A one-element array lets the lambda pass the registration handle out, since a lambda cannot
    // assign a local variable.
    final String[] handle = new String[1];
    List<LogRecord> records = logged(DebugProducerDataStoreImpl.class.getName(),
                                     () -> handle[0] = f.register("Consumer A").getHandle());
    // The record gives the property's qualified name in {namespace}local form, then its value.
    assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.FINE && r.getMessage().equals(
      "Registration property: {urn:oracle:wsrp:property}screen_resolution -> 1600x1200")));
    assertEquals("Consumer A", f.store.getRegistrationDataContext(handle[0], null, f.cc, f.rc).getConsumerName());
  }


  @Test
  public void settingComesFromInitParameterElseJndiElseDefault()
    throws Exception
  {
    String root = "fileStoreRoot=" + mFolder.getRoot().getAbsolutePath();
    StoreFixture f = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=Consumer", root);
    assertNotNull(f.store.createPortletInstance(POP, f.cc, f.rc).getState());

    // an invalid init parameter is ignored: the default File store
    f = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=Foo", root);
    String handle = f.store.createPortletInstance(POP, f.cc, f.rc).getHandle();
    // The directory is named by the handle as encoded by HTTPUtils.encodeUTF.
    assertTrue(new File(mFolder.getRoot(), HTTPUtils.encodeUTF(handle)).isDirectory());

    File jndiRoot = mFolder.newFolder("jndi");
    InitialContext context = new InitialContext();
    context.bind(ENV + "fileStoreRoot", jndiRoot.getAbsolutePath());
    context.bind(ENV + "persistentStore", "Consumer");
    try {
      // With no init parameters both settings come from JNDI, giving a consumer store that returns
      // state.
      f = new StoreFixture(new ProducerDataStoreImpl());
      assertNotNull(f.store.createPortletInstance(POP, f.cc, f.rc).getState());
      // The init parameter overrides persistentStore from JNDI, while fileStoreRoot still comes
      // from JNDI, so the directory appears under jndiRoot.
      f = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=File");
      handle = f.store.createPortletInstance(POP, f.cc, f.rc).getHandle();
      assertTrue(new File(jndiRoot, HTTPUtils.encodeUTF(handle)).isDirectory());
    } finally {
      context.unbind(ENV + "fileStoreRoot");
      context.unbind(ENV + "persistentStore");
    }

    // With the bindings gone, the default File store returns no state.
    f = new StoreFixture(new ProducerDataStoreImpl());
    assertNull(f.store.createPortletInstance(POP, f.cc, f.rc).getState());
  }


  @Test
  public void unsupportedStoreFailsInit()
    throws Exception
  {
    InitialContext context = new InitialContext();
    // Unlike an invalid init parameter, an invalid JNDI value is not ignored: init fails with the
    // message checked below.
    context.bind(ENV + "persistentStore", "Memory");
    try {
      new StoreFixture(new ProducerDataStoreImpl());
      fail("init accepted an unsupported store");
    } catch (IllegalArgumentException e) {
      assertEquals("Persistent storage of type: Memory is not supported.", e.getMessage());
    } finally {
      context.unbind(ENV + "persistentStore");
    }
  }


  @Test
  public void relativeFileStoreRootResolvesUnderOracleHome()
    throws Exception
  {
    // The relative root resolves to portal/relative under the oracle.home directory, as the path
    // checked below shows.
    System.setProperty("oracle.home", mFolder.getRoot().getAbsolutePath());
    try {
      StoreFixture f = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=File", "fileStoreRoot=relative");
      String handle = f.store.createPortletInstance(POP, f.cc, f.rc).getHandle();
      assertTrue(new File(mFolder.getRoot(), "portal/relative/" + HTTPUtils.encodeUTF(handle)).isDirectory());
    } finally {
      System.clearProperty("oracle.home");
    }
  }
}
