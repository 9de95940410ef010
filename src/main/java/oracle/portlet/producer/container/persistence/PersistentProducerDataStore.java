package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IExportableProducerDataStore;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IRegistrationData;
import com.oracle.producer.spi.IRegistrationDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.share.logging.ADFLogger;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.portlet.producer.container.ContainerObjectNotFoundException;
import oracle.portlet.producer.container.persistence.storage.PersistentStorage;
import oracle.portlet.producer.container.persistence.storage.PersistentStorageManager;
import oracle.portlet.producer.container.resource.PortletContainerBundle;

/**
 * This class represents the producer data store for persistent data.
 * 
 */
abstract class PersistentProducerDataStore extends BaseProducerDataStore implements IExportableProducerDataStore {
    private static final String CLASS_NAME = PersistentProducerDataStore.class.getName();
    
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME,
                                                          PortletContainerBundle.class.getName());

    private static final ADFLogger _LOG =  ADFLogger.createADFLogger(PersistentProducerDataStore.class);

    /**
     * The persistent storage manager.
     * 
     */
    private PersistentStorageManager mStorageManager;

    /**
     * Constructs a new <code>PersistentProducerDataStore</code> instance.
     */
    public PersistentProducerDataStore() {
    }

    /**
     * Initializes the persistent producer data store.
     * 
     * @param initParams
     *            The initialization parameters.
     * @param configurationContext
     *            The producer configuration context.
     */
    public void init(Map<String, String[]> initParams, IConfigurationContext configurationContext) {
        // The storage manager is looked up by producer name, qualified by application name when
        // one is set. Producers with the same name in different applications therefore use
        // different keys. For example, application "portal" and producer "wsrp" give
        // "portal#wsrp", while a null or empty application name gives just "wsrp".
        String applicationName = configurationContext.getApplicationName();
        String producerName;
        if (applicationName != null && applicationName.length() > 0) {
            producerName = applicationName + '#' +
                           configurationContext.getProducerName() ;
        } else {
            producerName = configurationContext.getProducerName();
        }
        mStorageManager = PersistentStorageManager.getInstance(producerName,
                                                               true,
                                                               initParams);
        
        if (LOGGER.isLoggable(Level.FINE))
          LOGGER.logp(Level.FINE, 
                      CLASS_NAME, 
                      "init",
                      "Got PersistentStorageManager using producer name '" + producerName + "' as an instance key.");
    }

    /**
     * Destroys the persistent producer data store.
     * 
     */
    public void destroy() {
        // init must have run first, since mStorageManager is only assigned there.
        mStorageManager.shutdown();
        LOGGER.logp(Level.FINE, 
                    CLASS_NAME, 
                    "destroy",
                    "PersistentStorageManager shutdown.");
    }

    /**
     * Creates a registration data context for a new registration.
     * 
     * @param registrationData
     *            The registration data.
     * @param configurationContext
     *            The producer configuration context.
     * @param requestContext
     *            The request context.
     * @return The new registration data context.
     * @throws WSRPFaultException
     *             Thrown if the registration data context could not be created.
     */
    public IRegistrationDataContext register(IRegistrationData registrationData,
                                             IConfigurationContext configurationContext,
                                             IRequestContext requestContext) throws WSRPFaultException {
        // Each registration gets its own storage named by the new handle. The data is written
        // before returning so a later getRegistrationDataContext can recreate it from that
        // storage.
        String registrationHandle = generateRegistrationHandle();
        PersistentRegistrationData registrationDataContext = null;
        try {
            PersistentStorage persistentStorage = mStorageManager.createPersistentStorage(registrationHandle);
            registrationDataContext = new PersistentRegistrationData(registrationHandle,
                                                                     registrationData,
                                                                     persistentStorage);
            registrationDataContext.doUpdate();
            return registrationDataContext;
        } catch (WSRPFaultException e) {
            throw e;
        } catch (IOException e) {
            // I/O failures become OperationFailed faults naming the new registration handle.
            throw createWsrpFaultException("ERR_PERSISTING_REG_DATA",
                                           new String[] { registrationHandle },
                                           configurationContext,
                                           IConfigurationContext.WsrpFault.OperationFailed,
                                           e);
        }
    }

    /**
     * Returns the registration data context for the specified registration handle.
     * 
     * @param registrationHandle
     *            The registration handle.
     * @param registrationState
     *            The registration state.
     * @param configurationContext
     *            The producer configuration context.
     * @param requestContext
     *            The request context.
     * @return The registration data context for the registration handle.
     * @throws WSRPFaultException
     *             Thrown if the registration data context could not be retrieved.
     */
    public IRegistrationDataContext getRegistrationDataContext(String registrationHandle,
                                                               byte[] registrationState,
                                                               IConfigurationContext configurationContext,
                                                               IRequestContext requestContext) throws WSRPFaultException {
        // registrationState is not read; the data is always loaded from the storage named by the
        // handle.
        IRegistrationDataContext registrationDataContext = null;
        try {
            PersistentStorage persistentStorage = mStorageManager.getPersistentStorage(registrationHandle);
            registrationDataContext = PersistentRegistrationData.recreate(registrationHandle,
                                                                          persistentStorage, requestContext);
            return registrationDataContext;
        } catch (WSRPFaultException e) {
            throw e;
        } catch (IOException e) {
            throw createWsrpFaultException("ERR_GETTING_REG_DATA",
                                           new String[] { registrationHandle },
                                           configurationContext,
                                           IConfigurationContext.WsrpFault.OperationFailed,
                                           e);
        } catch (ContainerObjectNotFoundException e) {
            // A handle whose storage holds no usable registration item is logged as an incident
            // and answered with an InvalidRegistration fault.
            final String METHOD_NAME = "getRegistrationDataContext";
            _LOG.logp(ODLLevel.INCIDENT_ERROR,
                      CLASS_NAME,
                      METHOD_NAME,
                      "ERR_INVALID_HANDLE",
                      new String[] { registrationHandle },
                      e);
            throw createWsrpFaultException("ERR_INVALID_HANDLE",
                                           new String[] { registrationHandle },
                                           configurationContext,
                                           IConfigurationContext.WsrpFault.InvalidRegistration,
                                           e);
        }
    }

    /**
     * Deletes the specified registration.
     * 
     * @param registrationDataContext
     *            The registration data context for the registration.
     * @param configurationContext
     *            The producer configuration context.
     * @param requestContext
     *            The request context.
     * @throws WSRPFaultException
     *             Thrown if the registration could not be deleted.
     */
    public void deregister(IRegistrationDataContext registrationDataContext,
                           IConfigurationContext configurationContext,
                           IRequestContext requestContext) throws WSRPFaultException {
        try {
            // This destroys the registration's own storage. Portlet storages created while this
            // registration was in the request were created with it as their parent.
            PersistentStorage persistentStorage = mStorageManager.getPersistentStorage(registrationDataContext.getHandle());
            persistentStorage.destroy();
        } catch (WSRPFaultException e) {
            throw e;
        } catch (IOException e) {
            // An I/O failure here is reported as InvalidRegistration rather than OperationFailed.
            throw createWsrpFaultException("ERR_DELETING_REG_DATA",
                                           new String[] { registrationDataContext.getHandle() },
                                           configurationContext,
                                           IConfigurationContext.WsrpFault.InvalidRegistration,
                                           e);
        }
    }

    /**
     * Creates a portlet for the specified POP handle.
     * 
     * @param popHandle
     *            The POP handle.
     * @param configurationContext
     *            The configuration context.
     * @param requestContext
     *            The request context.
     * @return The new portlet data context.
     * @throws WSRPFaultException
     *             Thrown if the portlet could not be created.
     */
    public IPortletDataContext createPortletInstance(String popHandle,
                                                     IConfigurationContext configurationContext,
                                                     IRequestContext requestContext) throws WSRPFaultException {
        // The new portlet's storage sits under the caller's registration storage when the request
        // is registered, and at top level otherwise. It is written at once so the new handle can
        // be recreated right away.
        String portletHandle = generatePortletHandle();
        PersistentPortletData portletDataContext = null;
        try {
            PersistentStorage persistentStorage = createPortletDataStorage(portletHandle,
                                                                           requestContext);
            portletDataContext =
                    createPortletData(portletHandle, popHandle, persistentStorage, configurationContext, requestContext);
            portletDataContext.doUpdate();
            return portletDataContext;
        } catch (WSRPFaultException e) {
            throw e;
        } catch (IOException e) {
            throw createWsrpFaultException("ERR_PERSISTING_PORTLET_DATA",
                                           new String[] { portletHandle },
                                           configurationContext,
                                           IConfigurationContext.WsrpFault.OperationFailed,
                                           e);
        }
    }

    /**
     * Returns the portlet data context for the specified portlet handle.
     * 
     * @param portletHandle
     *            The portlet handle.
     * @param portletState
     *            The portlet state.
     * @param stateChangeFlag
     *            The state change flag.
     * @param configurationContext
     *            The producer configuration context.
     * @param requestContext
     *            The request context.
     * @return The portlet data context for the portlet handle.
     * @throws WSRPFaultException
     *             Thrown if the portlet data context could not be returned.
     */
    public IPortletDataContext getPortletInstance(String portletHandle, byte[] portletState, IPortletDataContext.StateChangeFlag stateChangeFlag,
                                                  IConfigurationContext configurationContext,
                                                  IRequestContext requestContext) throws WSRPFaultException {
        // portletState is not read; state always comes from storage. recreate applies the
        // registration check and removes orphaned children before anything is returned.
        IPortletDataContext portletDataContext = null;
        try {
            PersistentStorage persistentStorage = getPortletDataStorage(portletHandle,
                                                                        requestContext);
            portletDataContext = PersistentPortletData.recreate(portletHandle, persistentStorage, this, stateChangeFlag, configurationContext, requestContext);
            return portletDataContext;
        } catch (WSRPFaultException e) {
            throw e;
        } catch (IOException e) {
            throw createWsrpFaultException("ERR_GETTING_PORTLET_DATA",
                                           new String[] { portletHandle },
                                           configurationContext,
                                           IConfigurationContext.WsrpFault.OperationFailed,
                                           e);
        } catch (ContainerObjectNotFoundException e) {
            final String METHOD_NAME = "getPortletInstance";
            _LOG.logp(ODLLevel.INCIDENT_ERROR,
                      CLASS_NAME,
                      METHOD_NAME,
                      "ERR_INVALID_HANDLE",
                      new String[] { portletHandle },
                      e);
            // A not-found becomes an InvalidHandle fault. PersistentPortletData.recreate relies on
            // this fault type to tell that a parent portlet is gone.
            throw createWsrpFaultException("ERR_INVALID_HANDLE",
                                           new String[] { portletHandle },
                                           configurationContext,
                                           IConfigurationContext.WsrpFault.InvalidHandle,
                                           e);
        }
    }

    /**
     * Deletes the specified portlet handle.
     * 
     * @param portletHandle
     *            The portlet handle.
     * @param configurationContext
     *            The producer configuration context.
     * @param requestContext
     *            The request context.
     * @throws WSRPFaultException
     *             Thrown if the portlet could not be deleted.
     */
    public void deletePortletInstance(String portletHandle,
                                      IConfigurationContext configurationContext,
                                      IRequestContext requestContext) throws WSRPFaultException {
        // Loading first, with readWrite, puts deletion through the same registration check as a
        // read. An unknown handle fails with InvalidHandle before anything is deleted.
        IPortletDataContext pcd =
            getPortletInstance(portletHandle, null, IPortletDataContext.StateChangeFlag.readWrite, configurationContext, requestContext);
        deletePortletInstance(pcd, configurationContext);
    }

    /**
     * Deletes the specified portlet data context.
     * 
     * @param portletDataContext
     *            The portlet data context.
     * @param configurationContext
     *            The producer configuration context.
     * @throws WSRPFaultException
     *             Thrown if the portlet could not be deleted.
     */
    void deletePortletInstance(IPortletDataContext portletDataContext,
                               IConfigurationContext configurationContext) throws WSRPFaultException {
        try {
            // Only PersistentPortletData contexts are accepted. Any other IPortletDataContext
            // fails the cast with a ClassCastException, which is not turned into a fault.
            PersistentPortletData pcd = (PersistentPortletData) portletDataContext;
            pcd.delete();
        } catch (WSRPFaultException e) {
            throw e;
        } catch (IOException e) {
            throw createWsrpFaultException("ERR_DELETING_PORTLET_DATA",
                                           new String[] { portletDataContext.getHandle() },
                                           configurationContext,
                                           IConfigurationContext.WsrpFault.OperationFailed,
                                           e);
        }
    }

    /**
     * Creates a <code>PersistentPortletData</code> instance for the specified portlet handle, POP handle and persistent
     * storage.
     * 
     * @param portletHandle
     *            The portlet handle.
     * @param popHandle
     *            The POP handle.
     * @param persistentStorage
     *            The persistent storage.
     * @param configurationContext
     *            The producer configuration context.
     * @param requestContext
     *            The request context.
     * @return A <code>PersistentPortletData</code> instance for to the specified portlet handle, POP handle and
     *         persistent storage.
     * @throws WSRPFaultException
     *             Thrown if the portlet data could not be recreated.
     */
    protected abstract PersistentPortletData createPortletData(String portletHandle, String popHandle,
                                                       PersistentStorage persistentStorage,
                                                       IConfigurationContext configurationContext,
                                                       IRequestContext requestContext) throws WSRPFaultException;

    /**
     * Recreates a <code>PersistentPortletData</code> instance with the specified persisted state, 
     * state change flag, persistent storage, configuration context and request context. 
     * @param pps PersistedPortletState object
     * @param stateChangeFlag
     *            The state change flag.
     * @param persistentStorage
     *            The persistent storage.
     * @param configurationContext
     *            The producer configuration context.
     * @return A <code>PersistentPortletData</code> instance for the specified persisted state and
     *         persistent storage.
     * @throws WSRPFaultException
     *             Thrown if the portlet data could not be recreated.
     */
    protected abstract PersistentPortletData createPortletData(BasePortletData.PersistedPortletState pps, IPortletDataContext.StateChangeFlag stateChangeFlag,
                                                       PersistentStorage persistentStorage,
                                                       IConfigurationContext configurationContext,
                                                       IRequestContext requestContext) throws WSRPFaultException;

    /**
     * Creates the persistent storage for the specified portlet handle and request context.
     * 
     * @param portletHandle
     *            The portlet handle.
     * @param requestContext
     *            The request context.
     * @return The persistent storage.
     * @throws IOException
     *             Thrown if an I/O error occurs.
     */
    PersistentStorage createPortletDataStorage(String portletHandle,
                                               IRequestContext requestContext) throws IOException {
        // The parent choice must match getPortletDataStorage. A portlet created under a
        // registration is looked up under that registration's storage, so a request with a
        // different registration, or none, looks elsewhere.
        PersistentStorage parentStorage = getRegistrationDataStorage(requestContext);
        PersistentStorage portletStorage =
            parentStorage != null ? mStorageManager.createPersistentStorage(portletHandle, parentStorage) :
            mStorageManager.createPersistentStorage(portletHandle);
        return portletStorage;
    }

    /**
     * Returns the persistent storage for the specified portlet handle and request context.
     * 
     * @param portletHandle
     *            The portlet handle.
     * @param requestContext
     *            The request context.
     * @return The persistent storage.
     * @throws IOException
     *             Thrown if an I/O error occurs.
     */
    private PersistentStorage getPortletDataStorage(String portletHandle,
                                                    IRequestContext requestContext) throws IOException {
        // This uses the same parent choice as createPortletDataStorage; the two must change
        // together.
        PersistentStorage parentStorage = getRegistrationDataStorage(requestContext);
        PersistentStorage portletStorage =
            parentStorage != null ? mStorageManager.getPersistentStorage(portletHandle, parentStorage) :
            mStorageManager.getPersistentStorage(portletHandle);
        return portletStorage;
    }

    /**
     * Returns the registration data persistent storage for the specified request context.
     * 
     * @param requestContext
     *            The request context.
     * @return The registration data persistent storage.
     */
    private PersistentStorage getRegistrationDataStorage(IRequestContext requestContext) {
        // Null when the request carries no registration, which places portlet storage at the top
        // level.
        PersistentStorage registrationDataStorage = null;
        if (requestContext.getRegistrationDataContext() != null) {
            String regHandle = requestContext.getRegistrationDataContext().getHandle();
            registrationDataStorage = mStorageManager.getPersistentStorage(regHandle);
        }
        return registrationDataStorage;
    }
}
