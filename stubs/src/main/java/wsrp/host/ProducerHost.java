/*
 * Stand-in for the WSRP producer (the host program that loads the producer
 * data stores): an example that does the producer's part for one consumer.
 */
package wsrp.host;

import com.oracle.producer.spi.IExportableProducerDataStore;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPortletDataContext.StateChangeFlag;
import com.oracle.producer.spi.IPropertyDescription;
import com.oracle.producer.spi.IRegistrationDataContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import javax.naming.InitialContext;
import javax.xml.namespace.QName;

import oracle.portlet.producer.container.EnvEntry;
import oracle.portlet.producer.container.persistence.ProducerDataStoreImpl;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Usage: ProducerHost [store class] [jdbc:h2:... URL] [name=value init parameter ...]
 * <p>
 * Creates the store (ProducerDataStoreImpl by default), initialises it with
 * the init parameters and plays one consumer's requests through it, printing
 * each result. With a JDBC URL, binds a datasource for it in JNDI under the
 * store's dataSourceName and creates the store's table when it is missing.
 */
public final class ProducerHost {
    private static final String POP = "weather";
    private static final String SCHEMA = "/oracle/portlet/producer/container/persistence/storage/wwptl_wsrp_handle_data.sql";

    private ProducerHost() {
    }

    public static void main(String[] args) throws Exception {
        String storeClass = ProducerDataStoreImpl.class.getName();
        String jdbcUrl = null;
        Map<String, String[]> initParams = new HashMap<String, String[]>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (arg.startsWith("jdbc:"))
                jdbcUrl = arg;
            else if (eq > 0)
                initParams.put(arg.substring(0, eq), new String[] { arg.substring(eq + 1) });
            else
                storeClass = arg;
        }
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        try {
            if (jdbcUrl != null)
                bindDataSource(jdbcUrl, ProducerDataStoreImpl.getContainerSettingValue(EnvEntry.DATA_SOURCE_NAME, initParams));
            run((IExportableProducerDataStore) Class.forName(storeClass).newInstance(), initParams);
        } catch (Exception e) {
            System.out.println("error: " + e);
            System.exit(1);
        }
    }

    private static void bindDataSource(String url, String name) throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(url);
        Connection connection = dataSource.getConnection();
        try {
            ResultSet tables = connection.getMetaData().getTables(null, null, "WWPTL_WSRP_HANDLE_DATA$", null);
            if (!tables.next()) {
                InputStream schema = ProducerHost.class.getResourceAsStream(SCHEMA);
                String sql = new Scanner(schema, "UTF-8").useDelimiter("\\A").next();
                connection.createStatement().execute(sql);
                System.out.println("created table wwptl_wsrp_handle_data$ in " + url);
            }
        } finally {
            connection.close();
        }
        new InitialContext().bind(name, dataSource);
        System.out.println("bound " + url + " as " + name);
    }

    private static void run(IExportableProducerDataStore store, Map<String, String[]> initParams) throws Exception {
        Map<String, String[]> defaults = new HashMap<String, String[]>();
        defaults.put("city", new String[] { "London" });
        defaults.put("units", new String[] { "metric" });
        HostConfigurationContext cc =
            new HostConfigurationContext("example", "exampleProducer", Collections.singletonMap(POP, defaults));
        HostRequestContext rc = new HostRequestContext("consumer.example.com", null);

        store.init(initParams, cc);
        System.out.println("store: " + store.getClass().getName() + " " + params(initParams));
        for (IPropertyDescription description : store.getRegistrationPropertyDescriptions(cc, rc))
            System.out.println("registration property: " + description.getName() + " label="
                               + description.getLabel().getValues());

        Map<QName, Object> properties = new HashMap<QName, Object>();
        properties.put(new QName("urn:oracle:wsrp:property", "screen_resolution"), "1600x1200");
        IRegistrationDataContext registration =
            store.register(new HostRegistrationData("Example Consumer", "example.consumer.1.0", properties), cc, rc);
        System.out.println("register: " + registration.getHandle() + " consumer=" + registration.getConsumerName());
        registration = store.getRegistrationDataContext(registration.getHandle(), registration.getState(), cc, rc);
        System.out.println("get registration: " + registration.getHandle() + " consumer="
                           + registration.getConsumerName() + " properties=" + registration.getRegistrationPropertyValues());
        rc.setRegistrationDataContext(registration);

        IPortletDataContext portlet = store.createPortletInstance(POP, cc, rc);
        String handle = portlet.getHandle();
        System.out.println("create portlet: " + handle + " from " + POP + " " + params(portlet.getPreferences()));
        portlet = store.getPortletInstance(handle, portlet.getState(), StateChangeFlag.readWrite, cc, rc);
        portlet.storePreferences(Collections.singletonMap("city", new String[] { "Oxford" }));
        byte[] state = portlet.getState();
        System.out.println("store preferences: " + handle + " " + params(portlet.getPreferences()));

        portlet = store.getPortletInstance(handle, state, StateChangeFlag.readOnly, cc, rc);
        try {
            portlet.storePreferences(Collections.singletonMap("city", new String[] { "Paris" }));
            System.out.println("readOnly store: accepted");
        } catch (WSRPFaultException e) {
            System.out.println("readOnly store: refused " + e.faultType() + ": " + e.getMessage());
        }

        portlet = store.getPortletInstance(handle, state, StateChangeFlag.cloneBeforeWrite, cc, rc);
        portlet.storePreferences(Collections.singletonMap("city", new String[] { "Paris" }));
        String cloneHandle = portlet.getHandle();
        byte[] cloneState = portlet.getState();
        System.out.println("cloneBeforeWrite store: new portlet " + cloneHandle + " new=" + portlet.isNewInstance() + " "
                           + params(portlet.getPreferences()) + " reset city=" + Arrays.toString(portlet.getPreferenceResetValues("city")));
        portlet = store.getPortletInstance(handle, state, StateChangeFlag.readOnly, cc, rc);
        System.out.println("source kept: " + handle + " " + params(portlet.getPreferences()));

        store.deletePortletInstance(cloneHandle, cc, rc);
        store.deletePortletInstance(handle, cc, rc);
        System.out.println("delete: " + cloneHandle + ", " + handle);
        try {
            store.getPortletInstance(handle, state, StateChangeFlag.readOnly, cc, rc);
            System.out.println("get deleted portlet: still held by the consumer (" + handle + ")");
        } catch (WSRPFaultException e) {
            System.out.println("get deleted portlet: " + e.faultType());
        }
        store.deregister(registration, cc, rc);
        System.out.println("deregister: " + registration.getHandle());
        store.destroy();
        System.out.println("destroy: done");
    }

    private static String params(Map<String, String[]> map) {
        StringBuilder buf = new StringBuilder("{");
        for (Map.Entry<String, String[]> entry : new TreeMap<String, String[]>(map).entrySet()) {
            if (buf.length() > 1)
                buf.append(", ");
            buf.append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue()));
        }
        return buf.append('}').toString();
    }
}
