package oracle.portlet.producer.container.persistence.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Interface that defines methods for loading and saving persistent data.
 */
public interface Persistent
extends Serializable
{
  /**
   * Load data from the input stream.
   * 
   * @param is The input stream.
   * 
   * @throws IOException on errors reading from the input stream.
   */
  void load( InputStream is ) throws IOException;

  /**
   * Save data to the output stream.
   * 
   * @param os The output stream.
   * 
   * @throws IOException on errors writing to the output stream.
   */
  void save( OutputStream os ) throws IOException;
}
