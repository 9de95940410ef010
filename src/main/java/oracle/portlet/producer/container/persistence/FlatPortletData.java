/*
 * Portlet data whose clone is a flat copy. cloneInstance moves this object onto newly created
 * storage under a new handle, makes it read-write and new, passes its preferences through
 * copyPreferences and persists it with doUpdate. The source portlet's storage is not touched, and
 * no parent link is recorded. delete destroys only this portlet's own storage. Both constructors
 * hand everything to PersistentPortletData, and FlatProducerDataStore builds these objects.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.portlet.producer.container.persistence.storage.PersistentStorage;
import oracle.portlet.producer.container.resource.PortletContainerBundle;

/**
 * Flat implementation of persistent portlet data.  See {@link
 * PersistentPortletData}.  Used in {@link FlatProducerDataStore}.
 */
final class FlatPortletData
  extends PersistentPortletData
{
  private static final String CLASS_NAME =
    FlatPortletData.class.getName();

  private static final Logger LOGGER =
    Logger.getLogger(CLASS_NAME, PortletContainerBundle.class.getName());

  /**
   * Creates a new record to track a "new" persistent portlet.
   */
  public FlatPortletData(String                      portletHandle,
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
   * @see PersistentPortletData#PersistentPortletData(PersistentPortletData.PersistedPortletState,StateChangeFlag,PersistentStorage,PersistentProducerDataStore,IConfigurationContext,IRequestContext)
   */
  public FlatPortletData(BasePortletData.PersistedPortletState     pps,
                         IPortletDataContext.StateChangeFlag           stateChangeFlag,
                         PersistentStorage         persistentStorage,
                         PersistentProducerDataStore  producerDataStore,
                         IConfigurationContext  configurationContext,
                         IRequestContext        requestContext)
    throws WSRPFaultException
  {
    super(pps, stateChangeFlag, persistentStorage,
          producerDataStore, configurationContext, requestContext);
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
                  "Object state before cloning: " + toString());

    mWriteLock.lock();
    // The old handle is captured before the try block so that the FINE log, written after
    // unlocking, can name both the source and the clone.
    String originalHandle = mPortletHandle;
    try {
      // A read-only portlet fails with PortletStateChangeRequired before any storage is created.
      if (mStateChangeFlag == IPortletDataContext.StateChangeFlag.readOnly) {
        throw createWsrpFaultException("ERR_ENTITY_READ_ONLY",
                                       new String [] {mPortletHandle},
                                       mConfigurationContext,
                                       IConfigurationContext.WsrpFault.PortletStateChangeRequired,
                                       null);
      }

      String newHandle = PersistentProducerDataStore.generatePortletHandle();

      // Create new storage
      try {
        // Storage for the new handle is created before any field changes. If
        // createPortletDataStorage throws an IOException, the object keeps its original handle and
        // storage, and the caller gets an OperationFailed fault.
        setPersistentStorage(
          getProducerDataStore().createPortletDataStorage(newHandle, mRequestContext));
      }
      catch (IOException ioEx) {
        throw createWsrpFaultException("ERR_PERSISTING_PORTLET_DATA",
                                       new String [] {newHandle},
                                       mConfigurationContext,
                                       IConfigurationContext.WsrpFault.OperationFailed, ioEx);
      }

      // Change the portlet handle to the new one
      mPortletHandle  = newHandle;
      // The clone is made writable and marked new, whatever non-read-only flag the source had.
      mStateChangeFlag = IPortletDataContext.StateChangeFlag.readWrite;
      mNewInstance     = true;

      mPreferences = copyPreferences(mPreferences);

      // Persists the clone under its new handle while the write lock is still held.
      doUpdate();

    } finally {
      mWriteLock.unlock();
    }

    if (LOGGER.isLoggable(Level.FINE))
    {
      LOGGER.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                  "Cloned portlet " + originalHandle + " (new handle = " + mPortletHandle +
                  ") and stored in new persistent storage.");

      if (LOGGER.isLoggable(Level.FINER))
        LOGGER.logp(Level.FINER, CLASS_NAME, METHOD_NAME,
                    "Object state after cloning: " + toString());
    }
  }


  /**
   * Deletes this persistent portlet data.
   */
  @Override
  protected void delete()
    throws IOException
  {
    // Only the read lock is needed because no field of this object changes; only the storage
    // behind it is destroyed.
    mReadLock.lock();
    try {
      getPersistentStorage().destroy();
    } finally {
      mReadLock.unlock();
    }
  }
}
