package oracle.portlet.producer.container;

import java.util.ResourceBundle;

import oracle.portlet.producer.container.resource.PortletContainerBundle;
import oracle.portlet.utils.TextUtils;

/**
 * An unchecked container error whose message is a
 * {@link PortletContainerBundle} key with its parameters.
 */
public class ContainerRuntimeException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ContainerRuntimeException(String key, Object[] params, Throwable cause)
  {
    super(TextUtils.getString(ResourceBundle.getBundle(PortletContainerBundle.class.getName()), key, params), cause);
  }
}
