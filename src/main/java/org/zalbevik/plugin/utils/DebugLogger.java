/*
 * A per-class logger for the plugin's diagnostics. Info and warning lines are written only while
 * the Debug switch is on: the switch of the running plugin's current config, or of the config
 * passed in when no plugin runs. Severe lines are always written. Message suppliers are evaluated only when
 * a line is written.
 */
package org.zalbevik.plugin.utils;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.config.LevelingConfig;

public final class DebugLogger {

    @Nonnull
    private final HytaleLogger logger;

    private DebugLogger(@Nonnull String name) {
        this.logger = new HytaleLogger(name);
    }

    /** A logger named after the class whose static initializer calls this. */
    @Nonnull
    public static DebugLogger forEnclosingClass() {
        return forClass(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }

    @Nonnull
    public static DebugLogger forClass(@Nonnull Class<?> type) {
        return new DebugLogger(type.getName());
    }

    public void info(@Nullable LevelingConfig config, @Nonnull String message) {
        if (isDebug(config)) {
            logger.atInfo().log(message);
        }
    }

    public void info(@Nullable LevelingConfig config, @Nonnull Supplier<String> message) {
        if (isDebug(config)) {
            logger.atInfo().log(message.get());
        }
    }

    public void warning(@Nullable LevelingConfig config, @Nonnull Supplier<String> message) {
        if (isDebug(config)) {
            logger.atWarning().log(message.get());
        }
    }

    public void severe(@Nullable LevelingConfig config, @Nonnull Supplier<String> message) {
        logger.atSevere().log(message.get());
    }

    private static boolean isDebug(@Nullable LevelingConfig config) {
        LevelingConfig live = RPGLevelingPlugin.liveLevelingConfig(config);
        return live != null && live.isDebug();
    }
}
