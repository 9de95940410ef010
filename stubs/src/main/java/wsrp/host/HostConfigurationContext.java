/*
 * Stand-in for the WSRP producer (the host program that loads the producer
 * data stores): the object it hands to the stores, written from how they
 * call it.
 */
package wsrp.host;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.util.Map;

/**
 * The producer's configuration: its names and the producer offered portlets
 * (POPs) it offers, each with its default preferences.
 */
public class HostConfigurationContext implements IConfigurationContext {
    private final String mApplicationName;
    private final String mProducerName;
    private final Map<String, Map<String, String[]>> mPOPPreferences;

    public HostConfigurationContext(String applicationName, String producerName,
                                    Map<String, Map<String, String[]>> popPreferences) {
        mApplicationName = applicationName;
        mProducerName = producerName;
        mPOPPreferences = popPreferences;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    public String getProducerName() {
        return mProducerName;
    }

    /** The POP's default preferences, or null for a POP not offered. */
    public Map<String, String[]> getPOPPreferenceValues(String popHandle) {
        return mPOPPreferences.get(popHandle);
    }

    public boolean isPOPHandleValid(String popHandle) {
        return mPOPPreferences.containsKey(popHandle);
    }

    /** The POPs here declare no read-only preferences. */
    public boolean isPreferenceReadOnly(String preferenceKey, String popHandle) {
        return false;
    }

    public WSRPFaultException createWsrpFaultException(WsrpFault fault, String message, Throwable cause) {
        return new WSRPFaultException(fault.toString(), message, cause);
    }
}
