/*
 * Base data store that builds registration and portlet handles from a fixed prefix plus a
 * generated GUID, and imports portlet instances. One import path creates an instance for a POP and
 * stores a given preference map. The other accepts bytes only when the import context matches a
 * fixed signature; it then reads a POP handle and an old portlet handle as modified UTF strings
 * and loads the remaining bytes as legacy PortletPreferencesImpl data. Both paths rely on
 * createPortletInstance to make the instance and then call storePreferences on it.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IExportableProducerDataStore;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPropertyDescription;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.portlet.producer.container.ContainerUtils;
import oracle.portlet.producer.container.resource.PortletContainerBundle;
import oracle.portlet.server.containerimpl.PortletPreferencesImpl;

abstract class BaseProducerDataStore extends WsrpFaultExceptionFactory implements IExportableProducerDataStore {
    private static final String REG_HANDLE_PREFIX = "C:";
    private static final String PORTLET_HANDLE_PREFIX = "P:";
    /**
     * Signature compared whole, byte for byte, against the import context in isImportRecognized.
     */
    private static final byte[] ORACLE_V1_EXPORT_FORMAT = new byte[] { 111, 114, 97, 99, 108, 101, 45, 118, 49 };

    private static final String CLASS_NAME = BaseProducerDataStore.class.getName();
    private static final Logger LOGGER =
        Logger.getLogger(CLASS_NAME, PortletContainerBundle.class.getName());


    public BaseProducerDataStore() {}

    /**
     * Registration handles are "C:" followed by a GUID from ContainerUtils.
     */
    static String generateRegistrationHandle() {
        return new StringBuilder(200).append(REG_HANDLE_PREFIX).append(ContainerUtils.generateGUID()).toString();
    }

    /**
     * Portlet handles are "P:" followed by a GUID, so the two kinds of handle have different
     * prefixes.
     */
    static String generatePortletHandle() {
        return new StringBuilder(200).append(PORTLET_HANDLE_PREFIX).append(ContainerUtils.generateGUID()).toString();
    }

    public Set<IPropertyDescription> getRegistrationPropertyDescriptions(IConfigurationContext configContext,
                                                                         IRequestContext requestContext) {
        return Collections.emptySet();
    }

    public byte[] getExtraExportData(IPortletDataContext portlet) {
        return null;
    }

    public boolean isImportRecognized(byte[] importContext) {
        // Arrays.equals returns false for a null context because the signature is non-null, so a
        // null context is not recognised.
        return Arrays.equals(importContext, ORACLE_V1_EXPORT_FORMAT);
    }

    public IPortletDataContext importPortletInstance(String popHandle, Map<String, String[]> preferences, byte[] extraData,
                                                     IConfigurationContext configurationContext,
                                                     IRequestContext requestContext) throws WSRPFaultException {
        IPortletDataContext portlet = createPortletInstance(popHandle, configurationContext, requestContext);
        // Exceptions from creating the instance or storing its preferences reach the caller; no
        // instance is returned then.
        portlet.storePreferences(preferences);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CLASS_NAME, "importPortletInstance",
                        "Imported data for portlet: " +
                        portlet.toString());
        }
        return portlet;
    }

    public IPortletDataContext importPortletInstance(byte[] importContext, String portletImportId, byte[] portletExportData,
                                                     IConfigurationContext configurationContext,
                                                     IRequestContext requestContext) throws WSRPFaultException {
        final String METHOD_NAME = "importPortletInstance";
        // An unrecognised context gives null rather than a fault, so callers must check for null.
        if (!isImportRecognized(importContext)) {
            LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                        "Called with unrecognised import context for portlet import id: " + portletImportId);
            return null;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(portletExportData);
        DataInputStream dis = new DataInputStream(bis);
        PortletPreferencesImpl importedPrefs;
        // Starts as "n/a" so the warning below still has a POP value when the first readUTF fails.
        String popHandle = "n/a";
        try {
            popHandle = dis.readUTF();
            // The old portlet handle is not needed but must be skipped.
            dis.readUTF();
            importedPrefs = new PortletPreferencesImpl();
            // Reads from bis, the stream under the DataInputStream; DataInputStream does not
            // buffer ahead, so bis is positioned just after the two strings.
            importedPrefs.load(bis);
        } catch (IOException e) {
            // Any read failure is logged as a warning with the import id and POP handle, and null
            // is returned instead of a fault.
            LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, "LEGACY_PORTLET_IMPORT_FAILED",
                        new String[] { portletImportId, popHandle });
            return null;
        }

        IPortletDataContext portlet = createPortletInstance(popHandle, configurationContext, requestContext);
        Map<String, String[]> preferences =
            importedPrefs.getMap(configurationContext.getPOPPreferenceValues(popHandle));
        portlet.storePreferences(preferences);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                        "Imported legacy data for portlet import id " + portletImportId +
                        ". Returning portlet: " + portlet.toString());
        }
        return portlet;
    }
}
