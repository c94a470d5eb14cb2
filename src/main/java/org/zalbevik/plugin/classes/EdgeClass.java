/*
 * Edge class whose data and behaviour come entirely from ConfigBackedRpgClass and its entry.
 */
package org.zalbevik.plugin.classes;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.config.ClassesConfig;

public final class EdgeClass extends ConfigBackedRpgClass {
    public EdgeClass(@Nonnull ClassesConfig.ClassEntry entry) {
        super(entry);
    }
}
