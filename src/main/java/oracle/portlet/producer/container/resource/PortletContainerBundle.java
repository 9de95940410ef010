/*
 * Supplies the portlet container's error and status messages as a list resource bundle. The
 * container's exception classes load it by this class's name and pass each key's pattern to
 * MessageFormat, which fills {0}, {1}, and so on from the parameters given with the key. A key
 * that is not listed here makes ResourceBundle.getString throw MissingResourceException, so every
 * key the container throws must have a row.
 */
package oracle.portlet.producer.container.resource;

import java.util.ListResourceBundle;

/**
 * Messages of the portlet container, with their parameters as {0}, {1}, ...
 */
public class PortletContainerBundle
  extends ListResourceBundle
{
  /**
   * Each row pairs a key with its MessageFormat pattern. For example, ERR_DATABASE_CONNECT with
   * the parameters a, b and c gives "Unable to connect to database as a/b@c." If fewer parameters
   * are passed than the pattern uses, the unfilled placeholder stays in the text as written, such
   * as {2}. A single quote in a pattern has to be doubled to print, because MessageFormat reads it
   * as a quoting mark. A null key or value would make loading the bundle fail.
   */
  private static final Object[][] CONTENTS =
  {
    { "ERR_CACHE_INITIALIZE", "Unable to initialize the Java Object Cache." },
    { "ERR_CANNOT_CREATE_DIRECTORY", "Unable to create directory {0}." },
    { "ERR_CANNOT_USE_RELATIVE_PATH", "Unable to resolve relative path {0}: no Oracle home is set and no temporary directory can be used." },
    { "ERR_CREATE_DIR", "Unable to create directory {0} for data group {1}." },
    { "ERR_DATABASE_CONNECT", "Unable to connect to database as {0}/{1}@{2}." },
    { "ERR_DATASOURCE_CONNECT", "Unable to connect to datasource {0}." },
    { "ERR_DATASOURCE_LOOKUP", "Unable to find datasource {0} in JNDI or the Portal repository datasource {1}." },
    { "ERR_DELETING_PORTLET_DATA", "Unable to delete the data of portlet {0}." },
    { "ERR_DELETING_REG_DATA", "Unable to delete the data of registration {0}." },
    { "ERR_ENTITY_READ_ONLY", "Portlet {0} is read only: its state cannot be changed." },
    { "ERR_GETTING_PORTLET_DATA", "Unable to get the data of portlet {0}." },
    { "ERR_GETTING_REG_DATA", "Unable to get the data of registration {0}." },
    { "ERR_HANDLE_CREATE", "Unable to create handle {0}." },
    { "ERR_HANDLE_DESTROY", "Unable to destroy handle {0}." },
    { "ERR_HANDLE_EXISTS", "Unable to check whether handle {0} exists." },
    { "ERR_INVALID_HANDLE", "Invalid handle: {0}." },
    { "ERR_INVALID_POP_HANDLE", "Invalid producer offered portlet handle: {0}." },
    { "ERR_INVALID_REGISTRATION_CONTEXT", "Portlet {0} belongs to registration {1}, not to the registration of the request {2}." },
    { "ERR_LIST_PERSISTED_OBJECTS", "Unable to list the persisted objects." },
    { "ERR_NOT_A_DIRECTORY", "{0} exists but is not a directory." },
    { "ERR_NULL_VALUE", "Null value passed to {0}." },
    { "ERR_PERSISTING_PORTLET_DATA", "Unable to persist the data of portlet {0}." },
    { "ERR_PERSISTING_REG_DATA", "Unable to persist the data of registration {0}." },
    { "ERR_PREFERENCE_DESTROY", "Unable to destroy the stored data of {0}." },
    { "ERR_PREFERENCE_GET", "Unable to read the stored data of {0}." },
    { "ERR_PREFERENCE_SET", "Unable to store the data of {0}." },
    { "ERR_READING_OBJECT_STATE", "Unable to read the {0} state supplied by the consumer." },
    { "ERR_REPOSITORY_CONNECT", "Unable to connect to the Portal repository schema {0}." },
    { "ERR_UNEXPECTED_DATABASE", "Unexpected database error." },
    { "ERR_UPDATING_REG_DATA", "Unable to update the data of registration {0}." },
    { "ERR_UPGRADING_CONSUMER_PORTLET_DATA", "Unable to upgrade the consumer supplied state of portlet {0}." },
    { "ERR_UPGRADING_CONSUMER_REG_DATA", "Unable to upgrade the consumer supplied state of registration {0}." },
    { "ERR_UPGRADING_PORTLET_DATA", "Unable to upgrade the data of portlet {0}: it is not a legacy portlet handle." },
    { "ERR_UPGRADING_PORTLET_DATA_POP", "Unable to upgrade the data of portlet {0}: producer offered portlet {1} is not valid." },
    { "ERR_WRITING_OBJECT_STATE", "Unable to write the state of {0} {1}." },
    { "INCONSISTENT_CONSUMER_STATE", "The consumer supplied state of handle {0} does not match the {1} handle {2}." },
    { "JOC_NO_DISPLAY_NAME", "The producer has no name: the Java Object Cache is disabled." },
    { "LEGACY_PORTLET_IMPORT_FAILED", "Unable to import legacy portlet data for import id {0} (producer offered portlet {1})." },
    { "UPGRADED_PERSISTENT_DATA", "Upgraded {0} data for handle {1} stored by the {2}." },
  };

  /**
   * ListResourceBundle calls this when it first needs to resolve a key and copies the rows into
   * its own lookup map, so returning the shared array as it is works.
   */
  @Override
  protected Object[][] getContents()
  {
    return CONTENTS;
  }
}
