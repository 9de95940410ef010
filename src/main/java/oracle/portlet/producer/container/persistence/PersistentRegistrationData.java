package oracle.portlet.producer.container.persistence;

import com.oracle.producer.spi.IRegistrationData;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.portlet.producer.container.ContainerObjectNotFoundException;
import oracle.portlet.producer.container.persistence.storage.Persistent;
import oracle.portlet.producer.container.persistence.storage.PersistentStorage;
import oracle.portlet.producer.container.resource.PortletContainerBundle;
import oracle.portlet.server.containerimpl.PortalContextImpl;

/**
 * This class represents the persistent data associated with the registration of a consumer.
 * 
 */
public class PersistentRegistrationData extends BaseRegistrationData implements Persistent, Externalizable {
    /**
     * Registrations are stored as serialized objects, so this value must stay fixed; changing it
     * makes already stored registrations fail to deserialize.
     */
    private static final long serialVersionUID = -408879988034738671L;

    private static final String CLASS_NAME = PersistentRegistrationData.class.getName();

    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME,
                                                          PortletContainerBundle.class.getName());

    /**
     * Key of the registration item in its storage; doUpdate and recreate must use the same key.
     */
    private static final String REGISTRATION_DATA_ITEM = "registration";
    
    /**
     * The persistent storage.
     * 
     */
    private PersistentStorage mPersistentStorage;

    /**
     * Constructs a new <code>PersistentRegistrationData</code> instance.
     */
    public PersistentRegistrationData() {
        // Externalizable requires a public no-argument constructor for deserialization, and
        // recreate also uses it as the upgrade target. mPersistentStorage stays null until init is
        // called.
        super();
    }

    /**
     * Constructs a new <code>PersistentRegistrationData</code> instance for the specified registration handle,
     * registration data and persistent storage.
     * 
     * @param registrationHandle
     *            The registration handle.
     * @param registrationData
     *            The registration data.
     * @param persistentStorage
     *            The persistent storage.
     * @throws WSRPFaultException
     *             Thrown if the new instance could not be initialized.
     */
    public PersistentRegistrationData(String registrationHandle,
                                      IRegistrationData registrationData,
                                      PersistentStorage persistentStorage) throws WSRPFaultException {
        super(registrationHandle, registrationData);
        init(persistentStorage);
    }

    /**
     * Returns the registration state.
     * 
     * @return The registration state.
     */
    public byte[] getState() {
        return null;
    }

    /**
     * Initializes the persistent registration data for the specified persistent storage.
     * 
     * @param persistentStorage
     *            The persistent storage.
     */
    private void init(PersistentStorage persistentStorage) {
        mPersistentStorage = persistentStorage;
    }

    /**
     * Updates the persistent storage for the registration data.
     * 
     * @throws IOException
     *             Thrown if the registration data could not be persisted.
     */
    @Override
    void doUpdate() throws IOException {
        // Stores this object itself under REGISTRATION_DATA_ITEM, holding mReadLock during the
        // write.
        mReadLock.lock();

        try {
            mPersistentStorage.set(REGISTRATION_DATA_ITEM,
                                   this);
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * Recreates the persistent registration data for the specified registrationHandle and persistent storage.
     * 
     * @param handle
     *            The registration handle.
     * @param ps
     *            The persistent storage.
     * @param rc
     *            The IRequestContext object for the request.
     * @return A <code>PersistentRegistrationData</code> instance associated with the registration handle.
     * @throws IOException
     *             Thrown if the registration data could not be recreated.
     * @throws ContainerObjectNotFoundException
     *             Thrown if the registration handle could not be found.
     */
    static PersistentRegistrationData recreate(String handle, PersistentStorage ps, IRequestContext rc) 
           throws IOException, ContainerObjectNotFoundException {
        final String METHOD_NAME = "recreate";
        Object registrationData = ps.get(REGISTRATION_DATA_ITEM);
        PersistentRegistrationData rcd = null;
        try {
        // A deserialized object has no storage attached. init reattaches ps so later updates write
        // back to the same storage.
        rcd = (PersistentRegistrationData) registrationData;
        rcd.init(ps);
            if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.logp(Level.FINER, CLASS_NAME, METHOD_NAME,
                    "Recreated PersistentRegistrationData from data in persistent store: " + rcd.toString());
            }
        } catch (ClassCastException e) {
            // This is the older stored format. It is upgraded into a fresh instance and written
            // back at once so later reads take the cast path. Any other stored type is reported as
            // not found, which getRegistrationDataContext turns into InvalidRegistration.
            if (registrationData instanceof PortalContextImpl) {
                PortalContextImpl pci = (PortalContextImpl) registrationData;
                PersistentRegistrationData target = new PersistentRegistrationData();
                rcd = upgradePortalContextImpl(handle, pci, rc, target);
                rcd.init(ps);
                rcd.doUpdate(); //persist the updated data structure
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.logp(Level.INFO, CLASS_NAME, METHOD_NAME, "UPGRADED_PERSISTENT_DATA", new String[] {"registration", handle, "producer"});
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.logp(Level.FINER, CLASS_NAME, METHOD_NAME, "Upgraded registration data details: " + rcd.toString());
                    }
                }
            }
            else  throw new ContainerObjectNotFoundException(handle, e);
        }
        return rcd;
    }
    
    /**
     * Loads persistent registration data from the specified input stream.
     * 
     * @param is
     *            The input stream.
     * @throws IOException
     *             Thrown if an I/O error occurs.
     */
    public void load(InputStream is) throws IOException {
        // load and save must stay paired, because load expects the object stream header that
        // save's ObjectOutputStream writes. A missing class is rethrown as IOException with the
        // cause kept.
        ObjectInputStream dis = new ObjectInputStream(is);
        try {
        readInternal(dis);
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * Saves persistent registration data to the specified output stream.
     * 
     * @param os
     *            The output stream.
     * @throws IOException
     *             Thrown if an I/O error occurs.
     */
    public void save(OutputStream os) throws IOException {
        ObjectOutputStream dos = new ObjectOutputStream(os);
        writeInternal(dos);
        // ObjectOutputStream buffers its output; without this flush the caller's stream can miss
        // the end of the data.
        dos.flush();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Java serialization and load/save share one format through writeInternal and
        // readInternal.
        writeInternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readInternal(in);
    }


}
