package oracle.portlet.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Text helpers.
 */
public final class TextUtils
{
  private TextUtils() {}


  /**
   * Returns the bundle's message for the key, formatted with the parameters.
   */
  public static String getString(ResourceBundle bundle, String key, Object[] params)
  {
    return MessageFormat.format(bundle.getString(key), params);
  }
}
