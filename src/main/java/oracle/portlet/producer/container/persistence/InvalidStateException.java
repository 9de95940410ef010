package oracle.portlet.producer.container.persistence;

/**
 * Thrown when consumer supplied state is not in the current format.
 */
class InvalidStateException
  extends Exception
{
  private static final long serialVersionUID = 1L;

  InvalidStateException(String message)
  {
    super(message);
  }


  /**
   * Keeps the read failure as the cause.
   */
  InvalidStateException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
