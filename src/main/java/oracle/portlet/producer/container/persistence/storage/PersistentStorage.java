package oracle.portlet.producer.container.persistence.storage;

import java.io.IOException;

import oracle.portlet.producer.container.ContainerObjectNotFoundException;

/**
 * Defines functionality common to persistent storage objects.
 */
public interface PersistentStorage
{
  /**
   * Initialize the storage area. This method signals the need to create
   * any necessary cache support in the persistent store.
   * 
   * @throws IOException If an I/O error occurs
   */
  void create() throws IOException;

  /**
   * Save the specified item to the persistent storage.
   * 
   * @param name The name of the cached item.
   * @param o The object to save in the persistent store.
   * 
   * @throws IOException If an I/O error occurs.
   */
  void set( String name, Object o ) throws IOException;

  /**
   * Load the specified item from the persistent storage.
   * 
   * @param name The name of the cached item.
   * 
   * @return The object stored in the persistent store.
   * 
   * @throws IOException If an I/O error occurs.
   * @throws ContainerObjectNotFoundException If the container cache does
   *                                          not contain the specified key.
   */
  Object get( String name ) throws IOException,
                                   ContainerObjectNotFoundException;

  /**
   * Delete all items from the persistent store.
   * 
   * @throws IOException If an I/O error occurs.
   */
  void destroy() throws IOException;

}
