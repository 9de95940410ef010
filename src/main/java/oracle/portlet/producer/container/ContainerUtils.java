package oracle.portlet.producer.container;

import java.util.UUID;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;

/**
 * Small helpers shared by the portlet container.
 */
public final class ContainerUtils
{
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


  public static String getPortletModeName(PortletMode portletMode)
  {
    return portletMode.toString();
  }


  public static PortletMode getPortletMode(String name)
  {
    return new PortletMode(name);
  }


  public static String getWindowStateName(WindowState windowState)
  {
    return windowState.toString();
  }


  public static WindowState getWindowState(String name)
  {
    return new WindowState(name);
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
