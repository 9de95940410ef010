/*
 * Picks one concrete producer data store during init and forwards every data-store, export and
 * import call to it unchanged. The store type comes from the persistent-store setting. Consumer
 * storage gets a state-based store. Database or File storage gets a hierarchical or a flat store,
 * depending on a second setting. Each setting is read from the init parameters first and falls
 * back to the JNDI environment entry when the parameter is missing or invalid. init must run
 * before any other method, because every method goes through mTarget, which stays null until then.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IExportableProducerDataStore;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPropertyDescription;
import com.oracle.producer.spi.IRegistrationData;
import com.oracle.producer.spi.IRegistrationDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.portlet.producer.container.EnvEntry;
import oracle.portlet.producer.container.resource.PortletContainerBundle;

/**
 * A producer data store which delegates to a data store chosen by the
 * configured persistent store type.
 */
public class ProducerDataStoreImpl
  implements IExportableProducerDataStore
{
  /**
   * Passed as the source class to every logp call below.
   */
  private static final String CLASS_NAME = ProducerDataStoreImpl.class.getName(); 
  /**
   * Built with the container resource bundle, so logged message text can be resolved through that
   * bundle.
   */
  private static final Logger LOGGER =
    Logger.getLogger(CLASS_NAME, 
                     PortletContainerBundle.class.getName()); 
 
 /**
   * the data store instance to whom all interface methods
   * are delegated to.
   */
  private IExportableProducerDataStore mTarget;
  
  /**
   * {@inheritDoc}
   */
  public byte[] getExtraExportData(IPortletDataContext portletDataContext)
    throws WSRPFaultException
  {
    // Every forwarding method here adds no checks or translation, so WSRP faults and results from
    // the chosen store pass through as they are.
    return mTarget.getExtraExportData(portletDataContext);
  }

  /**
   * {@inheritDoc}
   */
  public IPortletDataContext importPortletInstance(byte[] importContext,
                                                   String portletImportId,
                                                   byte[] portletExportData,
                                                   IConfigurationContext configurationContext,
                                                   IRequestContext requestContext)
    throws WSRPFaultException
  {
    return
      mTarget.importPortletInstance(importContext, portletImportId, portletExportData, configurationContext, requestContext);
  }

  /**
   * {@inheritDoc}
   */
  public IPortletDataContext importPortletInstance(String popHandle,
                                                   Map<String, String []> preferenceValues,
                                                   byte[] subHandleToImportId,
                                                   IConfigurationContext configurationContext,
                                                   IRequestContext requestContext)
    throws WSRPFaultException
  {
    return
      mTarget.importPortletInstance(popHandle, preferenceValues, subHandleToImportId, configurationContext, requestContext);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isImportRecognized(byte[] importContext)
  {
    return mTarget.isImportRecognized(importContext);
  }

  /**
   * {@inheritDoc}
   */
  public void init(Map<String,String[]> initParams,
                   IConfigurationContext configurationContext)
    throws Exception
  {
     // May be null when neither an init parameter nor the JNDI entry supplies a value.
     String storageType = getContainerSettingValue(EnvEntry.PERSISTENT_STORE, initParams);
     // equalsIgnoreCase on the literal gives false for null, so a null type safely reaches the
     // unsupported-type check; "database" or "DATABASE" both match here.
     boolean isDatabaseStorage = "Database".equalsIgnoreCase(storageType);
     boolean isFileStorage = "File".equalsIgnoreCase(storageType);
     boolean isConsumerStorage = "Consumer".equalsIgnoreCase(storageType);

     // The three literals differ, so at most one flag is true; anything else, including null, is
     // rejected before mTarget is assigned.
     if (!isDatabaseStorage && !isFileStorage && !isConsumerStorage) {
       throw new IllegalArgumentException("Persistent storage of type: " + storageType + " is not supported.");
     }
     
     //all delegators have a common interface so
     //create our target based on our configuration
     if (isConsumerStorage) {
       //unique case: consumer storage
       mTarget = new StateBasedProducerDataStore();
     }
     else {
       //normal case: database or file storage
       boolean useHierarchicalStore = 
        "true".equalsIgnoreCase(getContainerSettingValue(EnvEntry.USE_HIERARCHICAL_STORE, initParams));
       // Only "true" in any letter case selects the hierarchical store; a missing, invalid or
       // other value gives the flat store. Database and File are not told apart here, and the same
       // initParams go on to the chosen store.
       mTarget =
         useHierarchicalStore ? new HierarchicalProducerDataStore() : new FlatProducerDataStore(); 
     }
     
     //init our target
     mTarget.init(initParams, configurationContext);
  }
    
    /**
     * {@inheritDoc}
     */
    public void destroy() 
    {
      // Must follow a successful init; with mTarget still null this throws NullPointerException.
      mTarget.destroy();
    }

    /**
     * {@inheritDoc}
     */
    public IRegistrationDataContext register(IRegistrationData registrationData,
                                             IConfigurationContext configurationContext,
                                             IRequestContext requestContext)
      throws WSRPFaultException
    {
      return mTarget.register(registrationData, configurationContext, requestContext);
    }

    /**
     * {@inheritDoc}
     */
    public IRegistrationDataContext getRegistrationDataContext(String registrationHandle,
                                                               byte[] registrationState,
                                                               IConfigurationContext configurationContext,
                                                               IRequestContext requestContext)
      throws WSRPFaultException
    {
      return
        mTarget.getRegistrationDataContext(registrationHandle, registrationState, configurationContext, requestContext);
    }

    /**
     * {@inheritDoc}
     */
    public void deregister(IRegistrationDataContext registrationDataContext,
                           IConfigurationContext configurationContext,
                           IRequestContext requestContext)
      throws WSRPFaultException
    {
      mTarget.deregister(registrationDataContext, configurationContext, requestContext);
    }

    /**
     * {@inheritDoc}
     */
    public Set<IPropertyDescription> getRegistrationPropertyDescriptions(IConfigurationContext configurationContext,
                                                                         IRequestContext requestContext)
      throws WSRPFaultException
    {
      return mTarget.getRegistrationPropertyDescriptions(configurationContext, requestContext);
    }

    /**
     * {@inheritDoc}
     */
    public IPortletDataContext createPortletInstance(String popHandle,
                                                     IConfigurationContext configurationContext,
                                                     IRequestContext requestContext)
      throws WSRPFaultException
    {
      return mTarget.createPortletInstance(popHandle, configurationContext, requestContext);
    }

    /**
     * {@inheritDoc}
     */
    public IPortletDataContext getPortletInstance(String portletHandle,
                                                  byte[] portletState,
                                                  IPortletDataContext.StateChangeFlag stateChangeFlag,
                                                  IConfigurationContext configurationContext,
                                                  IRequestContext requestContext)
      throws WSRPFaultException
    {
      return
        mTarget.getPortletInstance(portletHandle, portletState, stateChangeFlag, configurationContext, requestContext);
    }

    /**
     * {@inheritDoc}
     */
    public void deletePortletInstance(String portletHandle,
                                      IConfigurationContext configurationContext,
                                      IRequestContext requestContext)
      throws WSRPFaultException
    {
      mTarget.deletePortletInstance(portletHandle, configurationContext, requestContext);
    }
    
  
  /**
   * Helper method for reading a value from the init parameters or, failing
   * that, from the JNDI environment entry
   * @param setting
   * @param initParams 
   * @return String which could be null if the setting has not been configured properly
   */
  public static String getContainerSettingValue(EnvEntry.ContainerSetting setting,
                                                Map<String,String[]> initParams)
  {
    // Used only as the source method name in log records.
    final String METHOD_NAME = "getContainerSettingValue";
    // Stays null when the parameter is absent, so control falls through to the JNDI lookup.
    String value = null;

    //try to read the value from the init parameters
    String[] values = initParams.get(setting.getPlainName());

    // initParams itself must be non-null. An empty array is treated like a missing parameter, and
    // only the first element of a multi-valued parameter is used, so {"File","Database"} yields
    // "File".
    if (values != null && values.length > 0) {
      value = values[0];
      // Checks the value against the setting's allowable values before accepting it.
      if (!EnvEntry.validateValue(value, setting.getAllowableValues())) {
        LOGGER.logp(Level.WARNING,
                    CLASS_NAME, 
                    METHOD_NAME, 
                    "Configuration setting " + setting.getPlainName() +
                    " init parameter value " + value +
                    " is not valid. Allowable " +
                    " values are " + Arrays.asList(setting.getAllowableValues())
                   );
        // Clearing the value makes an invalid parameter behave like a missing one, so the JNDI
        // entry is tried next.
        value = null;
      }
      else {
        // The guard skips building the message string when CONFIG logging is off.
        if (LOGGER.isLoggable(Level.CONFIG)) {
          LOGGER.logp(Level.CONFIG,
                      CLASS_NAME,
                      METHOD_NAME,
                      "Read init parameter: " + setting.getPlainName() + " value: " + value);
        }
      }

    }

    // Reached both when the parameter was absent and when it failed validation.
    if (value == null) { //the init parameter was missing or not valid
      //fall back to the JNDI environment entry
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE,
                    CLASS_NAME, 
                    METHOD_NAME, 
                    "Configuration setting " + setting.getPlainName() +
                    " not (correctly) defined in init parameters, looking for JNDI environment entry.");
       }
      // The environment entry's value is returned as it is, without the allowable-values check
      // applied to init parameters, and it may be null.
      value = EnvEntry.lookup(setting).getValue();

    }

    // A valid init parameter always wins over the environment entry.
    return value;
  }

}
