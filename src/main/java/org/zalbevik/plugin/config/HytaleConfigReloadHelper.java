/*
 * Tries to make a config object reload itself by calling, through reflection, the first public
 * no-argument method it finds from a fixed list of names. It reports true only when such a call
 * returns normally.
 */
package org.zalbevik.plugin.config;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.utils.DebugLogger;

/**
 * Best-effort reflective reload: tries a fixed list of public no-argument
 * reload-style methods on the given config object.
 */
public final class HytaleConfigReloadHelper {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    public static boolean tryReloadViaReflection(@Nullable Object config, @Nonnull String configName) {
        if (config == null) {
            return false;
        }
        // Order sets priority; only the first name that exists is ever invoked.
        String[] tries = {"reload", "load", "loadFromDisk", "refresh"};
        for (String name : tries) {
            try {
                // getMethod sees public methods only, including inherited ones; a private or
                // parameterised reload is skipped.
                Method m = config.getClass().getMethod(name);
                m.invoke(config);
                DEBUG.info(null, () -> "[HytaleConfigReload] " + configName + " reloaded via " + name + "()");
                return true;
            } catch (NoSuchMethodException ignored) {
                // Try the next method name.
            } catch (Exception ex) {
                DEBUG.warning(null, () ->
                        "[HytaleConfigReload] " + configName + " " + name + "() failed: " + ex.getMessage());
                // A method that exists but throws ends the search; later names are not tried.
                return false;
            }
        }
        return false;
    }

    /** Whether the path is an existing, readable regular file. */
    public static boolean configFileExists(@Nullable Path path) {
        return path != null && Files.isRegularFile(path) && Files.isReadable(path);
    }
}
