/*
 * Checks the file store with the object cache turned on through the enableJavaObjectCache init
 * parameter, each time next to a second store fixture over the same temporary root without the
 * cache. Writes made through the cached store are read back through the plain one to show they
 * reach the files. A write made through the plain store is read through the cached one to show
 * that reads come from the cache until the store is destroyed. The last test checks that a
 * producer without a name logs a severe message and reads from the files.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPortletDataContext.StateChangeFlag;
import com.oracle.producer.spi.IRegistrationDataContext;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.portlet.producer.container.persistence.storage.PersistentStorageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static oracle.portlet.producer.container.persistence.StoreFixture.POP;
import static oracle.portlet.producer.container.persistence.StoreFixture.assertFault;
import static oracle.portlet.producer.container.persistence.StoreFixture.logged;
import static oracle.portlet.producer.container.persistence.StoreFixture.prefs;
import static oracle.portlet.producer.container.persistence.StoreFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class CacheStoreTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  /**
   * Builds the fileStoreRoot init parameter, so every fixture in a test shares one root directory.
   */
  private String root()
  {
    return "fileStoreRoot=" + mFolder.getRoot().getAbsolutePath();
  }


  @Test
  public void cachedStoreKeepsRegistrationsAndPortlets()
    throws Exception
  {
    final StoreFixture f =
      new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=File", "enableJavaObjectCache=true", root());
    final StoreFixture plain = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=File", root());

    final IRegistrationDataContext registration = f.register("Consumer A");
    // The registration was made through the cached fixture. Setting it on the plain fixture's
    // request context lets the plain store look up the registration and its portlets.
    plain.rc.setRegistrationDataContext(registration);
    assertEquals("Consumer A",
                 plain.store.getRegistrationDataContext(registration.getHandle(), null, plain.cc, plain.rc).getConsumerName());

    final String handle = f.store.createPortletInstance(POP, f.cc, f.rc).getHandle();
    // Stores through a read-write context, so the preferences are on disk before the plain store
    // reads them.
    f.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, f.cc, f.rc).storePreferences(prefs("city", "Oxford"));
    assertEquals("Oxford",
                 value(plain.store.getPortletInstance(handle, null, StateChangeFlag.readOnly, plain.cc, plain.rc)
                            .getPreferences(), "city"));

    final IPortletDataContext readOnly = f.store.getPortletInstance(handle, null, StateChangeFlag.readOnly, f.cc, f.rc);
    // A read-only context refuses to store and faults with PortletStateChangeRequired.
    // cloneBeforeWrite instead stores into a new instance that has its own handle.
    assertFault("PortletStateChangeRequired", () -> readOnly.storePreferences(prefs("city", "Paris")));
    IPortletDataContext clone = f.store.getPortletInstance(handle, null, StateChangeFlag.cloneBeforeWrite, f.cc, f.rc);
    clone.storePreferences(prefs("city", "Paris"));
    final String cloneHandle = clone.getHandle();
    assertNotEquals(handle, cloneHandle);

    // Deleting the original leaves the clone readable, with its own Paris value.
    f.store.deletePortletInstance(handle, f.cc, f.rc);
    assertFault("InvalidHandle", () -> f.store.getPortletInstance(handle, null, StateChangeFlag.readOnly, f.cc, f.rc));
    assertEquals("Paris",
                 value(f.store.getPortletInstance(cloneHandle, null, StateChangeFlag.readOnly, f.cc, f.rc).getPreferences(),
                       "city"));

    // deregistering destroys the registration's group with its portlets' groups
    f.store.deregister(registration, f.cc, f.rc);
    // After deregistration neither the registration nor the clone can be looked up, though the
    // clone was never deleted on its own.
    assertFault("InvalidRegistration",
                () -> f.store.getRegistrationDataContext(registration.getHandle(), null, f.cc, f.rc));
    assertFault("InvalidHandle", () -> f.store.getPortletInstance(cloneHandle, null, StateChangeFlag.readOnly, f.cc, f.rc));
    f.store.destroy();
  }


  @Test
  public void readsComeFromTheCacheUntilItsRegionIsDestroyed()
    throws Exception
  {
    // The nanoTime suffix gives each run its own producer name, so no earlier run's cached entries
    // can answer the reads below.
    String producer = "cacheRegion-" + System.nanoTime();
    StoreFixture cached =
      new StoreFixture("tests", producer, new ProducerDataStoreImpl(), "persistentStore=File", "enableJavaObjectCache=true",
                       root());
    final String handle = cached.store.createPortletInstance(POP, cached.cc, cached.rc).getHandle();
    cached.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, cached.cc, cached.rc)
                .storePreferences(prefs("city", "Oxford"));

    // change the stored data behind the cache's back
    StoreFixture plain = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=File", root());
    // The plain store overwrites the file with Paris while the cached store still holds Oxford.
    plain.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, plain.cc, plain.rc)
               .storePreferences(prefs("city", "Paris"));

    // Oxford rather than Paris shows that the read came from the cache, not from the file.
    assertEquals("Oxford",
                 value(cached.store.getPortletInstance(handle, null, StateChangeFlag.readOnly, cached.cc, cached.rc)
                             .getPreferences(), "city"));
    // After destroy, a fixture rebuilt under the same producer name reads the file and sees Paris.
    cached.store.destroy();

    cached = new StoreFixture("tests", producer, new ProducerDataStoreImpl(), "persistentStore=File",
                              "enableJavaObjectCache=true", root());
    assertEquals("Paris",
                 value(cached.store.getPortletInstance(handle, null, StateChangeFlag.readOnly, cached.cc, cached.rc)
                             .getPreferences(), "city"));
  }


  @Test
  public void producerWithoutNameRunsWithoutCache()
    throws Exception
  {
    // Runs the block and returns the log records of the storage manager's logger for the check
    // that follows.
    List<LogRecord> records = logged(PersistentStorageManager.class.getName(), () -> {
      // The two leading nulls leave the producer without a name, so the cache setting does not
      // take effect.
      StoreFixture f = new StoreFixture(null, null, new ProducerDataStoreImpl(), "persistentStore=File",
                                        "enableJavaObjectCache=true", root());
      String handle = f.store.createPortletInstance(POP, f.cc, f.rc).getHandle();
      f.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, f.cc, f.rc).storePreferences(prefs("city", "Oxford"));

      StoreFixture plain = new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=File", root());
      plain.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, plain.cc, plain.rc)
                 .storePreferences(prefs("city", "Paris"));
      // Paris here shows that the read went to the file despite enableJavaObjectCache=true, the
      // opposite of the cached test above.
      assertEquals("Paris",
                   value(f.store.getPortletInstance(handle, null, StateChangeFlag.readOnly, f.cc, f.rc).getPreferences(),
                         "city"));
    });
    assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.SEVERE
                                          && r.getMessage().equals("The producer has no name: the Java Object Cache is disabled.")));
  }
}
