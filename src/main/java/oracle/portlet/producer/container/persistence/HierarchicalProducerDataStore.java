/*
 * Factory for hierarchical portlet records: both createPortletData overrides build a
 * HierarchicalPortletData wired to this store. Unlike the flat records, these objects record the
 * new handle as a child of a stored parent copy when cloned. When deleted, they look up each child
 * through this store and delete it before destroying their own storage. One override starts a
 * record for a new portlet under a producer offered portlet handle; the other restores one from
 * persisted state with the given state change flag.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import oracle.portlet.producer.container.persistence.storage.PersistentStorage;

/**
 * Persistent producer data store that assumes an arbitrary hierarchy for WSRP
 * portlet instances.  See {@link HierarchicalPortletData} for more details.
 */
final class HierarchicalProducerDataStore
  extends PersistentProducerDataStore
{
  public HierarchicalProducerDataStore()
  {
    super();
  }


  /**
   * {@inheritDoc}
   * <br />
   * Creates a new HierarchicalPortletData for the given portlet.
   */
  @Override
  protected HierarchicalPortletData createPortletData(String                      portletHandle,
                                                        String                    popHandle,
                                                        PersistentStorage         persistentStorage,
                                                        IConfigurationContext  configurationContext,
                                                        IRequestContext        requestContext)
    throws WSRPFaultException
  {
    // Passing this store lets the record create storage, and look up its parent and children,
    // through the same store that made it.
    return new HierarchicalPortletData(portletHandle,
                                         popHandle,
                                         persistentStorage,
                                         this,
                                         configurationContext,
                                         requestContext);
  }


  @Override
  protected HierarchicalPortletData createPortletData(BasePortletData.PersistedPortletState    pps,
                                                        IPortletDataContext.StateChangeFlag          stateChangeFlag,
                                                        PersistentStorage        persistentStorage,
                                                        IConfigurationContext configurationContext,
                                                        IRequestContext       requestContext)
    throws WSRPFaultException
  {
      // The restoring variant hands the persisted state and flag straight to
      // HierarchicalPortletData, whose superclass rebuilds the record.
      return new HierarchicalPortletData(pps, stateChangeFlag,
                                           persistentStorage,
                                           this,
                                           configurationContext,
                                           requestContext);
  }
}
