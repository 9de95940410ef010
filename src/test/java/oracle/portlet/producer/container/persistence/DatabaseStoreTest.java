/*
 * Checks the store set up with persistentStore=Database against an in-memory H2 database, which
 * the fixture creates and which is bound in JNDI under the name given as dataSourceName. The first
 * test runs registrations and portlets through modify, read-only, clone, delete and deregister. It
 * then checks through plain JDBC that the handle table is left empty and that a handle row without
 * data is not taken as a registration. The second test checks that init fails when the data source
 * name is not bound.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPortletDataContext.StateChangeFlag;
import com.oracle.producer.spi.IRegistrationDataContext;

import java.sql.Connection;
import java.sql.ResultSet;

import java.util.Collections;

import javax.naming.InitialContext;
import javax.xml.namespace.QName;

import oracle.portlet.producer.container.ContainerIOException;

import org.h2.jdbcx.JdbcDataSource;

import org.junit.Test;

import wsrp.host.HostRegistrationData;

import static oracle.portlet.producer.container.persistence.StoreFixture.POP;
import static oracle.portlet.producer.container.persistence.StoreFixture.assertFault;
import static oracle.portlet.producer.container.persistence.StoreFixture.prefs;
import static oracle.portlet.producer.container.persistence.StoreFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DatabaseStoreTest
{
  @Test
  public void databaseStoreKeepsRegistrationsAndPortlets()
    throws Exception
  {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the store's
    // tables stay in place for the JDBC checks at the end.
    final JdbcDataSource dataSource = StoreFixture.createDatabase("jdbc:h2:mem:dbStoreTest;DB_CLOSE_DELAY=-1");
    // The binding name must equal the dataSourceName init parameter on the next line for the store
    // to find the database.
    new InitialContext().bind("jdbc/dbStoreTest", dataSource);
    final StoreFixture f =
      new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=Database", "dataSourceName=jdbc/dbStoreTest");

    final IRegistrationDataContext registration = f.register("Consumer A");
    // modifyRegistration writes Consumer B through to the database, as the fresh lookup below
    // reads it back.
    registration.modifyRegistration(new HostRegistrationData("Consumer B", "agent.2.0",
                                                             Collections.<QName, Object>emptyMap()), f.cc, f.rc);
    assertEquals("Consumer B",
                 f.store.getRegistrationDataContext(registration.getHandle(), null, f.cc, f.rc).getConsumerName());

    final String handle = f.store.createPortletInstance(POP, f.cc, f.rc).getHandle();
    f.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, f.cc, f.rc).storePreferences(prefs("city", "Oxford"));
    final IPortletDataContext readOnly = f.store.getPortletInstance(handle, null, StateChangeFlag.readOnly, f.cc, f.rc);
    assertEquals("Oxford", value(readOnly.getPreferences(), "city"));
    assertFault("PortletStateChangeRequired", () -> readOnly.storePreferences(prefs("city", "Paris")));

    IPortletDataContext clone = f.store.getPortletInstance(handle, null, StateChangeFlag.cloneBeforeWrite, f.cc, f.rc);
    clone.storePreferences(prefs("city", "Paris"));
    final String cloneHandle = clone.getHandle();
    assertNotEquals(handle, cloneHandle);
    assertEquals("Paris",
                 value(f.store.getPortletInstance(cloneHandle, null, StateChangeFlag.readWrite, f.cc, f.rc).getPreferences(),
                       "city"));

    f.store.deletePortletInstance(handle, f.cc, f.rc);
    assertFault("InvalidHandle", () -> f.store.getPortletInstance(handle, null, StateChangeFlag.readWrite, f.cc, f.rc));
    // The clone is never deleted on its own, so the zero count below shows that deregister removed
    // it along with the registration.
    f.store.deregister(registration, f.cc, f.rc);
    assertFault("InvalidRegistration",
                () -> f.store.getRegistrationDataContext(registration.getHandle(), null, f.cc, f.rc));
    final Connection connection = dataSource.getConnection();
    try {
      final ResultSet rows = connection.createStatement().executeQuery("select count(*) from wwptl_wsrp_handle_data$");
      rows.next();
      assertEquals(0, rows.getInt(1));
      // A row holding only a handle, with none of a registration's data, must still fault as
      // InvalidRegistration.
      connection.createStatement().executeUpdate("insert into wwptl_wsrp_handle_data$ (handle) values ('C:empty')");
      assertFault("InvalidRegistration", () -> f.store.getRegistrationDataContext("C:empty", null, f.cc, f.rc));
    } finally {
      connection.close();
    }
    f.store.destroy();
  }


  @Test
  public void missingDataSourceFailsInit()
    throws Exception
  {
    try {
      // jdbc/none is never bound, so the data source lookup fails during init.
      new StoreFixture(new ProducerDataStoreImpl(), "persistentStore=Database", "dataSourceName=jdbc/none");
      fail("init succeeded without a datasource");
    } catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof ContainerIOException);
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("jdbc/none"));
    }
  }
}
