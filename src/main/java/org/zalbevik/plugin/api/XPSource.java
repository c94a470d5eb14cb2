/*
 * An open set of XP source tags: built-in constants plus any number of sources made by name
 * through the factories. Each source carries a name and an optional metadata object. Identity is
 * the name alone, so two instances with the same name are interchangeable as map keys or in
 * comparisons, whatever their metadata.
 */
package org.zalbevik.plugin.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * XP source type for open enum pattern.
 *
 * <p>Provides extensible enum that allows external mods to add
 * custom XP sources without core modification. Sources are compared
 * by name.</p>
 *
 * <p><b>Thread safety:</b> Immutable, therefore thread-safe.</p>
 *
 * <p><b>Null-safety:</b> All non-annotated parameters and return values are 
 * assumed to be non-null. Only parameters and return values marked 
 * with {@link Nullable} can be null.</p>
 */
public final class XPSource {
    
    /**
     * Never null or blank, because the only constructor rejects such names; it is stored as given,
     * without trimming.
     */
    private final String name;
    /**
     * Free-form context that plays no part in equality, hashing or toString.
     */
    @Nullable private final Object metadata;
    
    // Core XP Sources (built-in)
    
    /** XP from entity kill (combat). */
    @Nonnull
    public static final XPSource ENTITY_KILL = new XPSource("ENTITY_KILL", null);
    
    /** XP from command execution. */
    @Nonnull
    public static final XPSource COMMAND = new XPSource("COMMAND", null);
    
    /** XP from harvesting (ore, plants). */
    @Nonnull
    public static final XPSource HARVEST = new XPSource("HARVEST", null);
    
    /** XP from block break (mining blocks). */
    @Nonnull
    public static final XPSource BLOCK_BREAK = new XPSource("BLOCK_BREAK", null);
    
    /** XP from entity taming. */
    @Nonnull
    public static final XPSource TAME = new XPSource("TAME", null);
    
    /**
     * Private constructor (use static factory methods or predefined constants).
     *
     * @param name Source name (must not be null or empty)
     * @param metadata Optional metadata (e.g., UUID, command name) - can be null
     * @throws IllegalArgumentException If name is null or empty
     */
    private XPSource(@Nonnull String name, @Nullable Object metadata) {
        // Trimming is used only for the emptiness test, so "  " is rejected, while " FARMING" is
        // kept with its spaces and is not equal to "FARMING".
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Source name cannot be null or empty");
        }
        this.name = name;
        this.metadata = metadata;
    }
    
    /**
     * Create custom XP source.
     *
     * <p>Use for external mod XP sources (e.g., "FARMING", "CRYSTAL_NEXUS").</p>
     *
     * @param name Custom source name
     * @return XP source instance (never null)
     * @throws IllegalArgumentException If name is null or empty
     */
    @Nonnull
    public static XPSource create(@Nonnull String name) {
        // Each call returns a new instance, so sources must be compared with equals rather than
        // ==; create("TAME") equals the TAME constant.
        return new XPSource(name, null);
    }
    
    /**
     * Create custom XP source with metadata.
     *
     * <p>Use when you need to attach additional context (e.g., entity UUID, command name).</p>
     *
     * @param name Custom source name
     * @param metadata Optional metadata (can be null)
     * @return XP source instance (never null)
     * @throws IllegalArgumentException If name is null or empty
     */
    @Nonnull
    public static XPSource create(@Nonnull String name, @Nullable Object metadata) {
        // The metadata does not affect identity: create("ENTITY_KILL",
        // someUuid).equals(ENTITY_KILL) is true.
        return new XPSource(name, metadata);
    }
    
    /**
     * Get source name.
     * @return Source name (never null)
     */
    @Nonnull
    public String getName() {
        return name;
    }
    
    /**
     * Get optional metadata.
     *
     * <p>May contain additional context such as entity UUID, command name, etc.</p>
     *
     * @return Metadata object or null
     */
    @Nullable
    public Object getMetadata() {
        return metadata;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        XPSource xpSource = (XPSource) obj;
        // Only the name is compared, so sources that differ only in metadata count as the same
        // source.
        return name.equals(xpSource.name);
    }
    
    @Override
    public int hashCode() {
        // Hashing uses the name alone, which keeps it consistent with equals.
        return name.hashCode();
    }
    
    @Override
    public String toString() {
        // The metadata is left out, so two sources with the same name print identically.
        return "XPSource{" + name + "}";
    }
}
