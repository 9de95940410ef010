package oracle.portlet.producer.container;

import java.util.UUID;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;

/**
 * Small helpers shared by the portlet container.
 */
public final class ContainerUtils
{
  private static final String WSRP_PREFIX = "wsrp:";

  private ContainerUtils() {}


  /**
   * Returns a new globally unique identifier.
   */
  public static String generateGUID()
  {
    return UUID.randomUUID().toString();
  }


  /**
   * Returns true if both strings are null or both are equal.
   */
  public static boolean bothNullOrEqual(String a, String b)
  {
    return a == null ? b == null : a.equals(b);
  }


  /**
   * Returns the WSRP name of the portlet mode, e.g. wsrp:view for VIEW.
   */
  public static String getPortletModeName(PortletMode portletMode)
  {
    return WSRP_PREFIX + portletMode;
  }


  /**
   * Returns the portlet mode of a WSRP (or plain) mode name.
   */
  public static PortletMode getPortletMode(String name)
  {
    return new PortletMode(stripWsrpPrefix(name));
  }


  /**
   * Returns the WSRP name of the window state, e.g. wsrp:normal for NORMAL.
   */
  public static String getWindowStateName(WindowState windowState)
  {
    return WSRP_PREFIX + windowState;
  }


  /**
   * Returns the window state of a WSRP (or plain) window state name.
   */
  public static WindowState getWindowState(String name)
  {
    return new WindowState(stripWsrpPrefix(name));
  }


  private static String stripWsrpPrefix(String name)
  {
    return name.startsWith(WSRP_PREFIX) ? name.substring(WSRP_PREFIX.length()) : name;
  }


  /**
   * Returns the Oracle home directory (system property {@code oracle.home}),
   * or null when it is not set.
   */
  public static String getOracleHome()
  {
    return System.getProperty("oracle.home");
  }
}
