/*
 * Archery class whose data and behaviour come entirely from ConfigBackedRpgClass and its entry.
 */
package org.zalbevik.plugin.classes;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.config.ClassesConfig;

public final class ArcheryClass extends ConfigBackedRpgClass {
    public ArcheryClass(@Nonnull ClassesConfig.ClassEntry entry) {
        super(entry);
    }
}
