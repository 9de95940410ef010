/*
 * Builds an IOException whose message is looked up by key in the portlet container's message
 * bundle and filled in with the given parameters; the three-argument form also attaches a cause.
 */
package oracle.portlet.producer.container;

import java.io.IOException;
import java.util.ResourceBundle;

import oracle.portlet.producer.container.resource.PortletContainerBundle;
import oracle.portlet.utils.TextUtils;

/**
 * An I/O error whose message is a {@link PortletContainerBundle} key with
 * its parameters.
 */
public class ContainerIOException
  extends IOException
{
  private static final long serialVersionUID = 1L;

  public ContainerIOException(String key, Object[] params)
  {
    super(TextUtils.getString(ResourceBundle.getBundle(PortletContainerBundle.class.getName()), key, params));
  }


  public ContainerIOException(String key, Object[] params, Throwable cause)
  {
    this(key, params);
    // The cause is set after construction because IOException is built here without one, and
    // initCause may succeed only once per throwable.
    initCause(cause);
  }
}
