/*
 * Holds one WSRP consumer's registration record and keeps it in step with a persistent store. The
 * fields are filled in one of three ways: by the constructor from an IRegistrationData, by
 * upgradePortalContextImpl from a PortalContextImpl plus the current request, or by readInternal
 * from a stream that writeInternal produced. modifyRegistration replaces every field except the
 * handle under the inherited write lock, then calls the subclass's doUpdate to persist the change.
 * The getters read under the inherited read lock, so a reader never sees an update half applied.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IRegistrationData;
import com.oracle.producer.spi.IRegistrationDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;
import javax.xml.namespace.QName;

import oracle.portlet.producer.container.ContainerUtils;
import oracle.portlet.producer.container.resource.PortletContainerBundle;
import oracle.portlet.server.containerimpl.PortalContextImpl;

/**
 * Base implementation of {@link IRegistrationDataContext}.  OC4J WSRP
 * Producer implementation classes that need to store or manage registration
 * data should derive from this class.
 *
 */
abstract class BaseRegistrationData
  extends BaseDataContext
  implements IRegistrationDataContext
{
  /**
   * Passed to logp as the source class name of each trace record.
   */
  private static final String CLASS_NAME =
    BaseRegistrationData.class.getName();

  /**
   * Logger whose message keys are resolved through the portlet container resource bundle.
   */
  private static final Logger LOGGER =
    Logger.getLogger(CLASS_NAME, PortletContainerBundle.class.getName());

  /**
   * Key of this registration; modifyRegistration never changes it, only the constructor and the
   * restore paths assign it.
   */
  private String             mRegistrationHandle;
  /**
   * Registration properties keyed by qualified name; values are stored as received, with no
   * conversion.
   */
  private Map<QName, Object> mRegistrationPropertyValues;
  private String             mConsumerName;
  private String             mConsumerAgent;
  private boolean            mMethodGetSupported;
  private Set<String>        mConsumerModes;
  private Set<String>        mConsumerWindowStates;
  private Set<String>        mConsumerUserScopes;
  private Set<QName>         mSupportedExtensions;


  /**
   * Every field stays null or false until readInternal or upgradePortalContextImpl assigns it.
   */
  public BaseRegistrationData() {}


  /**
   * Creates a new registration data context implementation.
   *
   * @param registrationHandle Registration handle. Cannot be {@code null}.
   * @param registrationData Registration information. Cannot be {@code null}.
   * @throws WSRPFaultException
   */
  public BaseRegistrationData(String               registrationHandle,
                              IRegistrationData registrationData)
    throws WSRPFaultException
  {
    // Assigns the same eight values that modifyRegistration does, but takes no lock and does not
    // call doUpdate, so nothing is persisted here.
    mRegistrationHandle = registrationHandle;

    mRegistrationPropertyValues =
      registrationData.getRegistrationPropertyValues();
    mConsumerName            = registrationData.getConsumerName();
    mConsumerAgent           = registrationData.getConsumerAgent();
    mMethodGetSupported      = registrationData.methodGetSupported();
    mConsumerModes           = registrationData.getConsumerModes();
    mConsumerWindowStates    = registrationData.getConsumerWindowStates();
    mConsumerUserScopes      = registrationData.getConsumerUserScopes();
    mSupportedExtensions     = registrationData.getConsumerSupportedExtensions();
  }


  /**
   * Updates the registration information with the given registration data.
   */
  public void modifyRegistration(IRegistrationData       registrationData,
                                 IConfigurationContext configurationContext,
                                 IRequestContext        requestContext)
    throws WSRPFaultException
  {
    final String METHOD_NAME = "modifyRegistration";
    // The FINER check keeps toString, which concatenates every field, from running when tracing is
    // off.
    if (LOGGER.isLoggable(Level.FINER))
      LOGGER.logp(Level.FINER, CLASS_NAME, METHOD_NAME,
                  "Object state before modifying registration data: " + toString());

    // The write lock excludes every getter that holds the read lock, so readers see either all old
    // values or all new ones.
    mWriteLock.lock();
    try {
      mRegistrationPropertyValues =
        registrationData.getRegistrationPropertyValues();
      mConsumerName            = registrationData.getConsumerName();
      mConsumerAgent           = registrationData.getConsumerAgent();
      mMethodGetSupported      = registrationData.methodGetSupported();
      mConsumerModes           = registrationData.getConsumerModes();
      mConsumerWindowStates    = registrationData.getConsumerWindowStates();
      mConsumerUserScopes      = registrationData.getConsumerUserScopes();
      mSupportedExtensions     = registrationData.getConsumerSupportedExtensions();

      // Update the persistent storage
      try {
        // Persisting while still holding the lock means the stored record matches memory when the
        // lock is released; if doUpdate throws, the fields already hold the new values.
        doUpdate();

      } catch (IOException ioEx) {
        // The IOException becomes a WSRP OperationFailed fault, its message key filled with the
        // registration handle and the I/O error kept as cause.
        throw createWsrpFaultException("ERR_UPDATING_REG_DATA",
                                       new String [] {mRegistrationHandle},
                                       configurationContext,
                                       IConfigurationContext.WsrpFault.OperationFailed, ioEx);
      }
    } finally {
      mWriteLock.unlock();
    }

    if (LOGGER.isLoggable(Level.FINER))
      LOGGER.logp(Level.FINER, CLASS_NAME, METHOD_NAME,
                  "Object state after modifying registration data: " + toString());
  }


  /**
   * Read without the lock, since no update method here rewrites the handle.
   */
  public String getHandle()
  {
    return mRegistrationHandle;
  }


  /**
   * Each getter returns the held reference itself; the read lock covers only reading the field,
   * not later use of the returned map or set.
   */
  public Map<QName, Object> getRegistrationPropertyValues()
  {
    mReadLock.lock();
    try {
      return mRegistrationPropertyValues;
    } finally {
      mReadLock.unlock();
    }
  }


  public String getConsumerName()
  {
    mReadLock.lock();
    try {
      return mConsumerName;
    } finally {
      mReadLock.unlock();
    }
  }


  public String getConsumerAgent()
  {
    mReadLock.lock();
    try {
      return mConsumerAgent;
    } finally {
      mReadLock.unlock();
    }
  }


  public boolean methodGetSupported()
  {
    mReadLock.lock();
    try {
      return mMethodGetSupported;
    } finally {
      mReadLock.unlock();
    }
  }


  public Set<String> getConsumerModes()
  {
    mReadLock.lock();
    try {
      return mConsumerModes;
    } finally {
      mReadLock.unlock();
    }
  }


  public Set<String> getConsumerWindowStates()
  {
    mReadLock.lock();
    try {
      return mConsumerWindowStates;
    } finally {
      mReadLock.unlock();
    }
  }


  public Set<String> getConsumerUserScopes()
  {
    mReadLock.lock();
    try {
      return mConsumerUserScopes;
    } finally {
      mReadLock.unlock();
    }
  }


  public Set<QName> getConsumerSupportedExtensions()
  {
    mReadLock.lock();
    try {
      return mSupportedExtensions;
    } finally {
      mReadLock.unlock();
    }
  }


  /**
   * Updates the persistent storage and other Producer tracking state to
   * reflect any changes made to any modifiable instance data.  All reading and
   * writing of {@code this} entity's data must be synchronized
   * using the {@code mReadLock} and {@code mWriteLock}.
   * <p>
   * Implementations may implement this method in any way they like - for
   * instance, to facilitate write consolidation, keep track of which
   * entities are "dirty" during a request, then persist all those entities
   * at once at the end of each request.  BaseRegistrationData provides
   * no mechansism for doing that, so if implementations desire it, they
   * must provide their own framework (which may be accomplished in an
   * implementation of this method).
   *
   * @throws IOException On a serialization error writing to the persistent
   *  store.
   */
  abstract void doUpdate()
    throws IOException
  ;


  /**
   * Fills an existing instance from a PortalContextImpl and the current request, then returns that
   * same instance. Property keys become QNames, the consumer name is the request's remote host,
   * GET support is false, and user scopes and extensions are left empty. It takes no lock and
   * persists nothing.
   */
  protected static <T extends BaseRegistrationData> T upgradePortalContextImpl(final String registrationHandle,
                                                                               final PortalContextImpl portalContext,
                                                                               final IRequestContext requestContext,
                                                                               final T registrationData)
  {
    ((BaseRegistrationData)registrationData).mRegistrationHandle = registrationHandle;

    // Map<String, String> rp values to values that have namespaces as JAX QNames
    Map<String, String> rp = portalContext.getRegistrationProperties();
    // Each string key becomes a QName with that string as local part and no namespace, so the key
    // "locale" yields a QName whose getLocalPart() is "locale".
    Map<QName, Object> rpv = new HashMap<QName, Object>();

    // Now, create new QNames from Strings
    for (Iterator<Map.Entry<String, String>> mappings =
      rp.entrySet().iterator(); mappings.hasNext(); )
    {
      Map.Entry<String, String> mapping = mappings.next();
      rpv.put(new QName(mapping.getKey()), mapping.getValue());
    }

    ((BaseRegistrationData)registrationData).mRegistrationPropertyValues = rpv;
    ((BaseRegistrationData)registrationData).mConsumerName = requestContext.getHttpServletRequest().getRemoteHost();

    // Replace the first / in the portal info with a "."
    String consumerAgent = portalContext.getPortalInfo();
    // Only the first slash is swapped: "Portal/1.0/2" becomes "Portal.1.0/2", and a string with no
    // slash is kept unchanged.
    int firstSlash = consumerAgent.indexOf('/');
    if( firstSlash != -1)
    {
      char [] chars = consumerAgent.toCharArray();
      chars[firstSlash] = '.';
      consumerAgent = new String(chars);
    }

    ((BaseRegistrationData)registrationData).mConsumerAgent = consumerAgent;
    ((BaseRegistrationData)registrationData).mMethodGetSupported = false;

    Set<String> consumerModes = new HashSet<String>();

    // Modes and window states come back as plain objects, so each is cast before being turned into
    // its name; the set drops duplicate names.
    for (Object pm : portalContext.getPortletModes()) {
      consumerModes.add(ContainerUtils.getPortletModeName((PortletMode)pm));
    }
    ((BaseRegistrationData)registrationData).mConsumerModes = consumerModes;

    Set<String> consumerWindowStates = new HashSet<String>();
    for (Object ws : portalContext.getWindowStates()) {
      consumerWindowStates.add(ContainerUtils.getWindowStateName((WindowState)ws));
    }
    ((BaseRegistrationData)registrationData).mConsumerWindowStates = consumerWindowStates;

    // Unspecified; use defaults
    ((BaseRegistrationData)registrationData).mConsumerUserScopes = Collections.emptySet();
    ((BaseRegistrationData)registrationData).mSupportedExtensions = Collections.emptySet();

    return registrationData;
  }


  /**
   * Writes the nine fields in a fixed order that readInternal reads back. writeUTF needs non-null
   * strings, so the handle, consumer name and agent must be set before this call.
   */
  protected final void writeInternal(ObjectOutput oo)
    throws IOException
  {
    oo.writeUTF(mRegistrationHandle);
    oo.writeObject(mRegistrationPropertyValues);
    oo.writeUTF(mConsumerName);
    oo.writeUTF(mConsumerAgent);
    oo.writeBoolean(mMethodGetSupported);
    oo.writeObject(mConsumerModes);
    oo.writeObject(mConsumerWindowStates);
    oo.writeObject(mConsumerUserScopes);
    oo.writeObject(mSupportedExtensions);
  }


  /**
   * The read order must mirror writeInternal field by field; the casts are unchecked, so element
   * types are not verified here.
   */
  @SuppressWarnings( {"unchecked"} )
  protected final void readInternal(ObjectInput oi)
    throws IOException, ClassNotFoundException
  {
    mRegistrationHandle        = oi.readUTF();
    mRegistrationPropertyValues = (Map<QName, Object>)oi.readObject();
    mConsumerName              = oi.readUTF();
    mConsumerAgent             = oi.readUTF();
    mMethodGetSupported        = oi.readBoolean();
    mConsumerModes             = (Set<String>)oi.readObject();
    mConsumerWindowStates      = (Set<String>)oi.readObject();
    mConsumerUserScopes        = (Set<String>)oi.readObject();
    mSupportedExtensions       = (Set<QName>)oi.readObject();
  }


  @Override
  public String toString()
  {
    // The capacity of 200 is only a sizing hint; the builder grows when the property map is large.
    StringBuilder buf = new StringBuilder(200);
    buf.append(getClass().getName()).
      append(": registrationHandle = ").append(mRegistrationHandle).
      append(", registrationPropertyValues = ").append(mRegistrationPropertyValues).
      append(", consumerName = ").append(mConsumerName).
      append(", consumerAgent = ").append(mConsumerAgent).
      append(", methodGetSupported = ").append(mMethodGetSupported).
      append(", consumerModes = ").append(mConsumerModes).
      append(", consumerWindowStates = ").append(mConsumerWindowStates).
      append(", consumerUserScopes = ").append(mConsumerUserScopes).
      append(", supportedExtensions = ").append(mSupportedExtensions);

    return buf.toString();
  }
}
