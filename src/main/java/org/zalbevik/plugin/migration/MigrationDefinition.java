/*
 * Holds one migration entry as Gson reads it from JSON, where each key is capitalized. The getters
 * never return null: missing strings come back empty, the type defaults to json, and the
 * file-migration flag is derived from that type.
 */
package org.zalbevik.plugin.migration;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents a migration definition loaded from JSON
 */
public final class MigrationDefinition {
    
    public static final String TYPE_JSON = "json";
    public static final String TYPE_FILE = "file";
    
    @SerializedName("Type")
    private String type;
    
    @SerializedName("ConfigFileName")
    private String configFileName;
    
    @SerializedName("MigrateVersionInferiorTo")
    private String migrateVersionInferiorTo;
    
    @SerializedName("Steps")
    private List<MigrationStep> steps;
    
    public MigrationDefinition() {
        // Gson uses this no-arg constructor, so a JSON object without Steps still ends up with an
        // empty list. An explicit null in the JSON replaces the list with null.
        this.steps = new ArrayList<>();
    }
    
    @Nonnull
    public String getType() {
        // Null and empty both fall back to json; any other text is returned unchanged, casing
        // included.
        return type != null && !type.isEmpty() ? type : TYPE_JSON;
    }
    
    public void setType(@Nonnull String type) {
        this.type = type;
    }
    
    public boolean isFileMigration() {
        // The comparison ignores case, so "File" and "FILE" also count as a file migration.
        return TYPE_FILE.equalsIgnoreCase(getType());
    }
    
    @Nonnull
    public String getConfigFileName() {
        return configFileName != null ? configFileName : "";
    }
    
    public void setConfigFileName(@Nonnull String configFileName) {
        this.configFileName = configFileName;
    }
    
    @Nonnull
    public String getMigrateVersionInferiorTo() {
        return migrateVersionInferiorTo != null ? migrateVersionInferiorTo : "";
    }
    
    public void setMigrateVersionInferiorTo(@Nonnull String migrateVersionInferiorTo) {
        this.migrateVersionInferiorTo = migrateVersionInferiorTo;
    }
    
    @Nonnull
    public List<MigrationStep> getSteps() {
        // Returns the stored list itself, so edits persist. When the field is null, the fresh
        // empty list is not stored and edits to it are lost.
        return steps != null ? steps : new ArrayList<>();
    }
    
    public void setSteps(@Nonnull List<MigrationStep> steps) {
        // Copies the argument, so later changes to the caller's list do not reach this definition.
        this.steps = new ArrayList<>(steps);
    }
}
