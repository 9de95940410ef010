package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPortletDataContext.StateChangeFlag;
import com.oracle.producer.spi.IRegistrationDataContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static oracle.portlet.producer.container.persistence.StoreFixture.POP;
import static oracle.portlet.producer.container.persistence.StoreFixture.assertFault;
import static oracle.portlet.producer.container.persistence.StoreFixture.prefs;
import static oracle.portlet.producer.container.persistence.StoreFixture.value;
import static org.junit.Assert.assertEquals;

public class FileStoreTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  private StoreFixture fileStore(String... extraParams)
    throws Exception
  {
    String[] params = new String[extraParams.length + 2];
    params[0] = "persistentStore=File";
    params[1] = "fileStoreRoot=" + mFolder.getRoot().getAbsolutePath();
    System.arraycopy(extraParams, 0, params, 2, extraParams.length);
    return new StoreFixture(new ProducerDataStoreImpl(), params);
  }


  @Test
  public void flatStoreKeepsRegistrationsAndPortlets()
    throws Exception
  {
    final StoreFixture f = fileStore();
    final IRegistrationDataContext registration = f.register("Consumer A");
    assertEquals("Consumer A",
                 f.store.getRegistrationDataContext(registration.getHandle(), null, f.cc, f.rc).getConsumerName());

    IPortletDataContext portlet = f.store.createPortletInstance(POP, f.cc, f.rc);
    final String handle = portlet.getHandle();
    assertEquals("London", value(portlet.getPreferences(), "city"));
    portlet.storePreferences(prefs("city", "Oxford"));

    portlet = f.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, f.cc, f.rc);
    assertEquals("Oxford", value(portlet.getPreferences(), "city"));

    f.store.deletePortletInstance(handle, f.cc, f.rc);
    assertFault("InvalidHandle", () -> f.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, f.cc, f.rc));
    f.store.deregister(registration, f.cc, f.rc);
    assertFault("InvalidRegistration",
                () -> f.store.getRegistrationDataContext(registration.getHandle(), null, f.cc, f.rc));
  }
}
