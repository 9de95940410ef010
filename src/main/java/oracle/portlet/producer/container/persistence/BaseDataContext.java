package oracle.portlet.producer.container.persistence;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base of the registration and portlet data contexts: a read and a write
 * lock guarding the context's data.
 */
abstract class BaseDataContext
  extends WsrpFaultExceptionFactory
{
  private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

  protected final Lock mReadLock = mLock.readLock();
  protected final Lock mWriteLock = mLock.writeLock();


  /**
   * Returns the preferences as a string, each key with its values.
   */
  static String asString(Map<String, String[]> preferences)
  {
    if (preferences == null)
      return "null";
    StringBuilder buf = new StringBuilder(200).append('{');
    for (Map.Entry<String, String[]> entry : preferences.entrySet()) {
      if (buf.length() > 1)
        buf.append(", ");
      buf.append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue()));
    }
    return buf.append('}').toString();
  }
}
