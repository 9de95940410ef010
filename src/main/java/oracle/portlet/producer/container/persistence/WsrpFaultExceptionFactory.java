/*
 * Builds WSRPFaultException instances whose messages come from PortletContainerBundle by key and
 * parameters. The configuration context creates the fault itself, with the chosen fault type and
 * an optional cause. Instance methods reuse a bundle loaded once per object. The static variants,
 * for code without an instance, load the bundle on every call. The four-argument overloads pass a
 * null cause to the five-argument ones.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.util.Locale;
import java.util.ResourceBundle;

import oracle.portlet.producer.container.resource.PortletContainerBundle;
import oracle.portlet.utils.TextUtils;

abstract class WsrpFaultExceptionFactory
   {
   /**
    * Loaded when the subclass object is constructed, using the default locale and class loader
    * that are current at that moment.
    */
   private final ResourceBundle mMessages = getResourceBundle ();
   
   protected final WSRPFaultException createWsrpFaultException (String bundleMessage, 
                                                                String [] messageParams,
                                                                IConfigurationContext configurationContext,
                                                                IConfigurationContext.WsrpFault fault)
      {
      // Same as the five-argument form, but with no cause attached.
      return createWsrpFaultException (bundleMessage, 
                                       messageParams,
                                       configurationContext,
                                       fault,
                                       null);
      }


   protected final WSRPFaultException createWsrpFaultException (String bundleMessage, 
                                                                String [] messageParams,
                                                                IConfigurationContext configurationContext,
                                                                IConfigurationContext.WsrpFault fault,
                                                                Throwable cause)
      {
      // The key is looked up in the bundle and filled with messageParams, for example the handle
      // in ERR_UPGRADING_CONSUMER_REG_DATA.
      final String    message = 
         TextUtils.getString (mMessages, bundleMessage, messageParams);
      
      // configurationContext must be non-null; it decides how the fault type, message and cause
      // are combined into the exception.
      return configurationContext.createWsrpFaultException (fault, message, cause);
      }


   protected static final WSRPFaultException 
      sCreateWsrpFaultException (String bundleMessage, 
                                 String [] messageParams,
                                 IConfigurationContext configurationContext,
                                 IConfigurationContext.WsrpFault fault)
      {
      // Static counterpart with no cause, for static methods such as recreate.
      return sCreateWsrpFaultException (bundleMessage, 
                                        messageParams,
                                        configurationContext,
                                        fault,
                                        null);
      }


   protected static final WSRPFaultException 
      sCreateWsrpFaultException (String bundleMessage, 
                                 String [] messageParams,
                                 IConfigurationContext configurationContext,
                                 IConfigurationContext.WsrpFault fault,
                                 Throwable cause)
      {
      // The bundle is fetched on each call here, because a static method cannot use the
      // per-instance field.
      final String    message = 
         TextUtils.getString (getResourceBundle (), bundleMessage, messageParams);
      
      return configurationContext.createWsrpFaultException (fault, message, cause);
      }


   private static ResourceBundle getResourceBundle ()
      {
      // Uses the thread context class loader so that the bundle is found through the loader of the
      // running request's thread.
      return ResourceBundle.getBundle (PortletContainerBundle.class.getName (),
                                          Locale.getDefault (),
                                          Thread.currentThread ().getContextClassLoader ());
      }
   }
