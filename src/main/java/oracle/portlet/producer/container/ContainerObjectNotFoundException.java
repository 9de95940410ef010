package oracle.portlet.producer.container;

/**
 * Thrown when a stored object cannot be found.
 */
public class ContainerObjectNotFoundException
  extends Exception
{
  private static final long serialVersionUID = 1L;

  public ContainerObjectNotFoundException(String name)
  {
    super(name);
  }


  public ContainerObjectNotFoundException(String name, Throwable cause)
  {
    super(name, cause);
  }
}
