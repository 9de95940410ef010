/*
 * Stand-in for Oracle ADF's ADFLogger, written from how this project calls
 * it: it logs through the java.util.logging logger of the same name.
 */
package oracle.adf.share.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ADFLogger {
    private final Logger mLogger;

    private ADFLogger(Logger logger) {
        mLogger = logger;
    }

    public static ADFLogger createADFLogger(Class<?> cls) {
        return new ADFLogger(Logger.getLogger(cls.getName()));
    }

    public void logp(Level level, String sourceClass, String sourceMethod, String msg, Object[] params) {
        mLogger.logp(level, sourceClass, sourceMethod, msg, params);
    }

    public void logp(Level level, String sourceClass, String sourceMethod, String msg, Throwable thrown) {
        mLogger.logp(level, sourceClass, sourceMethod, msg, thrown);
    }

    public void logp(Level level, String sourceClass, String sourceMethod, String msg, Object[] params,
                     Throwable thrown) {
        if (!mLogger.isLoggable(level))
            return;
        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(mLogger.getName());
        record.setResourceBundle(mLogger.getResourceBundle());
        record.setResourceBundleName(mLogger.getResourceBundleName());
        record.setSourceClassName(sourceClass);
        record.setSourceMethodName(sourceMethod);
        record.setParameters(params);
        record.setThrown(thrown);
        mLogger.log(record);
    }
}
