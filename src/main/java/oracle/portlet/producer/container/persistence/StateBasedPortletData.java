package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.share.logging.ADFLogger;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.portlet.producer.container.ContainerObjectNotFoundException;
import oracle.portlet.producer.container.ContainerUtils;
import oracle.portlet.producer.container.resource.PortletContainerBundle;
import oracle.portlet.server.containerimpl.PortletPreferencesImpl;

/**
 * implementation of IPortletDataContext backed by serialization-to-bytes
 *
 * This class is typically used when the consumer choses to preserve
 * the portlet instance state, the producer provides the portlet state,
 * and the consumer persists it.
 */
class StateBasedPortletData
  extends BasePortletData
  implements IPortletDataContext
{
  /**
   * "Magic" int prepended to the serialized state so that we can re-create
   * the state from only bytes with some assurance that the bytes started with
   * a valid identifier for the serialization format
   */
  private static final int MAGIC_NUMBER = 1168970495;
  
  private static final String CLASS_NAME = StateBasedPortletData.class.getName();
  private static final Logger LOGGER =
    Logger.getLogger(CLASS_NAME, 
                     PortletContainerBundle.class.getName()); 

  private static final ADFLogger _LOG = ADFLogger.createADFLogger(StateBasedPortletData.class);

  /**
   * In the older storage format, preferences sit in the key/value state under this key, and
   * upgrade reads only this entry.
   */
  private static final String PORTLET_DATA_ITEM = "preferences";

  /**
   * Cache of portlet's persisted state.
   *
   * @see #doUpdate
   */
  private byte[] mCachedState = null;

  /**
   * Constructor for a new/unmanaged instance.
   * 
   * @param handle
   * @param popHandle
   *               Handle of the POP to which this entity belongs.
   * @param configurationContext
   * @param requestContext
   * @throws WSRPFaultException
   */
  public StateBasedPortletData(String handle, String popHandle,
                               IConfigurationContext configurationContext,
                               IRequestContext requestContext)
    throws WSRPFaultException
  {
    // A new instance starts read-write with no children. Its parent is the POP handle and its
    // preferences come from the POP. It takes the request's registration handle, or null when the
    // request carries no registration context.
    super(handle,  // initial portlet handle
          popHandle,
          // newly created portlets have themselves as their source
          popHandle, 
          // newly created portlets have no predefined children
          new HashSet<String>(), 
          requestContext.getRegistrationDataContext() != null ? requestContext.getRegistrationDataContext().getHandle() : null,
          configurationContext.getPOPPreferenceValues(popHandle),
          StateChangeFlag.readWrite,
          configurationContext,
          requestContext);
  }



  /**
   * Constructor for recreating a managed instance from a previously-
   * serialized representation of the state.
   *
   * @param pps Contains the raw data
   * @param stateChangeFlag
   * @param configurationContext
   * @param requestContext
   * @throws WSRPFaultException
   */
  private StateBasedPortletData(PersistedPortletState pps, 
                                StateChangeFlag stateChangeFlag,
                                IConfigurationContext configurationContext,
                                IRequestContext requestContext)
    throws WSRPFaultException
  {
    // Handles, children, registration handle and preferences all come from the persisted state,
    // but the state change flag comes from the caller, not from the stored bytes.
    super(pps.getPortletHandle(),
          pps.getPOPHandle(),
          pps.getParentHandle(),
          pps.getChildHandles(),
          pps.getRegistrationHandle(),
          pps.getPreferences(),
          stateChangeFlag,
          configurationContext,
          requestContext);    
  }

  /**
   * {@inheritDoc}
   */
  public void cloneInstance()
    throws WSRPFaultException
  {
    final String METHOD_NAME = "cloneInstance";

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.logp(Level.FINER,
                  CLASS_NAME,
                  METHOD_NAME,
                  "Object state for StateBasedPortletData before cloning: " +
                    toString());
    }
    
    // Every field change below happens while the write lock is held, so the handle, parent,
    // children and flag change together.
    mWriteLock.lock();
    
    try {
      // The read-only check runs before any field is touched, so a rejected clone leaves the
      // instance unchanged and reports PortletStateChangeRequired.
      if (mStateChangeFlag == IPortletDataContext.StateChangeFlag.readOnly) {
        throw createWsrpFaultException("ERR_ENTITY_READ_ONLY", 
                                       new String[] {mPortletHandle},
                                       mConfigurationContext,
                                       IConfigurationContext.WsrpFault.PortletStateChangeRequired,
                                       null);
      }
            
      // The order of the next assignments matters: mParentHandle must take the old handle before
      // mPortletHandle is overwritten, or the clone would point at itself as its parent.
      String newHandle =
        StateBasedProducerDataStore.generatePortletHandle();
      
      // The old mPortletHandle becomes the new parent's handle
      mParentHandle = mPortletHandle;

      // Fulfill the contract for cloning:  change mPortletHandle.
      mPortletHandle = newHandle;
      
      // change this object to a clone
      mChildHandles = new HashSet<String>();
      mStateChangeFlag = IPortletDataContext.StateChangeFlag.readWrite;
      mNewInstance = true;
      // doUpdate below locks mWriteLock again while this method still holds it, so the lock must
      // let the holding thread re-acquire it.
      mPreferences = copyPreferences(mPreferences);
      
      // Invalidate the cached internal state
      doUpdate();
    } finally {
      mWriteLock.unlock();
    }
    
    // This logging runs after the lock is released, so it reads the handles without holding the
    // lock.
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE,
                  CLASS_NAME,
                  METHOD_NAME,
                  "Cloned portlet " + mParentHandle + " (new handle = " +
                    mPortletHandle + ").");
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.logp(Level.FINER,
                    CLASS_NAME,
                    METHOD_NAME,
                    "Object state for StateBasedPortletData after cloning: " +
                    toString());
      }
    }
  }


  /**
   * Return the serialized form of this object.
   * <p>
   * Note: The serialized form begins with a magic number of
   * {@link #MAGIC_NUMBER} followed by the result of writing
   * a {@link PersistedPortletState}.
   *
   * @return the portlet state
   */
  public byte[] getState() throws WSRPFaultException
  {
    mReadLock.lock();   
    try {
      // The bytes are built lazily under the read lock only, so several threads may enter this
      // branch at once, each building and storing its own array.
      if (mCachedState == null) {
        PersistedPortletState pps = createPersistedPortletState();
  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();    
        try {
          ObjectOutputStream oos = new ObjectOutputStream(baos);
          // Layout: ObjectOutputStream header, then the int magic number, then the
          // PersistedPortletState fields. recreate reads them back in the same order.
          oos.writeInt(MAGIC_NUMBER);          
          pps.writeExternal(oos);
          oos.flush();        
        } catch (IOException e) {
          final String METHOD_NAME = "getState";
          _LOG.logp(ODLLevel.INCIDENT_ERROR,
                    CLASS_NAME,
                    METHOD_NAME, 
                    "ERR_WRITING_OBJECT_STATE",
                    new String[] {"portlet", getHandle()},
                    e);
  
          throw createWsrpFaultException("ERR_WRITING_OBJECT_STATE",
                                         new String[] {"portlet", getHandle()},
                                         mConfigurationContext, 
                                         IConfigurationContext.WsrpFault.InconsistentParameters,
                                         e);
        }
  
        mCachedState = baos.toByteArray();
      }
      // The cached array itself is returned, not a copy, so changing it would change what later
      // calls return until doUpdate clears it.
      return mCachedState;
    } finally {
      mReadLock.unlock();
    }
  }

  /**
   * Recreate a portlet instance from the data in the given binary stream.
   *
   * @param state
   * @param stateChangeFlag
   * @param configurationContext
   * @param requestContext
   * 
   * @return Portlet instance recreated from state
   *
   * @throws WSRPFaultException if the error encountered is not an internal
   *                            (implementation) error
   * @throws InvalidStateException if the state appears to be invalid, e.g.
   *                               it contains a magic number that is not
   *                               supported
   * @see #getState()
   */
  static StateBasedPortletData recreate(byte[] state,
                                        StateChangeFlag stateChangeFlag,
                                        IConfigurationContext configurationContext,
                                        IRequestContext requestContext)
    throws WSRPFaultException, InvalidStateException
  {
    // A null state is treated as an empty array, so it fails during stream reading below instead
    // of with a NullPointerException.
    if (state == null) {
      state = new byte[0];
    }
    PersistedPortletState pps = new PersistedPortletState();
    final String METHOD_NAME = "recreate";

    try {
      // An IOException while opening the stream falls outside the inner catch, so it becomes a
      // WSRP fault, not InvalidStateException.
      ObjectInputStream ois = new ConsumerStateInputStream(new ByteArrayInputStream(state));
      try {
        // Only a wrong or unreadable magic number gives InvalidStateException. Failures while
        // reading the remaining fields become the ERR_READING_OBJECT_STATE fault.
        int streamId = ois.readInt();
        if (streamId != MAGIC_NUMBER) {
          throw new InvalidStateException("Given state does not start " +
                                          "with correct magic number");
        }
      }
      catch (IOException e) {
        throw new InvalidStateException("Error reading magic number from " + 
                                        "state", e);
      }
      pps.readExternal(ois);
    } catch (IOException e) {
      _LOG.logp(ODLLevel.INCIDENT_ERROR,
                CLASS_NAME,
                METHOD_NAME, 
                "ERR_READING_OBJECT_STATE",
                new String[] {"portlet"},
                e);
      throw sCreateWsrpFaultException("ERR_READING_OBJECT_STATE", 
                                      new String[] {"portlet"},
                                      configurationContext,
                                      IConfigurationContext.WsrpFault.InconsistentParameters,
                                      e);
    } catch (ClassNotFoundException e) {
      _LOG.logp(ODLLevel.INCIDENT_ERROR,
                CLASS_NAME,
                METHOD_NAME, 
                "ERR_READING_OBJECT_STATE",
                new String[] {"portlet"},
                e);
      throw sCreateWsrpFaultException("ERR_READING_OBJECT_STATE", 
                                      new String[] {"portlet"}, 
                                      configurationContext,
                                      IConfigurationContext.WsrpFault.InconsistentParameters,
                                      e);
    }
    
    // This is null when the request has no registration context. Two nulls count as a match in the
    // check below.
    String contextRegistrationHandle =
      requestContext.getRegistrationDataContext() != null ?
        requestContext.getRegistrationDataContext().getHandle() :
        null;
      
    if (!ContainerUtils.bothNullOrEqual(contextRegistrationHandle, pps.getRegistrationHandle())) {
      // there is no valid reason to have a mismatch in registration handles:
      // - if the context has a registration handle then it's incorrect if it is not the same
      //   as the handle that the portlet belongs to
      // - if the context does not have a registration handle, then the portlet should not belong
      //   to one (otherwise, the consumer would have passed something)
      // thus I'll be strict: if it does not fulfill those conditions, it's an invalid state
      // that no reasonable consumer would cause (since it's its own data)---however, we need to check
      // the consumer has not inadvertedly introduced a situation that is incoherent.
      _LOG.logp(ODLLevel.INCIDENT_ERROR,
                CLASS_NAME,
                METHOD_NAME, 
                "ERR_INVALID_REGISTRATION_CONTEXT",
                new String[] {pps.getPortletHandle(), pps.getRegistrationHandle(), contextRegistrationHandle});
      throw sCreateWsrpFaultException("ERR_INVALID_REGISTRATION_CONTEXT", 
                                      new String[] {pps.getPortletHandle(), pps.getRegistrationHandle(), contextRegistrationHandle},
                                      configurationContext,
                                      IConfigurationContext.WsrpFault.InconsistentParameters);      
    }
        
    StateBasedPortletData pd =
      new StateBasedPortletData(pps, stateChangeFlag, configurationContext, requestContext);
    
    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.logp(Level.FINER,
                  CLASS_NAME,
                  METHOD_NAME, 
                  "Recreated StateBasedPortletData from consumer stored state: " + pd.toString());
    }

    return pd;
  }

  /**
   * Mark this entity as changed.
   * <p>
   * In this case, this involves discarding the cached serialized form
   * so that it is recomputed by {@link #getState()}, and flagging the
   * entity so that the consumer persists its state.
   */
  void doUpdate()
  {
    mWriteLock.lock();    
    try {
      // We know that the portlet has already changed, and can
      // very likely anticipate that the preferences have also
      // changed, especially when the method is called.  So
      // optimize the persistence process by flushing the
      // cached data.
      mCachedState = null;
      
      // flag this entity has changed so that the consumer persists its state
      mNewInstance = true;
    } finally {
      mWriteLock.unlock();      
    }
  }


  /**
   * Upgrade handling:  attempt to convert the older way of storing
   * portlet data to the current serialization scheme.
   */
  static StateBasedPortletData
    upgrade(String handle, byte[] state, 
            IPortletDataContext.StateChangeFlag scf,
            IConfigurationContext cc, 
            IRequestContext rc) 
      throws IOException, ContainerObjectNotFoundException,
             WSRPFaultException
  {
    final String METHOD_NAME = "recreate";

    // this method is to upgrade data stored in the older format:
    // the array state[] contains a set of key/value objects
    // (such as hashed by ConsumerState). Additionally, one fixed object, keyed by
    // PORTLET_DATA_ITEM, is a PortletPreferencesImpl -- it's that which interests us,
    // since it can be handled directly here at the container level
    PortletPreferencesImpl ppi = null;
    // A missing preferences entry, a value of the wrong type and an unloadable class all become
    // ContainerObjectNotFoundException. An IOException from ConsumerState propagates unchanged.
    try {
      ConsumerState cs = new ConsumerState(state);
      ppi = (PortletPreferencesImpl) cs.getValue(PORTLET_DATA_ITEM);
      if (ppi == null)
        throw new ContainerObjectNotFoundException(handle+'.'+PORTLET_DATA_ITEM);
    } catch (ClassCastException e) {
      throw new ContainerObjectNotFoundException(handle, e);
    } catch (ClassNotFoundException e) {
      throw new ContainerObjectNotFoundException(handle, e);
    }
    
    // The upgraded instance has no cached bytes, so its first getState call writes the state in
    // the magic-number format.
    PersistedPortletState pps = upgradePortletPreferencesImpl(handle, ppi, cc, rc);
    StateBasedPortletData sbpd =
      new StateBasedPortletData(pps, scf, cc, rc);
    // The message is the bundle key UPGRADED_PERSISTENT_DATA, filled with the portlet handle.
    if (LOGGER.isLoggable(Level.INFO)) {
      LOGGER.logp(Level.INFO,
                  CLASS_NAME,
                  METHOD_NAME,
                  "UPGRADED_PERSISTENT_DATA",
                  new String[] {"portlet", handle, "consumer"});
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.logp(Level.FINER,
                    CLASS_NAME,
                    METHOD_NAME,
                    "Upgraded portlet data details: " + sbpd.toString());
      }
    }
    return sbpd;
  }
  
}
