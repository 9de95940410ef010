package oracle.portlet.producer.container.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the state that the consumer hands back. Only the classes that the
 * state formats use are resolved: those that a persisted portlet state may
 * hold, and those of the given packages.
 */
class ConsumerStateInputStream
  extends ObjectInputStream
{
  private final List<String> mPackages;


  ConsumerStateInputStream(InputStream in, String... packages)
    throws IOException
  {
    super(in);
    mPackages = Arrays.asList(packages);
  }


  @Override
  protected Class<?> resolveClass(ObjectStreamClass desc)
    throws IOException, ClassNotFoundException
  {
    String name = desc.getName();
    // The package is the name before the last dot: "a.b.C$D" gives "a.b", and a name with no dot
    // gives "". An array name keeps its "[L" prefix, so it passes only as a persisted-state class.
    if (!BasePortletData.PersistedPortletState.isPersistedStateClass(name) &&
        !mPackages.contains(name.substring(0, Math.max(name.lastIndexOf('.'), 0))))
      throw new InvalidClassException(name, "Unexpected class in consumer state");
    return super.resolveClass(desc);
  }
}
