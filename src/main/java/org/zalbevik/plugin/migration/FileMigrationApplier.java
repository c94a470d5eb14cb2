/*
 * Moves files inside the plugin data directory as described by migration steps, one step at a
 * time, and reports how many steps actually moved something. Every condition that prevents a move,
 * whether an unknown op, missing fields, an absent source, an existing target or an I/O error,
 * yields false instead of an exception. As a result, one bad step never stops the remaining ones.
 */
package org.zalbevik.plugin.migration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.utils.DebugLogger;

/**
 * Applies file-system {@link MigrationStep}s (currently `op: "move"`).
 *
 * <p>Intended to run BEFORE {@link JsonMigrationApplier} in a migration: file system changes
 * land first so that subsequent JSON steps read the new layout.</p>
 *
 * <p>All paths are resolved against the plugin data directory. A step that has nothing to do
 * (source missing) returns false without failing. When the target already exists the step is
 * treated as a no-op and a warning is logged (the destination is never overwritten).</p>
 */
public final class FileMigrationApplier {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    /**
     * Base against which every relative step path is resolved.
     */
    private final File pluginDataDir;

    public FileMigrationApplier(@Nonnull File pluginDataDir) {
        this.pluginDataDir = pluginDataDir;
    }

    /**
     * Applies a list of file-system steps. Returns the number of steps that actually performed
     * a change.
     */
    public int applySteps(@Nonnull List<MigrationStep> steps) {
        int applied = 0;
        for (MigrationStep step : steps) {
            if (applyStep(step)) applied++;
        }
        return applied;
    }

    private boolean applyStep(@Nonnull MigrationStep step) {
        String op = step.getOp();
        // A step without an op, or with any op other than "move", counts as unchanged.
        if (op == null) return false;
        switch (op) {
            case "move":
                return moveFile(step.getFrom(), step.getTo());
            default:
                return false;
        }
    }

    private boolean moveFile(String fromRel, String toRel) {
        // Both paths must be non-blank; otherwise the step is logged and counted as unchanged.
        if (fromRel == null || fromRel.isBlank() || toRel == null || toRel.isBlank()) {
            DEBUG.warning(null, () -> "[FileMigrationApplier] move: 'from' and 'to' are required");
            return false;
        }
        Path from = resolve(fromRel);
        Path to = resolve(toRel);
        if (!Files.exists(from)) {
            // Source missing: nothing to do.
            return false;
        }
        if (Files.exists(to)) {
            // Target already exists: never overwrite.
            DEBUG.warning(null, () -> "[FileMigrationApplier] move skipped: target already exists at "
                    + to + " (source " + from + " kept untouched to avoid overwriting)");
            return false;
        }
        try {
            Path parent = to.getParent();
            // Missing parent folders of the destination are created first, so a move into a new
            // subfolder works.
            if (parent != null && !Files.isDirectory(parent)) {
                Files.createDirectories(parent);
            }
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailed) {
            // ATOMIC_MOVE is best-effort; fall back to a plain move.
            try {
                Files.move(from, to);
            } catch (IOException fallbackFailed) {
                DEBUG.warning(null, () -> "[FileMigrationApplier] move failed: " + from + " -> " + to + " : " + fallbackFailed.getMessage());
                return false;
            }
        }
        // Only a completed move reaches here and counts toward applySteps.
        DEBUG.info(null, () -> "[FileMigrationApplier] moved " + fromRel + " -> " + toRel);
        return true;
    }

    @Nonnull
    private Path resolve(@Nonnull String relativePath) {
        // Normalize both slash styles to the platform separator.
        String normalized = relativePath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        // Example: "sub/a.json" becomes "sub\a.json" on Windows and stays unchanged on Unix-like
        // systems.
        return pluginDataDir.toPath().resolve(normalized);
    }
}
