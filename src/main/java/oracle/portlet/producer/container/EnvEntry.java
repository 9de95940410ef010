package oracle.portlet.producer.container;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A container setting read from the JNDI environment entry
 * {@code java:comp/env/oracle/portal/wsrp/server/<plainName>}, or its
 * default when no such entry is bound.
 */
public final class EnvEntry
{
  private static final String JNDI_PREFIX = "java:comp/env/oracle/portal/wsrp/server/";

  private static final String[] BOOLEAN_VALUES = { "true", "false" };

  public static final ContainerSetting PERSISTENT_STORE =
    new ContainerSetting("persistentStore", new String[] { "File", "Database", "Consumer" }, "File");

  public static final ContainerSetting USE_HIERARCHICAL_STORE =
    new ContainerSetting("useHierarchicalStore", BOOLEAN_VALUES, "false");

  public static final ContainerSetting ENABLE_JAVA_OBJECT_CACHE =
    new ContainerSetting("enableJavaObjectCache", BOOLEAN_VALUES, "false");

  public static final ContainerSetting FILE_STORE_ROOT =
    new ContainerSetting("fileStoreRoot", null, "portletdata");

  public static final ContainerSetting DATA_SOURCE_NAME =
    new ContainerSetting("dataSourceName", null, "jdbc/portletPrefs");

  private final String mValue;


  private EnvEntry(String value)
  {
    mValue = value;
  }


  public String getValue()
  {
    return mValue;
  }


  /**
   * Returns true if the value is one of the allowable values, ignoring case,
   * or if any value is allowed (allowable values null).
   */
  public static boolean validateValue(String value, String[] allowableValues)
  {
    if (allowableValues == null)
      return true;
    for (String allowable : allowableValues) {
      if (allowable.equalsIgnoreCase(value))
        return true;
    }
    return false;
  }


  /**
   * Looks the setting up in the JNDI environment, falling back to its
   * default value.
   */
  public static EnvEntry lookup(ContainerSetting setting)
  {
    try {
      Object value = new InitialContext().lookup(JNDI_PREFIX + setting.getPlainName());
      if (value != null)
        return new EnvEntry(value.toString());
    } catch (NamingException e) {
      // not bound: use the default
    }
    return new EnvEntry(setting.mDefaultValue);
  }


  /**
   * A named container setting with its allowable values and default.
   */
  public static final class ContainerSetting
  {
    private final String mPlainName;
    private final String[] mAllowableValues;
    private final String mDefaultValue;

    private ContainerSetting(String plainName, String[] allowableValues, String defaultValue)
    {
      mPlainName = plainName;
      mAllowableValues = allowableValues;
      mDefaultValue = defaultValue;
    }


    public String getPlainName()
    {
      return mPlainName;
    }


    /**
     * Returns the allowable values, or null when any value is allowed.
     */
    public String[] getAllowableValues()
    {
      return mAllowableValues;
    }
  }
}
