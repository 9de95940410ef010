/*
 * Stand-in for Oracle's Java Object Cache (oracle.ias.cache), written from how
 * this project calls it: an in-memory cache in this JVM.
 */
package oracle.ias.cache;

public class CacheException extends Exception {
    private static final long serialVersionUID = 1L;

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The exception that caused this one, if any. */
    public Exception getBaseException() {
        return getCause() instanceof Exception ? (Exception) getCause() : null;
    }
}
