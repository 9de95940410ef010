/*
 * Stand-in for the WSRP producer (the host program that loads the producer
 * data stores): the object it hands to the stores, written from how they
 * call it.
 */
package wsrp.host;

import com.oracle.producer.spi.IRegistrationData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * The registration data a consumer sends: its name, agent and registration
 * properties, viewing and editing portlets in normal and maximized windows.
 */
public class HostRegistrationData implements IRegistrationData {
    private final String mConsumerName;
    private final String mConsumerAgent;
    private final HashMap<QName, Object> mProperties;

    public HostRegistrationData(String consumerName, String consumerAgent, Map<QName, Object> properties) {
        mConsumerName = consumerName;
        mConsumerAgent = consumerAgent;
        mProperties = new HashMap<QName, Object>(properties);
    }

    public Map<QName, Object> getRegistrationPropertyValues() {
        return mProperties;
    }

    public String getConsumerName() {
        return mConsumerName;
    }

    public String getConsumerAgent() {
        return mConsumerAgent;
    }

    public boolean methodGetSupported() {
        return false;
    }

    public Set<String> getConsumerModes() {
        return new HashSet<String>(Arrays.asList("wsrp:view", "wsrp:edit"));
    }

    public Set<String> getConsumerWindowStates() {
        return new HashSet<String>(Arrays.asList("wsrp:normal", "wsrp:maximized"));
    }

    public Set<String> getConsumerUserScopes() {
        return new HashSet<String>(Arrays.asList("wsrp:perUser"));
    }

    public Set<QName> getConsumerSupportedExtensions() {
        return new HashSet<QName>();
    }
}
