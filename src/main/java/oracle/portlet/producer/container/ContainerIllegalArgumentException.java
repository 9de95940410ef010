package oracle.portlet.producer.container;

import java.util.ResourceBundle;

import oracle.portlet.producer.container.resource.PortletContainerBundle;
import oracle.portlet.utils.TextUtils;

/**
 * An illegal argument whose message is a {@link PortletContainerBundle} key
 * with its parameters.
 */
public class ContainerIllegalArgumentException
  extends IllegalArgumentException
{
  private static final long serialVersionUID = 1L;

  public ContainerIllegalArgumentException(String key, Object[] params)
  {
    super(TextUtils.getString(ResourceBundle.getBundle(PortletContainerBundle.class.getName()), key, params));
  }
}
