package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.portlet.producer.container.persistence.storage.PersistentStorage;
import oracle.portlet.producer.container.resource.PortletContainerBundle;

/**
 * Hierarchical implementation of persistent portlet data.  See {@link
 * PersistentPortletData}.  Used in {@link HierarchicalProducerDataStore}.
 */
final class HierarchicalPortletData
  extends PersistentPortletData
{
  private static final String CLASS_NAME =
    HierarchicalPortletData.class.getName();

  private static final Logger LOGGER =
    Logger.getLogger(CLASS_NAME, PortletContainerBundle.class.getName());


  /**
   * Creates a new record to track a "new" persistent portlet.
   *
   * @param portletHandle The portlet handle
   * @param popHandle The parent producer offered register portlet handle
   * @throws WSRPFaultException
   */
  public HierarchicalPortletData(String                      portletHandle,
                                 String                    popHandle,
                                 PersistentStorage         persistentStorage,
                                 PersistentProducerDataStore  producerDataStore,
                                 IConfigurationContext  configurationContext,
                                 IRequestContext        requestContext)
    throws WSRPFaultException
  {
    super(portletHandle, popHandle, persistentStorage,
          producerDataStore, configurationContext, requestContext);
  }


  /**
   * Does the actual work for creating this object.
   *
   * @see PersistentPortletData#PersistentPortletData(PersistentPortletData.PersistedPortletState, StateChangeFlag, PersistentStorage, PersistentProducerDataStore, IConfigurationContext, IRequestContext)
   */
  public HierarchicalPortletData(BasePortletData.PersistedPortletState    pps,
                                   IPortletDataContext.StateChangeFlag        stateChangeFlag,
                                   PersistentStorage      persistentStorage,
                                   PersistentProducerDataStore producerDataStore,
                                   IConfigurationContext  configurationContext,
                                   IRequestContext        requestContext)
    throws WSRPFaultException
  {
    super(pps, stateChangeFlag, persistentStorage,
          producerDataStore, configurationContext, requestContext);
  }


  /**
   * Prototype clone constructor used internally to support the cloneInstance
   * method.
   *
   * @param hdc Hierarchical data context to clone
   */
  private HierarchicalPortletData(HierarchicalPortletData hdc)
    throws WSRPFaultException
  {
    // Used only by cloneInstance, to build the object that stays under the original handle.
    super(hdc);
  }


  /**
   * Clone this persistent portlet to create a new unique instance.  Throws
   * an exception if this portlet is read-only.
   */
  @Override
  public void cloneInstance()
    throws WSRPFaultException
  {
    final String METHOD_NAME = "cloneInstance";
    if (LOGGER.isLoggable(Level.FINER))
      LOGGER.logp(Level.FINER, CLASS_NAME, METHOD_NAME,
                  "Object state for HierarchicalPortletData before cloning: " + toString());

    // Resulting tree: cloning P1 leaves P1 stored with the new handle P2 added to its children.
    // This object becomes P2, with parent P1 and no children.
    mWriteLock.lock();
    try {
      if (mStateChangeFlag == IPortletDataContext.StateChangeFlag.readOnly) {
        throw createWsrpFaultException("ERR_ENTITY_READ_ONLY",
                                       new String [] {mPortletHandle},
                                       mConfigurationContext,
                                       IConfigurationContext.WsrpFault.PortletStateChangeRequired,
                                       null);
      }
      // Main approach for this method is to use the existing
      // HierarchicalPortletData to create a new HierarchicalPortletData
      // instance.  Then, the current instance is modified so that it holds
      // the new cloned portlet data.

      // Make a "prototype" of this to serve as the parent
      HierarchicalPortletData parent = new HierarchicalPortletData(this);

      // Create a new portlet handle
      String newHandle = PersistentProducerDataStore.generatePortletHandle();

      // Create new storage
      try {
        // If storage creation fails, nothing has been written yet and this object's fields are
        // unchanged.
        setPersistentStorage(
          getProducerDataStore().createPortletDataStorage(newHandle, mRequestContext));
      }
      catch (IOException ioEx) {
        throw createWsrpFaultException("ERR_PERSISTING_PORTLET_DATA",
                                       new String [] {newHandle},
                                       mConfigurationContext,
                                       IConfigurationContext.WsrpFault.OperationFailed, ioEx);
      }

      // Add the new portlet as a child of the parent
      parent.mChildHandles.add(newHandle);

      // Write the parent out to persistent storage
      parent.doUpdate();

      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                    "Created and stored new HierarchicalPortletData instance to hold " +
                    "portlet " + mPortletHandle + ", becoming parent of portlet " + newHandle + ".");

        if (LOGGER.isLoggable(Level.FINER))
          LOGGER.logp(Level.FINER, CLASS_NAME, METHOD_NAME,
                      "Object state for new parent HierarchicalPortletData: " + parent.toString());
      }
      // Modify the new instance (this)
      mParentHandle     = mPortletHandle;
      // mParentHandle was taken from mPortletHandle on the line above, so it must be assigned
      // before the handle is overwritten here.
      mPortletHandle     = newHandle;
      // The clone starts with no children of its own.
      mChildHandles      = new HashSet<String>();
      // The clone is always writable and marked new, whatever non-read-only flag the source had.
      mStateChangeFlag   = IPortletDataContext.StateChangeFlag.readWrite;
      mNewInstance       = true;

      mPreferences = copyPreferences(mPreferences);

      doUpdate();

    } finally {
      mWriteLock.unlock();
    }

    // mParentHandle now holds the source handle, so this entry names both the original and the new
    // portlet.
    if (LOGGER.isLoggable(Level.FINE))
    {
      LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                  "Cloned portlet " + mParentHandle + " (new handle = " + mPortletHandle +
                  ") and stored in new persistent storage.");

      if (LOGGER.isLoggable(Level.FINER))
        LOGGER.logp(Level.FINER, CLASS_NAME, METHOD_NAME,
                    "Object state for HierarchicalPortletData after cloning: " + toString());
    }
  }


  /**
   * Implementation to delete this persistent portlet.  Runs through the
   * list of child portlets and deletes them recursively.
   *
   * @throws IOException IO operations errors
   * @throws WSRPFaultException WSRP errors
   */
  @Override
  protected void delete()
    throws IOException, WSRPFaultException
  {
    // Children are removed before this portlet's own storage. Each child is deleted through the
    // store rather than directly.
    mReadLock.lock();
    try {
      // Child portlets are deleted one at a time, not as a unit, so a
      // failure part way through leaves some deleted and others not.
      for (String childHandle : mChildHandles) {
        IPortletDataContext child = null;
        try {
          // A child that cannot be loaded is logged and skipped, and the delete continues with the
          // rest.
          child =
            getProducerDataStore().getPortletInstance(childHandle, null,
                                                      IPortletDataContext.StateChangeFlag.readOnly,
                                                      mConfigurationContext,
                                                      mRequestContext);
        }
        catch (WSRPFaultException wsEx) {
          // Could not find child portlet -- destroys successfully anyway
          if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CLASS_NAME, "delete",
                        "Child portlet " + childHandle + " not deleted because it could not be found.");
        }

        if (child != null) {
          // Perform normal operation
          getProducerDataStore().deletePortletInstance(child, mConfigurationContext);
        }
      }

      // Finally, destroy the persistent storage for this portlet
      getPersistentStorage().destroy();

    } finally {
      mReadLock.unlock();
    }
  }

  /**
   * {@inheritDoc}
   * <br />
   * Returns PreferenceResetValues for the given preference from this portlet's
   * parent.  If this portlet's parent no longer exists as a portlet instance
   * (e.g. it couldn't be looked up), returns PreferenceResetValues for the
   * POP.  If this portlet's parent is the POP, get the values for the POP.
   *
   * @param preferenceKey the requested preference key for which the array
   * PreferenceResetValues is returned.
   *
   * @return A value of PreferenceResetValues in an array corresponding to
   * the given preference's settings.
   */
  @Override
  public String[] getPreferenceResetValues(String preferenceKey)
  {
    // The handles are copied under the read lock, and the lock is released before any other
    // portlet is loaded.
    final String METHOD_NAME = "getPreferenceResetValues";
    String parentHandle = null;
    String portletHandle = null;
    mReadLock.lock();
    try {
      parentHandle = mParentHandle;
      portletHandle = mPortletHandle;
    } finally {
      mReadLock.unlock();
    }

    Map<String, String[]> prefs = null;
    // Fallback order: the POP's values when the direct parent is the producer offered portlet,
    // otherwise the parent portlet's preferences, and the POP's values again if that parent cannot
    // be loaded.
    if (parentHandle.equals(mPOPHandle)) {
      // Don't look for a parent portlet so long as the
      // parent handle is the producer's offered portlet.
      prefs = mConfigurationContext.getPOPPreferenceValues(mPOPHandle);
      // log getting the values based on the producer offered portlet
      if (LOGGER.isLoggable(Level.FINE))
        LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                    "Getting preference values for key " + preferenceKey +
                    " from producer offered portlet's values (POP handle: " +
                    mPOPHandle + " ) for portlet with handle: " +
                    portletHandle);
    } else {
      // Get parent portlet to ask for the PreferenceResetValues.
      try {
        // The parent is only read here, so it is looked up readOnly.
        IPortletDataContext parent =
          getProducerDataStore().getPortletInstance(parentHandle, null,
                                                    IPortletDataContext.StateChangeFlag.readOnly,
                                                    mConfigurationContext,
                                                    mRequestContext);
        // log getting the values based on the parent (reseting).
        if (LOGGER.isLoggable(Level.FINE))
          LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                      "Getting preference values for key " + preferenceKey +
                      " from parent (parent handle: " + parentHandle +
                      " ) for portlet with handle: " + portletHandle);
        prefs = parent.getPreferences();
      } catch (WSRPFaultException wsEx) {
        // Log that we couldn't get the parent handle and fall back to the
        // producer offered portlet.
        LOGGER.logp(Level.WARNING, CLASS_NAME, METHOD_NAME,
                    "Warning: Unable to access parent portlet with handle: " +
                    parentHandle + ". Getting preference values for key " +
                    preferenceKey + " from producer offered portlet's values " +
                    "(POP handle: " + mPOPHandle + " ) for " +
                    "portlet with handle: " + portletHandle);
        // Any fault while loading the parent falls back to the POP values instead of failing the
        // call.
        prefs = mConfigurationContext.getPOPPreferenceValues(mPOPHandle);
      }
    }

    return copyPreferenceValues(prefs.get(preferenceKey));
  }
}
