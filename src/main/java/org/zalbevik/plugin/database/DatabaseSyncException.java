/*
 * The unchecked exception the JDBC repository throws when a database operation fails; it keeps
 * the underlying SQLException or other failure as its cause.
 */
package org.zalbevik.plugin.database;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A failed read, write or schema step of the database sync. Unchecked, so repository methods need
 * not declare it; callers that must survive a database outage catch it.
 */
public class DatabaseSyncException extends RuntimeException {

    public DatabaseSyncException(@Nonnull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
