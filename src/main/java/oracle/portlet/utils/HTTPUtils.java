/*
 * Converts strings to and from URL form encoding in UTF-8. The checked
 * UnsupportedEncodingException is wrapped in an unchecked exception, so callers need no try
 * blocks.
 */
package oracle.portlet.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * HTTP helpers.
 */
public final class HTTPUtils
{
  private static final String UTF_8 = "UTF-8";

  private HTTPUtils() {}


  /**
   * URL-encodes the string in UTF-8.
   */
  public static String encodeUTF(String s)
  {
    try {
      return URLEncoder.encode(s, UTF_8);
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }


  /**
   * Decodes a string URL-encoded in UTF-8.
   */
  public static String decodeUTF(String s)
  {
    try {
      return URLDecoder.decode(s, UTF_8);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
