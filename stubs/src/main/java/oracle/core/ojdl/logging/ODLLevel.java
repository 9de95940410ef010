/*
 * Stand-in for Oracle Diagnostic Logging's ODLLevel, written from how this
 * project calls it: a java.util.logging Level.
 */
package oracle.core.ojdl.logging;

import java.util.logging.Level;

public class ODLLevel extends Level {
    private static final long serialVersionUID = 1L;

    /** An error that needs attention, logged at SEVERE's value. */
    public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", Level.SEVERE.intValue());

    protected ODLLevel(String name, int value) {
        super(name, value);
    }
}
