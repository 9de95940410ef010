/*
 * Holds one portlet instance's state in memory: its handle, the POP handle it was made from,
 * parent and child handles, registration handle and preference map. Reads and writes go through
 * the read and write locks inherited from BaseDataContext. Storing preferences detaches a copy of
 * the caller's map, calls the subclass's cloneInstance first when the state change flag is not
 * readWrite, and then calls the subclass's doUpdate. PersistedPortletState is the serialisable
 * snapshot built by createPersistedPortletState or upgradePortletPreferencesImpl; on load it
 * accepts only java.lang and java.util classes and primitive arrays.
 */
package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import oracle.adf.share.logging.ADFLogger;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.portlet.producer.container.persistence.storage.Persistent;
import oracle.portlet.server.containerimpl.PortletPreferencesImpl;

abstract class BasePortletData extends BaseDataContext implements IPortletDataContext {
    protected String mPortletHandle;
    /**
     * Final and set only in the constructor, after the configuration context has accepted it as a
     * valid POP handle.
     */
    protected final String mPOPHandle;
    protected String mParentHandle;
    /**
     * Kept by reference as given to the constructor and passed on to createPersistedPortletState
     * without copying.
     */
    protected HashSet<String> mChildHandles;
    protected String mRegistrationHandle;
    protected Map<String, String[]> mPreferences;
    /**
     * Any value other than readWrite makes storePreferences call cloneInstance before it replaces
     * the preferences.
     */
    protected IPortletDataContext.StateChangeFlag mStateChangeFlag;
    protected boolean mNewInstance;
    protected final IConfigurationContext mConfigurationContext;
    protected final IRequestContext mRequestContext;
    private static final String CLASS_NAME = BasePortletData.class.getName();
    private static final ADFLogger _LOG = ADFLogger.createADFLogger(BasePortletData.class);


    protected BasePortletData(String portletHandle, String popHandle, String parentHandle, HashSet<String> childHandles, String registrationHandle,
                              Map<String, String[]> preferences, IPortletDataContext.StateChangeFlag stateChangeFlag,
                              IConfigurationContext configurationContext, IRequestContext requestContext) throws WSRPFaultException {
        // The POP handle is checked before any field is assigned; an invalid handle is logged as
        // an incident and raises a WSRPFaultException of kind InvalidHandle, so no instance exists
        // with an unknown POP.
        if (!configurationContext.isPOPHandleValid(popHandle)) {
            final String METHOD_NAME = "BasePortletData";
            _LOG.logp(ODLLevel.INCIDENT_ERROR, CLASS_NAME, METHOD_NAME, "ERR_INVALID_POP_HANDLE", new String[] {popHandle});
            throw createWsrpFaultException("ERR_INVALID_POP_HANDLE", new String[] {popHandle}, configurationContext,
                                           IConfigurationContext.WsrpFault.InvalidHandle, null);
        }
        mPortletHandle = portletHandle;
        mPOPHandle = popHandle;
        mParentHandle = parentHandle;
        mChildHandles = childHandles;
        mRegistrationHandle = registrationHandle;
        mPreferences = preferences;
        mStateChangeFlag = stateChangeFlag;
        // Every instance starts with this flag false; the constructor has no parameter to set it.
        mNewInstance = false;
        mConfigurationContext = configurationContext;
        mRequestContext = requestContext;
    }

    public String getPOPHandle() {
        return mPOPHandle;
    }

    public IPortletDataContext.StateChangeFlag getStateChangeFlag() {
        mReadLock.lock();
        try {
            return mStateChangeFlag;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * Returns the held map itself, not a copy; after storePreferences it is the unmodifiable copy
     * made there.
     */
    public Map<String, String[]> getPreferences() {
        mReadLock.lock();
        try {
            return mPreferences;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * Reset values come from the POP's configured preferences, looked up by key, not from this
     * instance's own map.
     */
    public String[] getPreferenceResetValues(String preferenceKey) {
        Map<String, String[]> popPrefs = mConfigurationContext.getPOPPreferenceValues(getPOPHandle());
        return popPrefs.get(preferenceKey);
    }

    public boolean isPreferenceReadOnly(String preferenceKey) {
        return mConfigurationContext.isPreferenceReadOnly(preferenceKey, mPOPHandle);
    }

    public void storePreferences(Map<String, String[]> preferences) throws WSRPFaultException {
        // The copy is made before the write lock is taken, so later changes to the caller's map or
        // arrays do not reach this instance.
        Map<String, String[]> copiedPrefs = copyPreferences(preferences);

        mWriteLock.lock();
        try {
            // cloneInstance runs under the same write lock, before the new map is assigned and
            // before doUpdate.
            if (mStateChangeFlag != IPortletDataContext.StateChangeFlag.readWrite)
                cloneInstance();
            mPreferences = copiedPrefs;
            // If doUpdate throws, mPreferences already holds the new map; the finally block still
            // releases the lock and the exception reaches the caller.
            doUpdate();
        } finally {
            mWriteLock.unlock();
        }
    }

    public abstract void cloneInstance() throws WSRPFaultException;

    public boolean isNewInstance() {
        mReadLock.lock();
        try {
            return mNewInstance;
        } finally {
            mReadLock.unlock();
        }
    }

    public String getHandle() {
        mReadLock.lock();
        try {
            return mPortletHandle;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * The snapshot shares this instance's child set and preference map; its own getters hand out
     * copies.
     */
    protected final PersistedPortletState createPersistedPortletState() {
        return new PersistedPortletState(mPortletHandle, mPOPHandle, mParentHandle, mChildHandles, mRegistrationHandle, mPreferences);
    }

    abstract void doUpdate() throws WSRPFaultException;

    /**
     * Builds a snapshot for a legacy handle: the POP handle is derived from the handle, the parent
     * is set to that POP handle, children start empty, and the registration handle is taken only
     * when the request has a registration context.
     */
    protected static PersistedPortletState upgradePortletPreferencesImpl(String portletHandle, PortletPreferencesImpl portletPrefs,
                                                                        IConfigurationContext configurationContext,
                                                                        IRequestContext requestContext) throws WSRPFaultException {
        String popHandle = getPopHandle(portletHandle, configurationContext);

        String parentHandle = popHandle;
        HashSet<String> childHandles = new HashSet<String>();
        String registrationHandle = requestContext.getRegistrationDataContext() != null ? requestContext.getRegistrationDataContext().getHandle() : null;
        // The legacy preferences are turned into a map by getMap, which is given the POP's
        // configured preference values.
        Map<String, String[]> preferences = portletPrefs.getMap(configurationContext.getPOPPreferenceValues(popHandle));

        return new PersistedPortletState(portletHandle, popHandle, parentHandle, childHandles, registrationHandle, preferences);
    }

    // Maps a legacy "E:..." handle to the "default" POP handle sharing its prefix up to the next ':'.
    private static String getPopHandle(String legacyHandle,
                                       IConfigurationContext configurationContext) throws WSRPFaultException {
        String LEGACY_HANDLE_PREFIX = "E:";
        if (legacyHandle != null && legacyHandle.startsWith(LEGACY_HANDLE_PREFIX)) {
            String popHandle = "";
            // Example: for "E:abc:xyz" the search starts at index 2 and finds ':' at 5, so the
            // result is "E:abc:" plus "default", giving "E:abc:default".
            int sep = legacyHandle.indexOf(':', LEGACY_HANDLE_PREFIX.length());
            if (sep != -1) {
                popHandle = legacyHandle.substring(0, sep + 1) + "default";
            }
            // Even a well-formed derived handle must be accepted by the configuration context;
            // otherwise both handles are logged and an InvalidHandle fault is thrown.
            if (!configurationContext.isPOPHandleValid(popHandle)) {
                final String METHOD_NAME = "getPopHandle";
                _LOG.logp(ODLLevel.INCIDENT_ERROR, CLASS_NAME, METHOD_NAME, "ERR_UPGRADING_PORTLET_DATA_POP", new String[] {legacyHandle, popHandle});
                throw sCreateWsrpFaultException("ERR_UPGRADING_PORTLET_DATA_POP", new String[] {legacyHandle, popHandle}, configurationContext,
                                                IConfigurationContext.WsrpFault.InvalidHandle);
            }
            return popHandle;
        } else {
            final String METHOD_NAME = "getPopHandle";
            _LOG.logp(ODLLevel.INCIDENT_ERROR, CLASS_NAME, METHOD_NAME, "ERR_UPGRADING_PORTLET_DATA", new String[] {legacyHandle});
            throw sCreateWsrpFaultException("ERR_UPGRADING_PORTLET_DATA", new String[] {legacyHandle}, configurationContext,
                                            IConfigurationContext.WsrpFault.InvalidHandle);
        }
    }

    /**
     * Deep copy: a new map with a new array per key, so neither the caller's map nor its arrays
     * are shared; a null preferences map fails at size().
     */
    protected static Map<String, String[]> copyPreferences(Map<String, String[]> preferences) {
        Map<String, String[]> prefs = new HashMap<String, String[]>(preferences.size());
        for (String key : preferences.keySet()) {
            String[] values = copyPreferenceValues(preferences.get(key));
            prefs.put(key, values);
        }
        // The wrapper rejects put and remove, but the copied arrays' elements can still be changed
        // by whoever holds them.
        return Collections.unmodifiableMap(prefs);
    }

    /**
     * A null array stays null and an empty array becomes a new empty array.
     */
    protected static String[] copyPreferenceValues(String[] values) {
        if (values == null)
            return null;
        String[] newValues = new String[values.length];
        System.arraycopy(values, 0, newValues, 0, values.length);
        return newValues;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(200);
        buf.append(getClass().getName()).append(": portletHandle = ").append(this.mPortletHandle).append(", popHandle = ").
        append(this.mPOPHandle).append(", parentHandle = ").append(this.mParentHandle).append(", childHandles = ").
        append(this.mChildHandles).append(", registrationHandle = ").append(this.mRegistrationHandle).
        append(", preferences = ").append(asString(this.mPreferences)).append(", stateChangeFlag = ").
        append(this.mStateChangeFlag).append(", newInstance = ").append(this.mNewInstance);
        return buf.toString();
    }


    /**
     * Serialisable snapshot of one portlet's handles and preferences, written by save or
     * writeExternal and read back by load or readExternal.
     */
    public static final class PersistedPortletState implements Persistent, Externalizable {
        private static final long serialVersionUID = -3578137269044636061L;
        private String mPortletHandle;
        private String mPOPHandle;
        private String mParentHandle;
        private HashSet<String> mChildHandles;
        private String mRegistrationHandle;
        private Map<String, String[]> mPreferences;

        /**
         * Externalizable requires a public no-argument constructor; readInternal then fills every
         * field.
         */
        public PersistedPortletState() {
        }

        public PersistedPortletState(String portletHandle, String popHandle, String parentHandle, HashSet<String> childHandles, String registrationHandle, Map<String, String[]> preferences) {
            mPortletHandle = portletHandle;
            mPOPHandle = popHandle;
            mParentHandle = parentHandle;
            mChildHandles = childHandles;
            mRegistrationHandle = registrationHandle;
            mPreferences = preferences;
        }

        public String getPortletHandle() {
            return mPortletHandle;
        }

        public String getPOPHandle() {
            return mPOPHandle;
        }

        public String getParentHandle() {
            return mParentHandle;
        }

        public HashSet<String> getChildHandles() {
            // Shallow clone: callers get their own set, but the handle strings are shared.
            return (HashSet)mChildHandles.clone();
        }

        public String getRegistrationHandle() {
            return mRegistrationHandle;
        }

        public Map<String, String[]> getPreferences() {
            // Each call returns a fresh unmodifiable deep copy, so callers cannot change the
            // snapshot's preferences.
            return BasePortletData.copyPreferences(mPreferences);
        }

        public void load(InputStream is) throws IOException {
            // resolveClass is overridden so that each class descriptor in the stream is checked
            // before its class is loaded; a rejected name raises InvalidClassException, which
            // leaves load as an IOException.
            ObjectInputStream dis = new ObjectInputStream(is) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isPersistedStateClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in persisted portlet state");
                    }
                    return super.resolveClass(desc);
                }
            };
            try {
                readInternal(dis);
            } catch (ClassNotFoundException e) {
                // Wraps ClassNotFoundException so that load keeps its IOException-only signature.
                throw new IOException(e);
            }
        }

        /**
         * Example: "[Ljava.lang.String;" loses the '[' to give "Ljava.lang.String;", then the 'L'
         * and ';' to give package "java.lang", which is accepted; "[I" is left with one character
         * and is accepted as a primitive array; "java.util.concurrent.X" is rejected because only
         * the exact packages java.lang and java.util match.
         */
        static boolean isPersistedStateClass(String name) {
            String className = name;
            boolean isArray = false;
            while (className.startsWith("[")) {
                className = className.substring(1);
                isArray = true;
            }
            if (isArray && className.length() == 1) {
                return true;
            }
            if (isArray && className.startsWith("L") && className.endsWith(";")) {
                className = className.substring(1, className.length() - 1);
            }
            int sep = className.lastIndexOf('.');
            String pkg = sep == -1 ? "" : className.substring(0, sep);
            return "java.lang".equals(pkg) || "java.util".equals(pkg);
        }

        public void save(OutputStream os) throws IOException {
            ObjectOutputStream dos = new ObjectOutputStream(os);
            writeInternal(dos);
            // The flush pushes buffered block data out to os; the stream is not closed, so the
            // caller keeps ownership of os.
            dos.flush();
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            writeInternal(out);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            readInternal(in);
        }

        /**
         * The order here must match readInternal exactly. writeUTF cannot write null, so the
         * portlet, POP and parent handles must be non-null.
         */
        private void writeInternal(ObjectOutput out) throws IOException {
            out.writeUTF(mPortletHandle);

            out.writeUTF(mPOPHandle);
            out.writeUTF(mParentHandle);

            // A boolean marker comes before the registration handle because it may be null and
            // writeUTF cannot carry null.
            if (mRegistrationHandle != null) {
                out.writeBoolean(true);
                out.writeUTF(mRegistrationHandle);
            } else {
                out.writeBoolean(false);
            }

            out.writeObject(mChildHandles);
            out.writeObject(mPreferences);
        }

        private void readInternal(ObjectInput in) throws IOException, ClassNotFoundException {
            mPortletHandle = in.readUTF();
            mPOPHandle = in.readUTF();
            mParentHandle = in.readUTF();

            // When the marker is false, mRegistrationHandle keeps its current value, which is null
            // for an instance made with the no-argument constructor.
            boolean containsRegistrationHandle = in.readBoolean();
            if (containsRegistrationHandle) {
                mRegistrationHandle = in.readUTF();
            }
            // The casts are unchecked; an object of another type in the stream fails with
            // ClassCastException here or on later use.
            mChildHandles = (HashSet<String>)in.readObject();
            mPreferences = (Map)in.readObject();
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(200);
            buf.append(getClass().getName()).append(": portletHandle = ").append(mPortletHandle).append(", popHandle = ").
            append(mPOPHandle).append(", parentHandle = ").append(mParentHandle).append(", childHandles = ").
            append(mChildHandles).append(", registrationHandle = ").append(mRegistrationHandle).
            append(", preferences = ").append(BaseDataContext.asString(mPreferences));
            return buf.toString();
        }
    }
}
