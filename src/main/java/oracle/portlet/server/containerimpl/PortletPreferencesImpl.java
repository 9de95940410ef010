package oracle.portlet.server.containerimpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.portlet.producer.container.ContainerIllegalArgumentException;
import oracle.portlet.producer.container.persistence.storage.Persistent;

/**
 * PortletPreferencesImpl is the production implementation of the 
 * Portlet Preferences concept
 */

public class PortletPreferencesImpl implements Persistent
{
    private static final long serialVersionUID = -1106070517649107512L;


			////////////////////////////////////////////////////////////////////////////
			
    /**
     * Constructor. Creates a new, empty PortletPreferencesImpl.
     */
    public PortletPreferencesImpl()
    {
    }

			////////////////////////////////////////////////////////////////////////////
			
    /* to return the preferences, an inner class is used
     */
    private static final class Preference implements Serializable 
    {
    	/**
    	 * Kept fixed so serialized Preference objects stay compatible.
    	 */
    	private static final long serialVersionUID = -9157054578480089070L;

    	/**
         * Loads the preference from the DataInputStream
         */
        public Preference(DataInputStream dis) throws IOException
        {
            // Fields are read in the order save writes them: name, modifiable flag, default flag,
            // value count, then the values.
            mName = dis.readUTF();
            mIsModifiable = dis.readBoolean();
            mIsUsingDefaultValues = dis.readBoolean();
            int count = dis.readInt();
            // A count of -1 marks a null array, and the loop below then runs zero times. A count
            // of 0 gives an empty, non-null array.
            mValues = count < 0 ? null : new String[count];
            for(int i = 0; i < count; i++) {
                // Each value is preceded by a presence flag. A false flag leaves that slot null.
                if(dis.readBoolean()) {
                    mValues[i] = dis.readUTF();
                }
            }
        }

        /**
         * Constructor. Constructs a Preference from a name and its values.
         * Sets the "isModifiable" flag to true.
         */
        public Preference(String name, String[] values) {
            mName = name;
            mValues = values;
            // Values set this way are always modifiable and never marked as using defaults.
            mIsModifiable = true;
            mIsUsingDefaultValues = false;
        }

        /**
         * Constructor. Constructs a Preference that uses default values, with the
         * "isModifiable" flag passed in as an argument.
         */
        public Preference(String name, String[] values, boolean isModifiable) {
            mName = name;
            mValues = values;
            mIsModifiable = isModifiable;
            // This form always marks the preference as using default values.
            mIsUsingDefaultValues = true;
        }

			////////////////////////////////////////////////////////////////////////////
			        
        public void save(DataOutputStream dos) throws IOException
        {
            dos.writeUTF(mName);
            dos.writeBoolean(mIsModifiable);
            dos.writeBoolean(mIsUsingDefaultValues);
            // For example, values {"a", null} are written as count 2, then true and "a", then
            // false.
            dos.writeInt(mValues == null ? -1 : mValues.length);
            for(int i = 0; mValues != null && i < mValues.length; i++) {
                boolean isNotNull = mValues[i] != null;
                dos.writeBoolean(isNotNull);
                if(isNotNull) {
                    dos.writeUTF(mValues[i]);
                }
            }
        }

			////////////////////////////////////////////////////////////////////////////
			        
        public String getName() {
            return mName;
        }

			////////////////////////////////////////////////////////////////////////////
			        
        public boolean isModifiable() {
            return mIsModifiable;
        }

			////////////////////////////////////////////////////////////////////////////
			        
        public String[] getValues() {
            return mValues;
        }

			////////////////////////////////////////////////////////////////////////////
			        
        public boolean isUsingDefaultValues() {
            return mIsUsingDefaultValues;
        }

			////////////////////////////////////////////////////////////////////////////
			        
         // the key and values of this preference
        private final String mName;
        private final String [] mValues;

        // true if this preference may be modified
        private final boolean mIsModifiable;

         // true if this preference has been using the default values
        private final boolean mIsUsingDefaultValues;
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * Returns a Map of <code>Preference</code> objects.
     * @return the current preferences
     */
    public Map
    getPreferences()
    {
        return mPreferences;
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * Gets a copy of the preferences in a Map.
     * @return the current preferences
     */
    public Map<String, String[]>
    getMap(Map<String, String[]> popPrefs)
    {
        // popPrefs must be non-null. A preference that uses default values takes its values from
        // popPrefs and is left out when popPrefs has no such key; any other preference keeps its
        // own values. For example, stored {a: explicit ["x"], b: default} with popPrefs {b: ["y"],
        // c: ["z"]} gives {a: ["x"], b: ["y"], c: ["z"]}.
        Map<String, String[]> returnMap = new HashMap(mPreferences.size());
        Set<Map.Entry> entries = mPreferences.entrySet();
        for (Map.Entry p : entries) {
            Preference pref = (Preference) p.getValue();
            if (pref != null) {
                String key = (String) p.getKey();
                if (pref.isUsingDefaultValues()) {
                    if (popPrefs.containsKey(key)) {
                        returnMap.put(key, copyPreferenceValues(popPrefs.get(key)));
                    }
                }
                else {
                    returnMap.put(key, copyPreferenceValues(pref.getValues()));
                }
            }
        }
        // add in remaining preferences from pop prefs
        for (Map.Entry<String, String[]> p : popPrefs.entrySet()) {
            // Stored explicit values take precedence over popPrefs for the same key.
            if (!returnMap.containsKey(p.getKey())) {
                returnMap.put(p.getKey(), copyPreferenceValues(p.getValue()));
            }
        }
        return returnMap;
    }

			////////////////////////////////////////////////////////////////////////////
			
    private static String[]
    copyPreferenceValues(String[] values)
    {
        if (values == null) {
            return null;
        }

        // Arrays are copied so callers cannot change stored values through the returned map. The
        // String elements themselves are shared.
        String[] newValues = new String[values.length];
        System.arraycopy(values, 0, newValues, 0, values.length);
        return newValues;
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * Sets and replaces the values of a preference.
     * @param key the preference key
     * @param value the preference values
     */
    public void
    setValues
    (String
         key, 
     String [] value)
    {
        if(key == null)
            throw new ContainerIllegalArgumentException(
                "ERR_NULL_VALUE",
                new Object [] {"setValues"});

        Preference pref = new Preference(key, value);
        // Replaces any earlier preference under this key, including its modifiable and default
        // flags.
        mPreferences.put(key, pref);
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * Configures the portlet to use the default values of a preference.
     *
     * @param key the preference key
     */
    public void
    useDefaultValues(String
                         key)
    {
        // The key must already have a preference; otherwise pref is null and the next statement
        // throws NullPointerException. The old values and modifiable flag are kept, and only the
        // default flag becomes true.
        Preference pref = (Preference)mPreferences.get(key);
        Preference newPref =
            new Preference(pref.getName(), pref.getValues(), pref.isModifiable());
        mPreferences.put(key, newPref);
    }

			////////////////////////////////////////////////////////////////////////////
			
    //
    // oracle.portlet.producer.container.persistence.storage.Persistent interface
    //

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * Load the preference map from the stream.
     * @param is the stream being read from
     */
    public void
    load
    (InputStream
     is)
   throws IOException
    {
        DataInputStream dis = new DataInputStream(is);
        // Existing entries are dropped first, so afterwards the map holds only what the stream
        // contains.
        mPreferences.clear();
        try
        {
            // The stream has no count or terminator, so reading stops at EOFException. A record
            // cut short partway also ends the loop, and that partial record is not added.
            for(;;)
            {
                Preference pref = new Preference(dis);
                // Entries are keyed by the stored name. Map keys must equal each preference's name
                // for it to load back under the same key.
                mPreferences.put(pref.getName(), pref);
            }
        }
        catch (EOFException eof)
        {
            // end of stream reached
        }
    }

			////////////////////////////////////////////////////////////////////////////
			
    /**
     * Save the preference map to the stream.
     * @param os the stream being written to
     */
    public void
    save
    (OutputStream
         os)
   throws IOException
    {
        DataOutputStream dos = new DataOutputStream(os);
        // Preferences are written back to back with no count, matching load's read-until-end loop.
        // Map keys are not written.
        Iterator i = mPreferences.entrySet().iterator();
        while(i.hasNext())
        {
            Map.Entry entry = (Map.Entry) i.next();
            ((Preference)entry.getValue()).save(dos);
        }
    }

			////////////////////////////////////////////////////////////////////////////
			
    private Map mPreferences = new HashMap(DEFAULT_TABLE_SIZE);

    /**
     * As a compile-time constant, this value is usable by the instance initializer above even
     * though it is declared after it.
     */
    private static final int DEFAULT_TABLE_SIZE = 20;
}
