/*
 * Checks the store set up with persistentStore=Consumer. Here registrations and portlets come back
 * as byte arrays, which the consumer keeps and passes in again with each handle. One test
 * round-trips registration and portlet state, including a clone. Others check two kinds of
 * refusal: state whose handle, bytes or registration do not match gives an InconsistentParameters
 * fault, and state holding classes outside its format gives a fault caused by
 * InvalidClassException. The last test feeds state in the old format, a serialized map of named
 * items, and checks that it is upgraded and can be read again in the new format.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPortletDataContext.StateChangeFlag;
import com.oracle.producer.spi.IRegistrationDataContext;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;
import javax.xml.namespace.QName;

import oracle.portlet.server.containerimpl.PortalContextImpl;
import oracle.portlet.server.containerimpl.PortletPreferencesImpl;

import org.junit.Test;

import wsrp.host.HostRegistrationData;

import static oracle.portlet.producer.container.persistence.StoreFixture.LEGACY_POP;
import static oracle.portlet.producer.container.persistence.StoreFixture.POP;
import static oracle.portlet.producer.container.persistence.StoreFixture.RESOLUTION;
import static oracle.portlet.producer.container.persistence.StoreFixture.assertFault;
import static oracle.portlet.producer.container.persistence.StoreFixture.prefs;
import static oracle.portlet.producer.container.persistence.StoreFixture.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ConsumerStoreTest
{
  private static StoreFixture consumerStore()
    throws Exception
  {
    return new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=Consumer");
  }


  @Test
  public void consumerHoldsRegistrationsAndPortletsAsState()
    throws Exception
  {
    final StoreFixture f = consumerStore();
    IRegistrationDataContext registration = f.register("Consumer A");
    // Reads the registration back from the bytes that register returned, so the consumer name and
    // resolution checked below come from the state.
    registration = f.store.getRegistrationDataContext(registration.getHandle(), registration.getState(), f.cc, f.rc);
    assertEquals("Consumer A", registration.getConsumerName());
    assertEquals("1600x1200", registration.getRegistrationPropertyValues().get(RESOLUTION));
    // The context read from state becomes the current registration, so the portlets created next
    // belong to it.
    f.rc.setRegistrationDataContext(registration);

    IPortletDataContext portlet = f.store.createPortletInstance(POP, f.cc, f.rc);
    final String handle = portlet.getHandle();
    portlet.storePreferences(prefs("city", "Oxford"));
    // The state is taken after storing the preferences, so it carries Oxford, and reading with
    // these bytes restores it.
    final byte[] state = portlet.getState();
    portlet = f.store.getPortletInstance(handle, state, StateChangeFlag.readWrite, f.cc, f.rc);
    assertEquals("Oxford", value(portlet.getPreferences(), "city"));

    final IPortletDataContext readOnly = f.store.getPortletInstance(handle, state, StateChangeFlag.readOnly, f.cc, f.rc);
    assertFault("PortletStateChangeRequired", () -> readOnly.storePreferences(prefs("city", "Paris")));

    // Cloning gives a new handle and new state and marks a new instance. The original bytes still
    // read as Oxford at the end, so the clone left them unchanged.
    IPortletDataContext clone = f.store.getPortletInstance(handle, state, StateChangeFlag.cloneBeforeWrite, f.cc, f.rc);
    clone.storePreferences(prefs("city", "Paris"));
    assertNotEquals(handle, clone.getHandle());
    assertTrue(clone.isNewInstance());
    byte[] cloneState = clone.getState();
    assertEquals("Paris",
                 value(f.store.getPortletInstance(clone.getHandle(), cloneState, StateChangeFlag.readWrite, f.cc, f.rc)
                        .getPreferences(), "city"));
    assertEquals("Oxford",
                 value(f.store.getPortletInstance(handle, state, StateChangeFlag.readWrite, f.cc, f.rc).getPreferences(), "city"));
  }


  @Test
  public void inconsistentStateIsRefused()
    throws Exception
  {
    final StoreFixture f = consumerStore();
    final IRegistrationDataContext registration = f.register("Consumer A");
    final IPortletDataContext portlet = f.store.createPortletInstance(POP, f.cc, f.rc);

    // The handle passed must match the one held in the state. The same bytes under another handle
    // are refused.
    assertFault("InconsistentParameters",
                () -> f.store.getRegistrationDataContext("C:other", registration.getState(), f.cc, f.rc));
    assertFault("InconsistentParameters",
                () -> f.store.getPortletInstance("P:other", portlet.getState(), StateChangeFlag.readWrite, f.cc, f.rc));
    // Bytes that cannot be read as state are refused with this fixed message.
    String message =
      assertFault("InconsistentParameters",
                  () -> f.store.getPortletInstance(portlet.getHandle(), new byte[] { 1, 2, 3 }, StateChangeFlag.readWrite,
                                                   f.cc, f.rc)).getMessage();
    assertEquals("Unable to read the portlet state supplied by the consumer.", message);

    // a portlet of this registration read under another registration
    f.register("Consumer B");
    message =
      assertFault("InconsistentParameters",
                  () -> f.store.getPortletInstance(portlet.getHandle(), portlet.getState(), StateChangeFlag.readWrite, f.cc,
                                                   f.rc)).getMessage();
    assertTrue(message, message.contains(registration.getHandle()));
  }


  @Test
  @SuppressWarnings("unchecked")
  public void stateHoldingClassesOutsideItsFormatIsRefused()
    throws Exception
  {
    final StoreFixture f = consumerStore();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bytes);
    oos.writeInt(1168970495); // the portlet state's magic number
    // The state is otherwise well formed. Only the OtherObject in its set lies outside the classes
    // the state reader resolves, so the refusal comes from class resolution.
    new BasePortletData.PersistedPortletState("P:other", POP, POP, new HashSet(Collections.singleton(new OtherObject())),
                                              null, prefs("city", "York")).writeExternal(oos);
    oos.close();
    assertTrue(assertFault("InconsistentParameters",
                           () -> f.store.getPortletInstance("P:other", bytes.toByteArray(), StateChangeFlag.readWrite,
                                                            f.cc, f.rc)).getCause() instanceof InvalidClassException);

    // Registering with an OtherObject property value succeeds. The refusal comes only when its
    // state is read back.
    final IRegistrationDataContext registration =
      f.store.register(new HostRegistrationData("Consumer A", "agent.1.0",
                                                Collections.<QName, Object>singletonMap(RESOLUTION, new OtherObject())),
                       f.cc, f.rc);
    assertTrue(assertFault("InconsistentParameters",
                           () -> f.store.getRegistrationDataContext(registration.getHandle(), registration.getState(),
                                                                    f.cc, f.rc)).getCause() instanceof InvalidClassException);

    // The same class inside old-format state is reported as OperationFailed rather than
    // InconsistentParameters, still with the class check as its cause.
    assertTrue(assertFault("OperationFailed",
                           () -> f.store.getPortletInstance("E:42:7", oldState("preferences", new OtherObject()),
                                                            StateChangeFlag.readWrite, f.cc, f.rc))
                 .getCause() instanceof InvalidClassException);
  }


  /**
   * It is Serializable, so it can be written into state, but it is none of the classes the state
   * formats expect, which makes it the probe for the refusals above.
   */
  private static final class OtherObject
    implements Serializable
  {
    private static final long serialVersionUID = 1L;
  }


  @Test
  public void oldFormatStateIsUpgraded()
    throws Exception
  {
    final StoreFixture f = consumerStore();
    // Old registration state is a PortalContextImpl stored under the name registration. Its
    // properties, modes and agent are what the upgrade maps into the registration.
    Map<String, String> properties = Collections.singletonMap("colour_depth", "24");
    PortalContextImpl portalContext =
      new PortalContextImpl(new HashMap<String, String>(properties), new HashSet<PortletMode>(Arrays.asList(PortletMode.EDIT)),
                            new HashSet<WindowState>(Arrays.asList(WindowState.MAXIMIZED)), "OldPortal/9.0");
    // Everything checked below comes from the old bytes passed with the C:old handle.
    IRegistrationDataContext registration =
      f.store.getRegistrationDataContext("C:old", oldState("registration", portalContext), f.cc, f.rc);
    assertEquals("C:old", registration.getHandle());
    assertEquals("consumer.example.com", registration.getConsumerName());
    // The slash in OldPortal/9.0 comes back as a dot. The consumer modes hold wsrp:view next to
    // the portal's EDIT mode in its WSRP form.
    assertEquals("OldPortal.9.0", registration.getConsumerAgent());
    assertEquals("24", registration.getRegistrationPropertyValues().get(new QName("colour_depth")));
    assertEquals(new HashSet<String>(Arrays.asList("wsrp:view", "wsrp:edit")), registration.getConsumerModes());
    // Reading again with the upgraded state gives the same agent, so the upgrade survives a round
    // trip in the new format.
    assertEquals("OldPortal.9.0",
                 f.store.getRegistrationDataContext("C:old", registration.getState(), f.cc, f.rc).getConsumerAgent());
    f.rc.setRegistrationDataContext(registration);

    PortletPreferencesImpl oldPrefs = new PortletPreferencesImpl();
    oldPrefs.setValues("city", new String[] { "York" });
    oldPrefs.setValues("units", new String[] { "kelvin" });
    // units is reset to its default, so the upgraded portlet reports imperial rather than the
    // kelvin set above.
    oldPrefs.useDefaultValues("units");
    IPortletDataContext portlet =
      f.store.getPortletInstance("E:42:7", oldState("preferences", oldPrefs), StateChangeFlag.readWrite, f.cc, f.rc);
    assertEquals(LEGACY_POP, portlet.getPOPHandle());
    assertEquals("York", value(portlet.getPreferences(), "city"));
    assertEquals("imperial", value(portlet.getPreferences(), "units"));
    // Rereading from the new-format state gives York as the only value of city.
    portlet = f.store.getPortletInstance("E:42:7", portlet.getState(), StateChangeFlag.readWrite, f.cc, f.rc);
    assertArrayEquals(new String[] { "York" }, portlet.getPreferences().get("city"));
  }


  /**
   * Writes the old format: a HashMap holding one named item, as ConsumerState reads it through
   * ConsumerStateInputStream. PortalContextImpl and PortletPreferencesImpl are in
   * oracle.portlet.server.containerimpl, the package that reader is given, and OtherObject is not.
   */
  private static byte[] oldState(String name, Object item)
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bytes);
    oos.writeObject(new HashMap<String, Object>(Collections.singletonMap(name, item)));
    oos.close();
    return bytes.toByteArray();
  }
}
