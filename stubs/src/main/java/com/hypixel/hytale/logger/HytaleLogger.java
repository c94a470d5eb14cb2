// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/** A named logger; each level gives an {@link Api} that logs one line. */
public class HytaleLogger {
    private final Logger logger;

    public HytaleLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static HytaleLogger forEnclosingClass() {
        return new HytaleLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass().getName());
    }

    public Api atInfo() {
        return new Api(Level.INFO, null);
    }

    public Api atWarning() {
        return new Api(Level.WARNING, null);
    }

    public Api atSevere() {
        return new Api(Level.SEVERE, null);
    }

    public final class Api {
        private final Level level;
        private final Throwable cause;

        Api(Level level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        public Api withCause(Throwable cause) {
            return new Api(level, cause);
        }

        public void log(String message) {
            logger.log(level, message, cause);
        }
    }
}
