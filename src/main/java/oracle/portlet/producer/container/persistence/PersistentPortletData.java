package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.IOException;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.share.logging.ADFLogger;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.portlet.producer.container.ContainerIOException;
import oracle.portlet.producer.container.ContainerObjectNotFoundException;
import oracle.portlet.producer.container.ContainerUtils;
import oracle.portlet.producer.container.persistence.storage.PersistentStorage;
import oracle.portlet.producer.container.resource.PortletContainerBundle;
import oracle.portlet.server.containerimpl.PortletPreferencesImpl;

/**
 * This class represents the persistent data associated with a portlet.
 * 
 */
abstract class PersistentPortletData extends BasePortletData implements IPortletDataContext {
    private static final String CLASS_NAME = PersistentPortletData.class.getName();

    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME,
                                                          PortletContainerBundle.class.getName());

    private static final ADFLogger _LOG =  ADFLogger.createADFLogger(PersistentPortletData.class);

    /**
     * Key under which the portlet's PersistedPortletState is kept in its PersistentStorage.
     * doUpdate writes this key and recreate reads it, so changing it leaves existing data unread.
     */
    private static final String PORTLET_DATA_ITEM = "preferences";

    /**
     * The persistent storage.
     * 
     */
    private PersistentStorage mPersistentStorage;

    /**
     * The producer data store.
     * 
     */
    private final PersistentProducerDataStore mProducerDataStore;

    /**
     * Constructs a new <code>PersistentPortletData</code> instance for the specified portlet handle, POP handle and
     * persistent storage.
     * 
     * @param portletHandle
     *            The portlet handle.
     * @param popHandle
     *            The POP handle.
     * @param persistentStorage
     *            The persistent storage.
     * @param producerDataStore
     *            The producer data store.
     * @param configurationContext
     *            The producer configuration context.
     * @param requestContext
     *            The request context.
     * @throws WSRPFaultException
     *             Thrown if the new instance could not be initialized.
     */
    public PersistentPortletData(String portletHandle, String popHandle,
                                 PersistentStorage persistentStorage,
                                 PersistentProducerDataStore producerDataStore,
                                 IConfigurationContext configurationContext,
                                 IRequestContext requestContext) throws WSRPFaultException {
        // A new instance gets popHandle as both its POP and parent handle, which recreate reads as
        // a top-level instance. It starts with no child handles, the POP's configured preference
        // values and readWrite access. Its registration handle is the request's, or null when the
        // request carries no registration.
        super(portletHandle, popHandle, popHandle, new HashSet<String>(),
              requestContext.getRegistrationDataContext() != null ? requestContext.getRegistrationDataContext().getHandle() :
              null,
              configurationContext.getPOPPreferenceValues(popHandle), StateChangeFlag.readWrite, configurationContext,
              requestContext);
        mPersistentStorage = persistentStorage;
        mProducerDataStore = producerDataStore;
    }

    
    /**
     * Constructor for recreation by initializing it with PersistedPortletState object
     * @param pps
     * @param stateChangeFlag
     * @param persistentStorage
     * @param producerDataStore
     * @param configurationContext
     * @param requestContext
     * @throws WSRPFaultException
     */
    protected PersistentPortletData(PersistedPortletState pps, StateChangeFlag stateChangeFlag, PersistentStorage persistentStorage,
                                 PersistentProducerDataStore producerDataStore,
                                 IConfigurationContext configurationContext,
                                 IRequestContext requestContext) throws WSRPFaultException {
        // Handles, children, registration and preferences come from the stored state; the access
        // flag comes from the caller, not from storage.
        super(pps.getPortletHandle(), pps.getPOPHandle(), pps.getParentHandle(), pps.getChildHandles(),
              pps.getRegistrationHandle(), pps.getPreferences(), stateChangeFlag, configurationContext, requestContext);
        mPersistentStorage = persistentStorage;
        mProducerDataStore = producerDataStore;        
    }
    
    /**
     * Constructs a new <code>PersistentPortletData</code> by copying the specified PersistentPortletData instance.
     * @param pspd PersistentPortletData persistent portlet data
     * @throws WSRPFaultException
     */
    protected PersistentPortletData(PersistentPortletData pspd) throws WSRPFaultException {
        super(pspd.mPortletHandle, pspd.mPOPHandle, pspd.mParentHandle, pspd.mChildHandles,
              pspd.mRegistrationHandle,  pspd.mPreferences, pspd.mStateChangeFlag, pspd.mConfigurationContext, pspd.mRequestContext);
        // The storage and data store references are shared with pspd, not copied.
        mPersistentStorage = pspd.mPersistentStorage;
        mProducerDataStore = pspd.mProducerDataStore;
    }
    
    @Override
    public abstract void cloneInstance() throws WSRPFaultException;
    /**
     * Returns the portlet state.
     * 
     * @return The portlet state.
     */
    public byte[] getState() {
        return null;
    }

    /**
     * Updates the persistent storage for the portlet data.
     * 
     * @throws WSRPFaultException
     *             Thrown if the portlet data could not be persisted.
     */
    @Override
    void doUpdate() throws WSRPFaultException {
        // mReadLock is held across both the snapshot and the write; setPersistentStorage takes
        // mWriteLock to replace mPersistentStorage.
        mReadLock.lock();

        try {
            PersistedPortletState pps = createPersistedPortletState();
            try {
            mPersistentStorage.set(PORTLET_DATA_ITEM,
                                   pps);
            } catch (IOException e) {
                // Any I/O failure while writing becomes an OperationFailed fault naming this
                // portlet handle.
                throw createWsrpFaultException("ERR_PERSISTING_PORTLET_DATA",
                                               new String[] { mPortletHandle },
                                               mConfigurationContext,
                                               IConfigurationContext.WsrpFault.OperationFailed,
                                               e);
            
            }
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * Deletes the portlet data.
     * 
     * @throws IOException
     *             Thrown if the portlet data could not be deleted.
     * @throws WSRPFaultException
     *             Thrown if the portlet data could not be deleted.
     */
    protected abstract void delete() throws IOException, WSRPFaultException;

    /**
     * Returns the persistent storage.
     * 
     * @return The persistent storage.
     */
    protected PersistentStorage getPersistentStorage() {
        mReadLock.lock();

        try {
            return mPersistentStorage;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * Sets the persistent storage to the specified persistent store.
     * 
     * @param ps
     *            The new persistent store.
     */
    protected void setPersistentStorage(PersistentStorage ps) {
        mWriteLock.lock();

        try {
            mPersistentStorage = ps;
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Returns the producer data store.
     * 
     * @return The producer data store.
     */
    protected PersistentProducerDataStore getProducerDataStore() {
        return mProducerDataStore;
    }

    /**
     * Recreates the persistent data for the specified portlet handle, persistent storage and producer data store.
     * 
     * @param portletHandle
     *            The portlet handle.
     * @param ps
     *            The persistent storage.
     * @param pds
     *            The producer data store.
     * @param scf 
     *            The state change flag
     * @param cc The producer configuration context
     * @param rc The request context
     * @return A <code>PersistentPortletData</code> instance associated with the portlet handle.
     * @throws IOException
     *             Thrown if the portlet data could not be recreated.
     * @throws ContainerObjectNotFoundException
     *             Thrown if the parent of the requested portlet handle could not be found.
     * @throws WSRPFaultException
     *             Thrown if the portlet data could not be recreated.
     */
    static PersistentPortletData recreate(String portletHandle, PersistentStorage ps, PersistentProducerDataStore pds, 
                                          StateChangeFlag scf, IConfigurationContext cc, IRequestContext rc) 
                                          throws IOException, ContainerObjectNotFoundException, WSRPFaultException {
        // The stored item may have two shapes: the current PersistedPortletState, or an older
        // PortletPreferencesImpl that is upgraded and written back. Any other type rethrows the
        // ClassCastException.
        final String METHOD_NAME = "recreate";
        Object portletData = ps.get(PORTLET_DATA_ITEM);
        PersistedPortletState pps = null;
        try {
            pps = (PersistedPortletState) portletData;
            if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.logp(Level.FINER, CLASS_NAME, METHOD_NAME,
                        "Recreated PersistedPortletState from data in persistent store: " + pps.toString());
            }
        } catch(ClassCastException e){
            // This is the older stored format. The upgraded state is persisted at once so the next
            // read takes the direct cast path. This path returns before the registration and
            // parent checks below.
            if (portletData instanceof PortletPreferencesImpl) {
                PortletPreferencesImpl ppi = (PortletPreferencesImpl) portletData;
                pps = upgradePortletPreferencesImpl(portletHandle, ppi, cc, rc);
                PersistentPortletData pcd = pds.createPortletData(pps, scf, ps, cc, rc);                
                pcd.doUpdate(); //persist the upgraded data structure
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.logp(Level.INFO, CLASS_NAME, METHOD_NAME, "UPGRADED_PERSISTENT_DATA", new String[] {"portlet", portletHandle, "producer"});
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.logp(Level.FINER, CLASS_NAME, METHOD_NAME, "Upgraded portlet data details: " + pcd.toString());
                    }
                }
                return pcd;
            }
            throw e;
        }
        //check if registration context in request is the same as the stored persisted portlet data
        String contextRegistrationHandle = rc.getRegistrationDataContext() != null ? 
            rc.getRegistrationDataContext().getHandle() : null;
        // A stored portlet is opened only with the registration it was stored with. An
        // unregistered request matches only a portlet stored with a null registration handle.
        if (!ContainerUtils.bothNullOrEqual(contextRegistrationHandle, pps.getRegistrationHandle())) {
          _LOG.logp(ODLLevel.INCIDENT_ERROR, CLASS_NAME, METHOD_NAME, "ERR_INVALID_REGISTRATION_CONTEXT", new Object[] {pps.getPortletHandle(), pps.getRegistrationHandle(), contextRegistrationHandle});
          throw new ContainerIOException("ERR_INVALID_REGISTRATION_CONTEXT",
                  new Object[] { pps.getPortletHandle(), pps.getRegistrationHandle(), contextRegistrationHandle});
        }
        // A parent handle equal to the POP handle marks a top-level instance, as the public
        // constructor sets it. Anything else is a child, and its parent must still be loadable.
        if (!pps.getPOPHandle().equals(pps.getParentHandle())) {
            //This is a child portlet, let's check if parent portlet exists
            try {
            // The parent is loaded read-only just to prove it exists, and the result is dropped.
            // This goes through recreate again, so each ancestor is checked in turn.
            pds.getPortletInstance(
                                    pps.getParentHandle(), null,
                                    StateChangeFlag.readOnly,
                                    cc, rc);
            } catch (WSRPFaultException e) {
                // Only an InvalidHandle fault counts as a missing parent. The child's data is then
                // deleted and the caller gets a not-found, which getPortletInstance turns back
                // into InvalidHandle. Other faults propagate and nothing is deleted.
                if (IConfigurationContext.WsrpFault.InvalidHandle.toString().equals(e.faultType())) {
                    //This is an orphan child portlet. Get rid of it.
                    PersistentPortletData orphan = pds.createPortletData(pps, scf, ps, cc, rc);
                    orphan.delete();
                    if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                                "Deleted orphaned portlet: " + orphan.getHandle() + 
                                ", parent with handle: " + pps.getParentHandle() + " does not exist.");
                    }
                    throw new ContainerObjectNotFoundException(orphan.getHandle());                                        
                }
                throw e;
            }
        }
        PersistentPortletData pcd = pds.createPortletData(pps, scf, ps, cc, rc);
        return pcd;
    }
    
}
