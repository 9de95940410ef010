/*
 * Registration data whose serialized form travels to the consumer and returns on later requests.
 * getState writes the object stream header, MAGIC_NUMBER and the base class fields through
 * writeInternal. It keeps the bytes cached until doUpdate clears them. recreate reads the same
 * layout back and throws InvalidStateException when the leading int is wrong, which callers take
 * as the cue to try upgrade. upgrade converts older state that holds a PortalContextImpl under the
 * "registration" key. The locks come from the base class and guard the cached bytes.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IRegistrationData;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.share.logging.ADFLogger;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.portlet.producer.container.ContainerObjectNotFoundException;
import oracle.portlet.producer.container.resource.PortletContainerBundle;
import oracle.portlet.server.containerimpl.PortalContextImpl;

/**
 * A persistent IRegistrationData object whose state is handed to the
 * consumer over WSRP and kept there.
 */
class StateBasedRegistrationData
      extends BaseRegistrationData
   {
   /* Written at the start of the state so that the current format can be
    * told apart from old formats.
    */
   private static final int MAGIC_NUMBER = 1168970478;
   
   /**
    * Source class name for every log record and incident written by this class.
    */
   private static final String CLASS_NAME = StateBasedRegistrationData.class.getName ();
   /**
    * Localized logger used for the FINER dumps and the INFO upgrade notice.
    */
   private static final Logger LOGGER = Logger.getLogger (CLASS_NAME, PortletContainerBundle.class.getName ());
   
   /**
    * ODL logger for incident errors raised while writing or reading state.
    */
   private static final ADFLogger _LOG = ADFLogger.createADFLogger(StateBasedRegistrationData.class);
   
   /**
    * Needed only to build WSRP faults when getState fails.
    */
   private final IConfigurationContext mConfigurationContext;
   
   /**
    * Null means the bytes must be serialized again on the next getState call.
    */
   private byte [] mCachedState = null;
   
   /**
    * Key under which older consumer state holds the PortalContextImpl.
    */
   private static final String REGISTRATION_DATA_ITEM = "registration";
   
   /**
    * Builds an empty shell for recreate and upgrade, which then fill it through readInternal or
    * upgradePortalContextImpl.
    */
   private StateBasedRegistrationData (IConfigurationContext configurationContext)
      {
      mConfigurationContext = configurationContext;
      }
   
   /**
    * Normal constructor for new Registration
    */
   public StateBasedRegistrationData (String registrationHandle,
                                      IRegistrationData registrationData,
                                      IConfigurationContext configurationContext)
            throws WSRPFaultException
      {
      // Handle and registration data are kept by the base class and later serialized by
      // writeInternal.
      super (registrationHandle, registrationData);
      
      mConfigurationContext = configurationContext;
      }
   

   @Override
   void doUpdate ()
      {
      // Taking the write lock makes the reset wait for any getState call that holds the read lock,
      // so a stale byte array is not cached after this returns.
      mWriteLock.lock ();
      try
         {
         mCachedState = null;
         }
      finally
         {
         mWriteLock.unlock ();
         }
      }


   /**
    * Returns the consumer-bound bytes and reuses the cached array until doUpdate runs; callers
    * receive that array itself, not a copy.
    */
   public byte [] getState () 
      throws WSRPFaultException
      {
      mReadLock.lock ();
      try
         {
         // Serialization happens only on the first call after construction or after doUpdate.
         if (null == mCachedState)
            {
            // Put all data into buffer to make one bulk write request and
            // speed up the externalizing.
            ByteArrayOutputStream baos = new ByteArrayOutputStream ();
            try
               {
               // Creating the stream writes its header first; recreate depends on that header
               // coming before the marker.
               ObjectOutputStream oos = new ObjectOutputStream (baos);
               // The marker must come before writeInternal, because recreate reads an int and
               // compares it before calling readInternal.
               oos.writeInt (MAGIC_NUMBER);
               writeInternal (oos);
               // Without the flush, data still held in the object stream's buffer would be missing
               // from baos.
               oos.flush ();
               }
            catch (IOException ioe)
               {
	        	final String METHOD_NAME = "getState";
	            _LOG.logp(ODLLevel.INCIDENT_ERROR, 
                          CLASS_NAME,
                          METHOD_NAME,
	                      "ERR_WRITING_OBJECT_STATE",
	                      new String[] { "registration",  getHandle () },
	                      ioe);
               // Any write error is turned into a WSRP fault that names the object kind and
               // handle, and no cache entry is left behind.
               throw createWsrpFaultException ("ERR_WRITING_OBJECT_STATE",
                                               new String [] { "registration",  getHandle () },
                                               mConfigurationContext,
                                               IConfigurationContext.WsrpFault.InconsistentParameters,
                                               ioe);
               }
         
            // Cache
            mCachedState = baos.toByteArray ();
            }
         
         // Same array on every call until the next doUpdate.
         return mCachedState;
         }
      finally
         {
         mReadLock.unlock ();
         }
      }
   
   
   /**
    * Inverse of getState: reads the marker, then the base class fields. A wrong or unreadable
    * marker gives InvalidStateException so that the caller can fall back to upgrade. Any other
    * read or class failure becomes an InconsistentParameters WSRP fault.
    */
   static StateBasedRegistrationData
       recreate (byte [] state, 
                 IConfigurationContext configurationContext) 
   
       throws WSRPFaultException, InvalidStateException
      {
      
      if (state == null)
         {
         // Null is treated as zero bytes so that the stream below is always built over an array.
         state = new byte [0];
         }
   
      // The private constructor is used; fields are filled only by readInternal.
      final StateBasedRegistrationData registrationData = 
         new StateBasedRegistrationData (configurationContext);
      
      final String METHOD_NAME = "recreate";
      
      // Unpack the state data.
      try
         {
         final ObjectInputStream ois = 
            new ConsumerStateInputStream (new ByteArrayInputStream (state), "javax.xml.namespace");
         
         try
            {
            /* Make sure the first item in the input stream is the
             * expected magic number integer.
             */
            final int    streamId = ois.readInt ();
            // Any int other than MAGIC_NUMBER means the state was not written by getState in this
            // format.
            if (streamId != MAGIC_NUMBER)
               {
               throw new InvalidStateException ("Given state does " +
                  "not start with correct magic number");
               }
            }
         catch (IOException ioe)
            {
            // An I/O error while reading the marker is also treated as an older format, not as
            // corrupt data.
            throw new InvalidStateException ("Error reading magic number " +
               "from state", ioe);
            }
         
         // The marker has already matched here, so a failure now is reported as a fault and does
         // not trigger the upgrade path.
         registrationData.readInternal (ois);
         }
      catch (IOException ioe)
         {
         _LOG.logp(ODLLevel.INCIDENT_ERROR, 
                   CLASS_NAME,
                   METHOD_NAME,
                   "ERR_READING_OBJECT_STATE",
                   new String[] { "registration" },
                   ioe);
         
         // The static factory is used because no instance context is involved when building the
         // fault.
         throw sCreateWsrpFaultException("ERR_READING_OBJECT_STATE",
                                         new String [] { "registration" },
                                         configurationContext,
                                         IConfigurationContext.WsrpFault.InconsistentParameters,
                                         ioe);
         }
      catch (ClassNotFoundException cnfe)
         {
         // A class named in the stream could not be loaded, so the registration state cannot be
         // rebuilt.
         _LOG.logp(ODLLevel.INCIDENT_ERROR, 
                   CLASS_NAME,
                   METHOD_NAME,
                   "ERR_READING_OBJECT_STATE",
                   new String[] { "registration" },
                   cnfe);
         
         throw sCreateWsrpFaultException("ERR_READING_OBJECT_STATE",
                                         new String [] { "registration" },
                                         configurationContext,
                                         IConfigurationContext.WsrpFault.InconsistentParameters,
                                         cnfe);
         }

      // Guarded so that toString is built only when FINER output will be kept.
      if (LOGGER.isLoggable(Level.FINER))
         {
         LOGGER.logp (Level.FINER, CLASS_NAME, METHOD_NAME,
                      "Recreated StateBasedRegistrationData from consumer stored state: " +
                      registrationData.toString());
         }
      
      return registrationData;
      }
   
   
   /**
    * Reads older consumer state that stores a PortalContextImpl under "registration" and converts
    * it through the base class into a new object. IOException from parsing propagates unchanged. A
    * missing value, the wrong class or an unloadable class becomes
    * ContainerObjectNotFoundException.
    */
   static StateBasedRegistrationData
       upgrade(String handle,  
               byte [] state, 
               IRequestContext requestContext,
               IConfigurationContext configurationContext) 
     throws IOException, ContainerObjectNotFoundException
   {
      final String METHOD_NAME = "recreate";
      
      PortalContextImpl   portalContext = null;
      try
         {
         // all new producer use the new BaseRegistrationData format
         // assume old PortalContextImpl object
         ConsumerState consumerState = new ConsumerState(state);
         // The cast throws ClassCastException when the entry is not a PortalContextImpl; that case
         // is wrapped below.
         portalContext =
         (PortalContextImpl)consumerState.getValue(REGISTRATION_DATA_ITEM);
         if (portalContext == null)
         {
         // The message joins the handle and the key; for handle "abc" it reads "abc.registration".
         throw
         new ContainerObjectNotFoundException(handle + '.' + REGISTRATION_DATA_ITEM);                          
         }
         }
       catch (ClassCastException cce)
         {
         // A wrong type under the key is reported as not found, keeping the cast failure as the
         // cause.
         throw new ContainerObjectNotFoundException(handle, cce);
         }
       catch (ClassNotFoundException cnfe)
         {
         // A class in the older state that cannot be loaded is also reported as not found.
         throw new ContainerObjectNotFoundException(handle, cnfe);
         }

       // convert
       StateBasedRegistrationData    registrationData =
             upgradePortalContextImpl(handle, 
                                      portalContext,
                                      requestContext,
                                      new StateBasedRegistrationData(configurationContext));

       // The INFO notice records that registration state supplied by the consumer was converted.
       if (LOGGER.isLoggable(Level.INFO))
         {
         LOGGER.logp (Level.INFO, 
                      CLASS_NAME,
                      METHOD_NAME,         
                      "UPGRADED_PERSISTENT_DATA",
                      new String [] { "registration", 
                                       handle, 
                                      "consumer" });
         
         // FINER is finer than INFO, so this detail is written only when the INFO notice above is
         // also enabled.
         if (LOGGER.isLoggable(Level.FINER))
            {
            LOGGER.logp (Level.FINER, CLASS_NAME, METHOD_NAME,
                         "Upgraded registration data details: " +
                         registrationData.toString());
            }
         }
      
       // The returned object is written in the current format by getState, so later requests
       // decode it with recreate.
       return registrationData;
      }
   }
