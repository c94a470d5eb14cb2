/*
 * One step of a migration definition, as Gson reads it from JSON. The op names what to do: for JSON
 * migrations "set", "remove", "removeArrayElements", "appendToCommaSeparated" and
 * "renameKeyInArray", for file migrations "move". The other keys are the op's operands; a step
 * carries only those its op reads.
 */
package org.zalbevik.plugin.migration;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

public final class MigrationStep {

    @SerializedName("Op")
    private String op;

    /** Dot path into the JSON document, with numeric segments for array indexes. */
    @SerializedName("Path")
    private String path;

    @SerializedName("Value")
    private Object value;

    @SerializedName("ArrayMatch")
    private JsonObject arrayMatch;

    @SerializedName("From")
    private String from;

    @SerializedName("To")
    private String to;

    /** When set, a "set" step changes the value only while it still equals this. */
    @SerializedName("WhenCurrentEquals")
    private Object whenCurrentEquals;

    @Nullable
    public String getOp() {
        return op;
    }

    @Nullable
    public String getPath() {
        return path;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Nullable
    public JsonObject getArrayMatch() {
        return arrayMatch;
    }

    @Nullable
    public String getFrom() {
        return from;
    }

    @Nullable
    public String getTo() {
        return to;
    }

    @Nullable
    public Object getWhenCurrentEquals() {
        return whenCurrentEquals;
    }
}
