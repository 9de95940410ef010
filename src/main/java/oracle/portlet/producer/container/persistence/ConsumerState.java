package oracle.portlet.producer.container.persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Consumer held state in the old format: a serialized map of named items.
 */
class ConsumerState
{
  private final Map<String, Object> mItems;


  @SuppressWarnings("unchecked")
  ConsumerState(byte[] state)
    throws IOException, ClassNotFoundException
  {
    // Any class outside the persisted-state classes and this one package fails the read with an
    // InvalidClassException.
    ObjectInputStream ois =
      new ConsumerStateInputStream(new ByteArrayInputStream(state), "oracle.portlet.server.containerimpl");
    try {
      // The cast checks only that the root is a Map; keys and values go unchecked.
      mItems = (Map<String, Object>)ois.readObject();
    } finally {
      ois.close();
    }
  }


  /**
   * Returns the named item, or null if the state holds none.
   */
  Object getValue(String name)
  {
    return mItems.get(name);
  }
}
