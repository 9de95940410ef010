package oracle.portlet.server.containerimpl;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;

import oracle.portlet.producer.container.ContainerIllegalArgumentException;
import oracle.portlet.producer.container.ContainerUtils;
import oracle.portlet.producer.container.persistence.storage.Persistent;

/**
 * PortalContextImpl is the production implementation of the
 * <code>javax.portlet.PortalContext</code> interface.
 */

public class PortalContextImpl implements PortalContext,
    Externalizable,
    Persistent
{
    /**
     * Kept fixed so serialized forms written earlier still match this class.
     */
    private static final long serialVersionUID = -7128779641726482382L;

    /**
     * Constructor. Creates a PortalContextImpl with a default VIEW portlet mode,
     * a default NORMAL window state, and no Portal info.
     */
    public PortalContextImpl ()
    {
        // Externalizable needs this public no-argument constructor. readExternal then fills these
        // collections, which already exist and are non-null.
        mRegistrationProperties = new HashMap(20);
        mPortletModes = new HashSet(20);
        mPortletModes.add(PortletMode.VIEW);
        mWindowStates = new HashSet(20);
        mWindowStates.add(WindowState.NORMAL);
    }

    /**
     * Constructor.
     * Used to create a PortalContextImpl based on a producer registration key.
     * VIEW mode is always added to the portletModes.
     * NORMAL is always added to the windowStates.
     */
    public PortalContextImpl
    (Map
     registrationProperties, Set
     portletModes, Set
     windowStates,
     String
     portalInfo )
    {
        // The caller's map is kept by reference, not copied, so later changes to it show through
        // getProperty and getPropertyNames.
        mRegistrationProperties = registrationProperties;
        // The sets are copied, so adding VIEW and NORMAL below never alters the caller's sets.
        // Both sets must be non-null.
        mPortletModes = new HashSet(portletModes);
        mWindowStates = new HashSet(windowStates);
        mPortalInfo = portalInfo;
        mPortletModes.add( PortletMode.VIEW );
        mWindowStates.add( WindowState.NORMAL );
    }

    //
    // javax.portlet.PortalContext interface
    //

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * The producer registration properties, if any, for this producer registration.
     * @see javax.portlet.PortalContext#getProperty(String)
     */
    public String
    getProperty
    (String
     name)
    {
        if (name == null)
            throw new ContainerIllegalArgumentException(
                "ERR_NULL_VALUE",
                new Object [] {"getProperty"});

        // Returns null for a name that has no property. A stored value that is not a String throws
        // ClassCastException here.
        return (String) mRegistrationProperties.get(name);
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * The producer registration property names, if any, for this producer registration.
     * @see javax.portlet.PortalContext#getPropertyNames()
     */
    public Enumeration
    getPropertyNames ()
    {
        // Enumerates the live key set of the stored map, not a snapshot.
        return Collections.enumeration(mRegistrationProperties.keySet());
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * The portlet modes supported by the producer.
     * @see javax.portlet.PortalContext#getSupportedPortletModes()
     */
    public Enumeration
    getSupportedPortletModes ()
    {
        return Collections.enumeration(mPortletModes);
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * The window states supported by the producer.
     * @see javax.portlet.PortalContext#getSupportedWindowStates()
     */
    public Enumeration
    getSupportedWindowStates ()
    {
        return Collections.enumeration(mWindowStates);
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * The info String provided by the portal. This String may be in a proprietary format.
     * @see javax.portlet.PortalContext#getPortalInfo()
     */
    public String
    getPortalInfo ()
    {
        return mPortalInfo;
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * The portlet modes supported by the producer.
     */
    public Set
    getPortletModes ()
    {
        // Returns the live set, not a copy. Changes made through it change what
        // getSupportedPortletModes reports.
        return mPortletModes;
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * The window states supported by the producer.
     */
    public Set
    getWindowStates ()
    {
        // Returns the live set, not a copy. Changes made through it change what
        // getSupportedWindowStates reports.
        return mWindowStates;
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * The producer registration properties map.
     */
    public Map
    getRegistrationProperties ()
    {
        return mRegistrationProperties;
    }

			////////////////////////////////////////////////////////////////////////////
			
    //
    // oracle.portlet.producer.container.persistence.storage.Persistent interface
    //

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * Load the mRegistrationProperties map, the mPortletModes and mWindowStates
     * sets and the portal info from Input.
     */
    public void
    load
    (InputStream
     is)
    throws IOException
    {
        DataInputStream dis = new DataInputStream(is);
        // Shares readInternal with readExternal, so both paths read one field order.
        readInternal(dis);
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * Save the mRegistrationProperties map, the mPortletModes and mWindowStates
     * sets and the portal info to Output.
     */
    public void
    save
    (OutputStream
     os)
    throws IOException
    {
        DataOutputStream dos = new DataOutputStream(os);
        writeInternal(dos);
    }

			////////////////////////////////////////////////////////////////////////////
			
    //
    // java.io.Externalizable interface
    //

			////////////////////////////////////////////////////////////////////////////
			
   /**
    * Implement writeExternal.
    */
    public void
    writeExternal (ObjectOutput out)
    throws IOException
    {
        writeInternal(out);
    }

			////////////////////////////////////////////////////////////////////////////
			
   /**
    * Implement readExternal.
    */
    public void
    readExternal (ObjectInput in)
    throws IOException,
        ClassNotFoundException
    {
        readInternal(in);
    }

			////////////////////////////////////////////////////////////////////////////
			
   /**
    * Implement writeInternal.
    */
    private void
    writeInternal (DataOutput out)
    throws IOException
    {
        // out the mRegistrationProperties map
        out.writeInt(mRegistrationProperties.size());
        // Each entry is written as a UTF key followed by a UTF value, after the count.
        // readInternal must read in exactly this order. Keys and values must be Strings, and
        // writeUTF rejects any that encode to more than 65535 bytes.
        Iterator i = mRegistrationProperties.entrySet().iterator();
        while(i.hasNext())
        {
            Map.Entry entry = (Map.Entry) i.next();
            out.writeUTF((String) entry.getKey());
            out.writeUTF((String) entry.getValue());
        }

        // out the mPortletModes Set
        out.writeInt(mPortletModes.size());
        // Modes are stored by name and turned back into PortletMode objects on read.
        i = mPortletModes.iterator();
        while (i.hasNext())
            out.writeUTF( ContainerUtils.getPortletModeName((PortletMode) i.next()));

        // out the mWindowStates Set
        out.writeInt(mWindowStates.size());
        i = mWindowStates.iterator();
        while (i.hasNext())
            out.writeUTF(ContainerUtils.getWindowStateName((WindowState) i.next()));

        // out the mPortalInfo
        out.writeUTF(mPortalInfo == null ? "" : mPortalInfo);

    }

			////////////////////////////////////////////////////////////////////////////
			
   /**
    * Implement readInternal.
    */
    private void
    readInternal (DataInput in)
    throws IOException
    {
        // read in the mRegistrationProperties map
        int count = in.readInt();
        // Entries are added to the existing map and sets rather than replacing them. A loaded
        // context therefore still holds VIEW and NORMAL from the constructor, and a repeated key
        // keeps the last value read.
        for( int i = 0; i < count; i++ )
            mRegistrationProperties.put( in.readUTF(), in.readUTF() );

        // read in the mPortletModes Set
        count = in.readInt();
        for (int i = 0; i < count; i++)
            mPortletModes.add( ContainerUtils.getPortletMode(in.readUTF()) );

        // read in the mWindowStates Set
        count = in.readInt();
        for (int i = 0; i < count; i++)
            mWindowStates.add( ContainerUtils.getWindowState(in.readUTF()) );

        // read in the mPortalInfo
        mPortalInfo = in.readUTF();
    }

			////////////////////////////////////////////////////////////////////////////
			
    //
    // private members
    //

    private Map mRegistrationProperties = null;
    private Set mPortletModes = null;
    private Set mWindowStates = null;
    private String mPortalInfo = null;
}
