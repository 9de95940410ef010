/*
 * Factory for flat portlet records. Each createPortletData override builds a FlatPortletData and
 * passes this store as its producer data store, which the record later uses to create storage when
 * it is cloned. One override starts a record for a new portlet from its handle and the producer
 * offered portlet handle. The other rebuilds a record from persisted state and a state change
 * flag.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import oracle.portlet.producer.container.persistence.storage.PersistentStorage;

/**
 * Persistent producer data store that assumes a flat hierarchy for WSRP
 * portlet instances.  See {@link FlatPortletData} for more
 * details.
 */
final class FlatProducerDataStore
  extends PersistentProducerDataStore
{
  /**
   * Adds no state of its own beyond what the superclass constructor sets up.
   */
  public FlatProducerDataStore()
  {
    super();
  }


  @Override
  protected FlatPortletData createPortletData(String                      portletHandle,
                                                String                    popHandle,
                                                PersistentStorage         persistentStorage,
                                                IConfigurationContext  configurationContext,
                                                IRequestContext        requestContext)
    throws WSRPFaultException
  {
    // The new record gets this store, so its cloneInstance can ask this store for fresh storage.
    return new FlatPortletData(portletHandle,
                                 popHandle,
                                 persistentStorage,
                                 this,
                                 configurationContext,
                                 requestContext);
  }


  @Override
  protected FlatPortletData createPortletData(BasePortletData.PersistedPortletState    pps,
                                                IPortletDataContext.StateChangeFlag          stateChangeFlag,
                                                PersistentStorage        persistentStorage,
                                                IConfigurationContext configurationContext,
                                                IRequestContext       requestContext)
    throws WSRPFaultException
  {
      return new FlatPortletData(pps, stateChangeFlag,
                                   persistentStorage,
                                   this,
                                   configurationContext,
                                   requestContext);
  }
}
