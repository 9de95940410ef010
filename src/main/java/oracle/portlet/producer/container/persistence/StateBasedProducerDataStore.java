/*
 * Keeps registration and portlet data on the consumer side: the producer holds nothing between
 * requests and rebuilds each object from bytes the consumer sends back. register and
 * createPortletInstance build new state-based objects around freshly generated handles.
 * getRegistrationDataContext and getPortletInstance first decode the bytes in the current format.
 * If that raises InvalidStateException, they retry through an upgrade from an older producer
 * format. Whichever path succeeds, the handle inside the rebuilt object must equal the handle the
 * consumer named, or an InconsistentParameters WSRP fault is thrown. init, destroy, deregister and
 * deletePortletInstance have nothing to set up or release.
 */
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
import oracle.portlet.producer.container.resource.PortletContainerBundle;

/**
 * This data store creates producer data objects that have State that is handed
 * around to the Consumer. Thus, the actual persistence is done in the Consumer.
 * <p>
 * Upgrade: Need to be able to recreate objects from old state formats, and
 * expect things to work.
 */
class StateBasedProducerDataStore
      extends BaseProducerDataStore
      implements IExportableProducerDataStore 
   {
   /**
    * Passed as the source class to every logp call so that both loggers report the same class
    * name.
    */
   private static final String CLASS_NAME = StateBasedProducerDataStore.class.getName ();
   /**
    * java.util.logging logger localized through PortletContainerBundle; used here only for the
    * FINE notice that a state is being upgraded.
    */
   private static final Logger LOGGER = Logger.getLogger (CLASS_NAME, PortletContainerBundle.class.getName ());
   
   /**
    * ODL logger for incident-level errors, logged under bundle message keys with their parameters
    * just before the matching WSRP fault is thrown.
    */
   private static final ADFLogger _LOG = ADFLogger.createADFLogger(StateBasedProducerDataStore.class);

   /**
    * No setup is needed, because this store keeps no fields or connections to configure.
    */
   @Override
   public void init (Map<String, String[]> initParams, IConfigurationContext configurationContext)
      {
      }

   /**
    * Nothing to release, because nothing is held between calls.
    */
   @Override
   public void destroy ()
      {
      }

   @Override           
   public IRegistrationDataContext register (IRegistrationData registrationData,
                                             IConfigurationContext configurationContext,
                                             IRequestContext requestContext) 
            throws WSRPFaultException 
      {
      // The handle comes from the base class generator, and nothing is recorded here. From then on
      // the new object is known only through the state that the consumer keeps and sends back.
      final String   registrationHandle = generateRegistrationHandle ();
      IRegistrationDataContext   registrationDataContext =
         new StateBasedRegistrationData (registrationHandle, 
                                         registrationData,
                                         configurationContext);
      
      // The caller receives the new object directly; its serialized state is what reaches the
      // consumer.
      return registrationDataContext;
      }
   

   @Override
   public IRegistrationDataContext getRegistrationDataContext (String registrationHandle,
                                                               byte [] registrationState,
                                                               IConfigurationContext configurationContext,
                                                               IRequestContext requestContext)
            throws WSRPFaultException 
      {
      // Assigned on exactly one of the two paths below; if both fail, an exception leaves the
      // method first.
      IRegistrationDataContext   registrationDataContext;
      
      try
         {
         // Current format first: recreate throws InvalidStateException when the bytes lack the
         // expected leading marker, and that is the cue to try the older format instead.
         registrationDataContext =
            StateBasedRegistrationData.recreate (registrationState, configurationContext);
         }
      catch (InvalidStateException ise)
         {
            // Logged only at FINE with the cause attached, because falling back is the normal path
            // for consumers still holding state written in the older format.
            LOGGER.logp(Level.FINE, CLASS_NAME, "getRegistrationDataContext",
                        "Failed to recreate registration data using consumer " +
                        "supplied state. Attempting to upgrade from old " +
                        "producer format.",ise);
            
            // Attempt to process the state data as though it were in the old
            // format (serialized PortalContextImpl) and then convert it to
            // the new StateBasedRegistrationData format. 
            registrationDataContext = upgradeConsumerRegistrationData(registrationHandle,
                                                         registrationState, 
                                                         configurationContext,
                                                         requestContext);
         }
      
      // The handle is read from the decoded state, not taken from the request. A consumer naming
      // "R1" while sending state that decodes to "R2" is rejected instead of being served another
      // registration's data.
      if (!registrationHandle.equals
         (registrationDataContext.getHandle ()))
         {
         final String METHOD_NAME = "getRegistrationDataContext"; 
         // Parameters are the decoded handle, the object kind and the requested handle, in that
         // order; the same array is reused for the fault message.
         _LOG.logp(ODLLevel.INCIDENT_ERROR,
                   CLASS_NAME,
                   METHOD_NAME,
                   "INCONSISTENT_CONSUMER_STATE",
                   new String[] { registrationDataContext.getHandle(),
                                  "registration",
                                  registrationHandle });
         // InconsistentParameters tells the consumer that its handle and state do not belong
         // together.
         throw createWsrpFaultException ("INCONSISTENT_CONSUMER_STATE",
                                         new String [] 
                                            { registrationDataContext.getHandle(), 
                                              "registration",
                                              registrationHandle },
                                         configurationContext,
                                         IConfigurationContext.WsrpFault.InconsistentParameters);
         }
      // Reached only when the handles match.
      return registrationDataContext;
      }


   /**
    * The consumer owns the only copy of the state, so dropping its handle and bytes is all
    * deregistration takes.
    */
   @Override
   public void deregister (IRegistrationDataContext registrationDataContext,
                           IConfigurationContext configurationContext,
                           IRequestContext requestContext) 
      {
      // Nothing to do since the State object is in the Consumer.
      }


   /**
    * Create and store new Portlet Data
    * @param popHandle   Handle of Producer Offered Portlet
    * @return            Portlet Data
    */
   @Override           
   public IPortletDataContext createPortletInstance (String popHandle,
                                                     IConfigurationContext configurationContext,
                                                     IRequestContext requestContext)
      throws WSRPFaultException
      {
      // Generated by the base class; the handle is carried inside the new object's state and
      // checked again whenever that state comes back.
      final String    portletHandle = generatePortletHandle ();
      
      // Unlike registration data, portlet data also receives the request context when it is built.
      IPortletDataContext portletDataContext =
         new StateBasedPortletData (portletHandle, 
                                    popHandle,
                                    configurationContext,
                                    requestContext);
      
      // Nothing is stored here, so "create and store" amounts to building the object; its state
      // goes back to the consumer.
      return portletDataContext;
      }


	@Override
   public IPortletDataContext getPortletInstance (String portletHandle,
                                                  byte [] portletState,
                                                  IPortletDataContext.StateChangeFlag stateChangeFlag,
                                                  IConfigurationContext configurationContext,
                                                  IRequestContext requestContext) 
          throws WSRPFaultException 
      {
      // Set either by recreate or by the upgrade fallback; otherwise an exception ends the method.
      IPortletDataContext portletDataContext;
      
      try
         {
         // The state-change flag is passed through so that the rebuilt object knows how changes to
         // its state may be handled on this request.
         portletDataContext =
            StateBasedPortletData.recreate (portletState, 
                                            stateChangeFlag, 
                                            configurationContext, 
                                            requestContext);
         }
      catch (InvalidStateException ise)
         {
            // Same fallback as for registrations: a FINE log with the cause, followed by an
            // attempt to read the older format.
            LOGGER.logp(Level.FINE, CLASS_NAME, "getPortletInstance",
                        "Failed to recreate portlet data using consumer " +
                        "supplied state. Attempting to upgrade from old " +
                        "producer format.",ise);
            
            // Attempt to process the state data as though it were in the old
            // format and then convert it to the new StateBasedPortletData
            // format. 
            portletDataContext = upgradeConsumerPortletData(portletHandle,
                                         portletState, stateChangeFlag,
                                         configurationContext, requestContext);
         }

      // Check consistency of handles
      if (!portletHandle.equals(portletDataContext.getHandle ()))
         {
         final String METHOD_NAME = "getRegistrationDataContext"; 
         // Same incident as for registrations, with "portlet" as the object kind so that the log
         // tells the two cases apart.
         _LOG.logp(ODLLevel.INCIDENT_ERROR, 
                   CLASS_NAME,
                   METHOD_NAME,                    
                   "INCONSISTENT_CONSUMER_STATE",
                   new String[] { portletDataContext.getHandle(), 
                                  "portlet",
                                  portletHandle });
         // Rejects state whose embedded handle differs from the requested one, even though the
         // bytes decoded without error.
         throw createWsrpFaultException ("INCONSISTENT_CONSUMER_STATE", 
                                         new String [] 
                                            {portletDataContext.getHandle(), 
                                             "portlet",  
                                             portletHandle }, 
                                         configurationContext,
                                         IConfigurationContext.WsrpFault.InconsistentParameters);
         }
                  
      return portletDataContext;
      }


   /**
    * Nothing to delete on the producer, since the portlet's state lives only with the consumer.
    */
   @Override
   public void deletePortletInstance (String portletHandle, 
                                      IConfigurationContext configurationContext,
                                      IRequestContext requestContext) 
      {
      // Nothing to do since the State object is in the Consumer.
      }
   
   
   /**
    * Wraps StateBasedRegistrationData.upgrade so that every failure leaves as a
    * WSRPFaultException. Faults pass through untouched, while I/O and not-found errors are logged
    * and converted to OperationFailed faults that carry the handle and the original cause.
    */
   private IRegistrationDataContext
      upgradeConsumerRegistrationData(String registrationHandle, 
                                      byte[] registrationState, 
                                      IConfigurationContext configurationContext,
                                      IRequestContext requestContext)
         throws WSRPFaultException
   {
      // Never returned as null: every path either assigns it or throws.
      IRegistrationDataContext   registrationDataContext = null;
      
      final String METHOD_NAME = "upgradeConsumerRegistrationData";
      try
         {
         registrationDataContext = 
             StateBasedRegistrationData.upgrade(registrationHandle, 
                                                registrationState, 
                                                requestContext,
                                                configurationContext);
         }
      catch (WSRPFaultException wfe)
         {
         // Rethrown as is so that an existing fault keeps its own type and message instead of
         // being wrapped in OperationFailed.
         throw wfe;
         }
      catch (IOException ioe)
         {
         // An IOException means the bytes could not be parsed even in the older format; this is
         // logged as an incident with the registration handle.
         _LOG.logp(ODLLevel.INCIDENT_ERROR,
                   CLASS_NAME,
                   METHOD_NAME,                
                   "ERR_UPGRADING_CONSUMER_REG_DATA",
                   new String[] { registrationHandle },
                   ioe);
         // OperationFailed rather than InconsistentParameters, and the cause is kept so that the
         // parse error reaches the fault.
         throw createWsrpFaultException ("ERR_UPGRADING_CONSUMER_REG_DATA", 
                                         new String [] { registrationHandle }, 
                                          configurationContext, 
                                          IConfigurationContext.WsrpFault.OperationFailed, 
                                          ioe);
         }
      catch (ContainerObjectNotFoundException onfe)
         {
         // Thrown when the older state has no usable entry for the registration or holds an
         // unexpected or unloadable class; it is reported the same way as an I/O failure.
         _LOG.logp(ODLLevel.INCIDENT_ERROR,
                   CLASS_NAME,
                   METHOD_NAME,                        
                   "ERR_UPGRADING_CONSUMER_REG_DATA",
                   new String[] { registrationHandle },
                   onfe);
         throw createWsrpFaultException ("ERR_UPGRADING_CONSUMER_REG_DATA", 
                                         new String [] { registrationHandle }, 
                                          configurationContext, 
                                          IConfigurationContext.WsrpFault.OperationFailed, 
                                          onfe);
         }
      
      // A non-null upgraded object; the caller still checks its handle.
      return registrationDataContext;
   }
   
   
   /**
    * Portlet counterpart of upgradeConsumerRegistrationData. It has the same mapping:
    * WSRPFaultException passes through, while IOException and ContainerObjectNotFoundException
    * become OperationFailed faults keyed by the portlet handle.
    */
   private IPortletDataContext
     upgradeConsumerPortletData(String portletHandle,
                                byte[] portletState,
                                IPortletDataContext.StateChangeFlag stateChangeFlag,
                                IConfigurationContext configurationContext,
                                IRequestContext requestContext)
       throws WSRPFaultException
   {
      // Assigned by upgrade or left behind by a throw, so the method never returns null.
      IPortletDataContext portletContext = null;
      
      final String METHOD_NAME = "upgradeConsumerPortletData";
      try
         {
         portletContext = 
            StateBasedPortletData.upgrade(portletHandle, 
                                          portletState,                                                 
                                          stateChangeFlag,
                                          configurationContext,
                                          requestContext);
         }
      catch (WSRPFaultException wfe)
         {
         // Passed on unwrapped so that the fault chosen inside upgrade reaches the consumer.
         throw wfe;
         }
      catch (IOException ioe)
         {
         // The older-format bytes could not be read; logged with the portlet handle and the I/O
         // cause.
         _LOG.logp(ODLLevel.INCIDENT_ERROR,
                   CLASS_NAME,
                   METHOD_NAME,        
                   "ERR_UPGRADING_CONSUMER_PORTLET_DATA",
                   new String[] { portletHandle },
                   ioe);
         throw createWsrpFaultException ("ERR_UPGRADING_CONSUMER_PORTLET_DATA", 
                                         new String [] { portletHandle }, 
                                          configurationContext, 
                                          IConfigurationContext.WsrpFault.OperationFailed, 
                                          ioe);
      
         }
      catch (ContainerObjectNotFoundException onfe)
         {
         // No portlet data could be found in the older state; this is reported under the same
         // message key as an I/O failure.
         _LOG.logp(ODLLevel.INCIDENT_ERROR,
                   CLASS_NAME,
                   METHOD_NAME,                
                   "ERR_UPGRADING_CONSUMER_PORTLET_DATA",
                   new String[] { portletHandle },
                   onfe);
         throw createWsrpFaultException ("ERR_UPGRADING_CONSUMER_PORTLET_DATA", 
                                         new String [] { portletHandle }, 
                                          configurationContext, 
                                          IConfigurationContext.WsrpFault.OperationFailed, 
                                          onfe);
         }

      // The caller compares this object's handle with the requested one before using it.
      return portletContext;
   }
   
   
   }
