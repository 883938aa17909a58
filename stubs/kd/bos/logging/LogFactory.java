/* Stand-in for the platform: loggers over java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                // info goes out at FINE, which java.util.logging's default INFO threshold drops,
                // so info messages stay hidden unless the logger level is lowered; the platform's
                // Log writes info at info level.
                logger.log(Level.FINE, msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                logger.log(Level.WARNING, msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                logger.log(Level.SEVERE, msg, args);
            }
        };
    }
}
