/*
 * Tests the file-backed producer data store through StoreFixture, each test building a fresh store
 * rooted at a JUnit temporary folder. The tests cover the registration and portlet lifecycle, the
 * readOnly, readWrite and cloneBeforeWrite flags, and the hierarchical layout, where clones live
 * as children of their parent and go when it goes. The last test opens a hierarchical store and a
 * flat store over the same folder to leave a child without its parent. It then checks that reading
 * that child through the hierarchical store fails and deletes its directory.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPortletDataContext.StateChangeFlag;
import com.oracle.producer.spi.IRegistrationDataContext;

import java.io.File;
import java.util.Collections;

import javax.xml.namespace.QName;

import oracle.portlet.utils.HTTPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static oracle.portlet.producer.container.persistence.StoreFixture.POP;
import static oracle.portlet.producer.container.persistence.StoreFixture.assertFault;
import static oracle.portlet.producer.container.persistence.StoreFixture.prefs;
import static oracle.portlet.producer.container.persistence.StoreFixture.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import wsrp.host.HostRegistrationData;

public class FileStoreTest
{
  /**
   * Gives each test a new empty folder that is deleted afterwards, so files stored by one test are
   * never seen by another.
   */
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  /**
   * The first two init parameters select the File type and the temporary root, and any extra
   * "name=value" strings follow them; fileStore("useHierarchicalStore=true") yields three
   * parameters.
   */
  private StoreFixture fileStore(String... extraParams)
    throws Exception
  {
    String[] params = new String[extraParams.length + 2];
    params[0] = "persistentStore=File";
    params[1] = "fileStoreRoot=" + mFolder.getRoot().getAbsolutePath();
    // Extras are copied from index 2 onward, after the two fixed slots.
    System.arraycopy(extraParams, 0, params, 2, extraParams.length);
    return new StoreFixture(new ProducerDataStoreImpl(), params);
  }


  @Test
  public void flatStoreKeepsRegistrationsAndPortlets()
    throws Exception
  {
    final StoreFixture f = fileStore();
    // register also puts the registration on the fixture's request context, so the portlet calls
    // below run for Consumer A.
    final IRegistrationDataContext registration = f.register("Consumer A");
    assertEquals("Consumer A",
                 f.store.getRegistrationDataContext(registration.getHandle(), null, f.cc, f.rc).getConsumerName());

    // A new instance starts from the POP defaults that StoreFixture configures: city London, units
    // metric.
    IPortletDataContext portlet = f.store.createPortletInstance(POP, f.cc, f.rc);
    final String handle = portlet.getHandle();
    assertEquals("London", value(portlet.getPreferences(), "city"));
    portlet.storePreferences(prefs("city", "Oxford"));

    // Fetching again by handle shows the stored value survives a fresh read, not just the
    // in-memory context.
    portlet = f.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, f.cc, f.rc);
    assertEquals("Oxford", value(portlet.getPreferences(), "city"));

    // Changes the consumer name and agent and gives an empty property map.
    registration.modifyRegistration(new HostRegistrationData("Consumer B", "agent.2.0",
                                                             Collections.<QName, Object>emptyMap()), f.cc, f.rc);
    assertEquals("Consumer B",
                 f.store.getRegistrationDataContext(registration.getHandle(), null, f.cc, f.rc).getConsumerName());

    // After deletion the handle fails with InvalidHandle, and after deregistering the registration
    // handle fails with InvalidRegistration.
    f.store.deletePortletInstance(handle, f.cc, f.rc);
    assertFault("InvalidHandle", () -> f.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, f.cc, f.rc));
    f.store.deregister(registration, f.cc, f.rc);
    assertFault("InvalidRegistration",
                () -> f.store.getRegistrationDataContext(registration.getHandle(), null, f.cc, f.rc));
  }


  @Test
  public void flatStoreStateChangeFlags()
    throws Exception
  {
    final StoreFixture f = fileStore();
    f.register("Consumer A");
    final String handle = f.store.createPortletInstance(POP, f.cc, f.rc).getHandle();
    f.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, f.cc, f.rc).storePreferences(prefs("city", "Oxford"));

    // A readOnly context refuses writes with the PortletStateChangeRequired fault.
    final IPortletDataContext readOnly = f.store.getPortletInstance(handle, null, StateChangeFlag.readOnly, f.cc, f.rc);
    assertFault("PortletStateChangeRequired", () -> readOnly.storePreferences(prefs("city", "Paris")));

    // A cloneBeforeWrite context starts as the original, not new, and only its first store gives
    // it a new handle and marks it new; in this flat store the clone's reset value is the POP
    // default London, not the parent's Oxford.
    IPortletDataContext clone = f.store.getPortletInstance(handle, null, StateChangeFlag.cloneBeforeWrite, f.cc, f.rc);
    assertFalse(clone.isNewInstance());
    clone.storePreferences(prefs("city", "Paris"));
    assertNotEquals(handle, clone.getHandle());
    assertTrue(clone.isNewInstance());
    assertArrayEquals(new String[] { "London" }, clone.getPreferenceResetValues("city"));

    // The clone keeps Paris while the original still reads Oxford, so the write did not touch the
    // parent.
    clone = f.store.getPortletInstance(clone.getHandle(), null, StateChangeFlag.readWrite, f.cc, f.rc);
    assertEquals("Paris", value(clone.getPreferences(), "city"));
    assertEquals("Oxford",
                 value(f.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, f.cc, f.rc).getPreferences(), "city"));

    // A POP handle missing from the configuration is rejected as InvalidHandle.
    assertFault("InvalidHandle", () -> f.store.createPortletInstance("no-such-pop", f.cc, f.rc));
  }


  @Test
  public void hierarchicalStoreKeepsClonesAsChildren()
    throws Exception
  {
    final StoreFixture f = fileStore("useHierarchicalStore=true");
    f.register("Consumer A");
    final String parent = f.store.createPortletInstance(POP, f.cc, f.rc).getHandle();
    f.store.getPortletInstance(parent, null, StateChangeFlag.readWrite, f.cc, f.rc).storePreferences(prefs("city", "Oxford"));

    IPortletDataContext child = f.store.getPortletInstance(parent, null, StateChangeFlag.cloneBeforeWrite, f.cc, f.rc);
    child.storePreferences(prefs("city", "Paris"));
    final String childHandle = child.getHandle();
    assertNotEquals(parent, childHandle);
    child = f.store.getPortletInstance(childHandle, null, StateChangeFlag.readWrite, f.cc, f.rc);
    assertEquals("Paris", value(child.getPreferences(), "city"));
    // In the hierarchical store a child's reset value is the parent's current value, Oxford,
    // whereas the flat store gave London; the parent's own reset for units remains the POP default
    // metric.
    assertArrayEquals(new String[] { "Oxford" }, child.getPreferenceResetValues("city"));
    assertArrayEquals(new String[] { "metric" },
                      f.store.getPortletInstance(parent, null, StateChangeFlag.readOnly, f.cc, f.rc)
                             .getPreferenceResetValues("units"));

    // Deleting the parent also makes the child's handle invalid.
    f.store.deletePortletInstance(parent, f.cc, f.rc);
    assertFault("InvalidHandle", () -> f.store.getPortletInstance(childHandle, null, StateChangeFlag.readOnly, f.cc, f.rc));
  }


  @Test
  public void hierarchicalOrphanIsRemovedWhenRead()
    throws Exception
  {
    final StoreFixture hierarchical = fileStore("useHierarchicalStore=true");
    // No consumer is registered in this test before the instance is created.
    final String parent = hierarchical.store.createPortletInstance(POP, hierarchical.cc, hierarchical.rc).getHandle();
    IPortletDataContext child =
      hierarchical.store.getPortletInstance(parent, null, StateChangeFlag.cloneBeforeWrite, hierarchical.cc, hierarchical.rc);
    child.storePreferences(prefs("city", "Paris"));
    final String childHandle = child.getHandle();

    // a flat store over the same files deletes the parent alone
    final StoreFixture flat = fileStore();
    flat.store.deletePortletInstance(parent, flat.cc, flat.rc);
    // The child's directory sits under the root, named by its UTF-encoded handle, and still exists
    // after the flat store deleted only the parent.
    File childDir = new File(mFolder.getRoot(), HTTPUtils.encodeUTF(childHandle));
    assertTrue(childDir.isDirectory());

    // Reading the orphan through the hierarchical store gives InvalidHandle, and the check below
    // shows that the read also removed its directory.
    assertFault("InvalidHandle",
                () -> hierarchical.store.getPortletInstance(childHandle, null, StateChangeFlag.readOnly, hierarchical.cc,
                                                            hierarchical.rc));
    assertFalse(childDir.exists());
  }
}
