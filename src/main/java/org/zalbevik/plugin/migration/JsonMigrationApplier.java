/*
 * Edits one in-memory JSON tree in place according to migration steps addressed by dot-separated
 * paths. Each path resolves to either a parent object plus key or a parent array plus index
 * (PathResult). The step's operation then sets, removes, appends to a comma-separated string,
 * filters array elements or renames keys. Only "set" creates missing intermediate objects; every
 * other operation silently does nothing when its path cannot be resolved, and unknown ops or steps
 * without op or path are skipped.
 */
package org.zalbevik.plugin.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Applies a list of {@link MigrationStep}s on a single JsonObject.
 * Path is dot-separated; array indices are numeric segments (e.g. "Handling.0.Name").
 */
public final class JsonMigrationApplier {

    /**
     * Shared with the caller; all changes are made directly on this tree, which the caller later
     * serializes.
     */
    private final JsonObject root;

    public JsonMigrationApplier(@Nonnull JsonObject root) {
        this.root = root;
    }

    public void applySteps(@Nonnull List<MigrationStep> steps) {
        for (MigrationStep step : steps) {
            applyStep(step);
        }
    }

    private void applyStep(@Nonnull MigrationStep step) {
        String op = step.getOp();
        String path = step.getPath();
        // A path such as "." passes this check but splits into no segments, which the resolvers
        // treat as the root or reject.
        if (op == null || path == null || path.isEmpty()) {
            return;
        }
        switch (op) {
            case "set":
                if (shouldSkipSetForWhenCurrentEquals(step, path)) {
                    break;
                }
                setAt(path, step.getValue());
                break;
            case "remove":
                removeAt(path);
                break;
            case "removeArrayElements":
                removeArrayElements(path, step.getArrayMatch());
                break;
            case "appendToCommaSeparated":
                appendToCommaSeparated(path, step.getValue());
                break;
            case "renameKeyInArray":
                renameKeyInArray(path, step.getFrom(), step.getTo());
                break;
            default:
                break;
        }
    }

    /**
     * Skip "set" only when whenCurrentEquals is non-empty and does not match the current value.
     * No gate (null or "") or a match -> apply.
     */
    private boolean shouldSkipSetForWhenCurrentEquals(@Nonnull MigrationStep step, @Nonnull String path) {
        // whenCurrentEquals comes from deserialized step JSON, so it may be a String, Number,
        // Boolean or another object.
        Object expected = step.getWhenCurrentEquals();
        if (expected == null) {
            return false;
        }
        if (expected instanceof String && ((String) expected).isEmpty()) {
            return false;
        }
        // Example: a gate of 5, read as Double 5.0, becomes the integer primitive 5, whose text
        // "5" equals a current value written as 5; a missing path yields null, so the set is
        // skipped.
        JsonElement expectedEl = valueToJsonElement(expected);
        JsonElement currentEl = resolvePathToElement(path);
        return !valuesEqual(expectedEl, currentEl);
    }

    /** Set value at path; creates missing intermediate objects. */
    public void setAt(@Nonnull String path, @Nullable Object value) {
        PathResult result = resolvePathForSet(path);
        if (result == null) {
            return;
        }
        JsonElement toSet = valueToJsonElement(value);
        if (result.parentObject != null) {
            result.parentObject.add(result.lastKey, toSet);
        } else if (result.parentArray != null && result.lastIndex >= 0) {
            // Padding example: for an array of size 2 and index 4, nulls are appended at 2, 3 and
            // 4, then index 4 is replaced, leaving nulls at 2 and 3.
            while (result.parentArray.size() <= result.lastIndex) {
                result.parentArray.add(JsonNull.INSTANCE);
            }
            result.parentArray.set(result.lastIndex, toSet);
        }
    }

    @Nullable
    private PathResult resolvePathForSet(@Nonnull String path) {
        List<String> segments = splitPath(path);
        if (segments.isEmpty()) {
            return null;
        }
        String lastSegment = segments.get(segments.size() - 1);
        List<String> parentSegments = segments.subList(0, segments.size() - 1);
        // Missing parents are created as empty objects, e.g. "A.B.C" with no A creates A and B and
        // then sets C; a primitive parent or an out-of-range array index stops the set.
        JsonElement parentEl = parentSegments.isEmpty() ? root : resolveOrCreatePathToElement(parentSegments, true);
        if (parentEl == null) {
            return null;
        }
        if (parentEl.isJsonObject()) {
            PathResult r = new PathResult();
            r.parentObject = parentEl.getAsJsonObject();
            r.lastKey = lastSegment;
            return r;
        }
        if (parentEl.isJsonArray()) {
            // Under an array the last segment must be a non-negative number; setAt can grow
            // arrays, but no objects are created inside them.
            int index = parseIndex(lastSegment);
            if (index < 0) {
                return null;
            }
            PathResult r = new PathResult();
            r.parentArray = parentEl.getAsJsonArray();
            r.lastIndex = index;
            return r;
        }
        return null;
    }

    @Nullable
    private JsonElement resolveOrCreatePathToElement(@Nonnull List<String> segments, boolean createMissingObjects) {
        JsonElement current = root;
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            if (current.isJsonObject()) {
                JsonObject obj = current.getAsJsonObject();
                // A numeric segment under an object is treated as a plain key, so "X.0" creates an
                // object key "0", not an array.
                if (!obj.has(segment)) {
                    if (!createMissingObjects) return null;
                    JsonObject newObj = new JsonObject();
                    obj.add(segment, newObj);
                    current = newObj;
                } else {
                    current = obj.get(segment);
                }
            } else if (current.isJsonArray()) {
                int index = parseIndex(segment);
                if (index < 0) return null;
                JsonArray arr = current.getAsJsonArray();
                // Arrays are never extended while walking; only the final index in setAt pads.
                if (index >= arr.size()) return null;
                current = arr.get(index);
            } else {
                return null;
            }
        }
        return current;
    }

    /** Append values to a comma-separated string at path, avoiding duplicates. */
    public void appendToCommaSeparated(@Nonnull String path, @Nullable Object valuesToAdd) {
        // requireExisting is false, so a missing key starts from an empty string; an array parent
        // resolves but nothing is written, because only object parents are handled.
        PathResult result = resolvePath(path, false);
        if (result == null) return;

        String current = "";
        if (result.parentObject != null && result.parentObject.has(result.lastKey)) {
            try {
                // A value that fails getAsString, such as an object, is treated as empty and gets
                // replaced by the merged list.
                current = result.parentObject.get(result.lastKey).getAsString();
            } catch (Exception ignored) {
                current = "";
            }
        }

        // Example: current "a, b,,b" plus ["b", "c"] gives "a,b,c": entries are trimmed, empty
        // ones dropped and duplicates kept at their first position.
        Set<String> existing = new LinkedHashSet<>();
        for (String s : current.split(",", -1)) {
            String t = s.trim();
            if (!t.isEmpty()) existing.add(t);
        }
        List<String> toAdd = asStringList(valuesToAdd);
        for (String v : toAdd) {
            String t = v.trim();
            if (!t.isEmpty()) existing.add(t);
        }
        String merged = String.join(",", existing);
        if (result.parentObject != null) {
            result.parentObject.addProperty(result.lastKey, merged);
        }
    }

    @Nonnull
    private static List<String> asStringList(@Nullable Object value) {
        List<String> out = new ArrayList<>();
        // Only a single string or a list contributes values; null and any other type give nothing,
        // and null list elements become empty strings that the caller drops.
        if (value == null) return out;
        if (value instanceof String) {
            out.add((String) value);
            return out;
        }
        if (value instanceof List) {
            for (Object el : (List<?>) value) {
                out.add(el != null ? el.toString().trim() : "");
            }
            return out;
        }
        return out;
    }

    /** Remove key at path (object) or element at path (array). */
    public void removeAt(@Nonnull String path) {
        // requireExisting is true, so removing an absent key or an out-of-range index does
        // nothing.
        PathResult result = resolvePath(path, true);
        if (result == null) {
            return;
        }
        if (result.parentObject != null && result.lastKey != null) {
            result.parentObject.remove(result.lastKey);
        } else if (result.parentArray != null && result.lastIndex >= 0 && result.lastIndex < result.parentArray.size()) {
            result.parentArray.remove(result.lastIndex);
        }
    }

    /**
     * Rename a key (`from` -> `to`) on every JsonObject element of the array at `path`.
     *
     * No-op for elements where `from` is absent.
     */
    public void renameKeyInArray(@Nonnull String path, @Nullable String from, @Nullable String to) {
        // Identical names would copy the key onto itself and then remove it, hence the equality
        // check.
        if (from == null || from.isEmpty() || to == null || to.isEmpty() || from.equals(to)) {
            return;
        }
        JsonElement target = resolvePathToElement(path);
        if (target == null || !target.isJsonArray()) {
            return;
        }
        JsonArray arr = target.getAsJsonArray();
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            if (!obj.has(from)) continue;
            // If the element already has a `to` key, its value is replaced by the `from` value.
            obj.add(to, obj.get(from));
            obj.remove(from);
        }
    }

    /** Remove elements of array at path that match arrayMatch (all keys must match). */
    public void removeArrayElements(@Nonnull String path, @Nullable JsonObject arrayMatch) {
        JsonElement target = resolvePathToElement(path);
        if (target == null || !target.isJsonArray()) {
            return;
        }
        JsonArray arr = target.getAsJsonArray();
        // An empty match object would match every object element, so it ends the call instead of
        // clearing the array.
        if (arrayMatch == null || arrayMatch.size() == 0) {
            return;
        }
        List<Integer> toRemove = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            JsonElement el = arr.get(i);
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            if (elementMatches(obj, arrayMatch)) {
                toRemove.add(i);
            }
        }
        // Indices are removed from highest to lowest so earlier removals don't shift later ones;
        // e.g. matches at 1 and 3 remove 3 first, then 1.
        for (int i = toRemove.size() - 1; i >= 0; i--) {
            arr.remove(toRemove.get(i).intValue());
        }
    }

    /**
     * Extra keys on obj are ignored; every key of arrayMatch must be present with an equal value.
     */
    private static boolean elementMatches(@Nonnull JsonObject obj, @Nonnull JsonObject arrayMatch) {
        for (Map.Entry<String, JsonElement> entry : arrayMatch.entrySet()) {
            if (!obj.has(entry.getKey())) return false;
            JsonElement expected = entry.getValue();
            JsonElement actual = obj.get(entry.getKey());
            if (!valuesEqual(expected, actual)) return false;
        }
        return true;
    }

    private static boolean valuesEqual(JsonElement a, JsonElement b) {
        // Identity also covers both being null; a JsonNull compared with a missing (null) element
        // is unequal.
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) {
            // Primitives compare by text, so the number 5 and the string "5" are equal, while 5
            // and 5.0 are not; other elements use JsonElement equality.
            return a.getAsString().equals(b.getAsString());
        }
        return a.equals(b);
    }

    @Nullable
    private PathResult resolvePath(@Nonnull String path, boolean requireExisting) {
        List<String> segments = splitPath(path);
        if (segments.isEmpty()) {
            return null;
        }
        String lastSegment = segments.get(segments.size() - 1);
        List<String> parentSegments = segments.subList(0, segments.size() - 1);
        // Unlike resolvePathForSet, intermediate objects are never created here.
        JsonElement parentEl = parentSegments.isEmpty() ? root : resolvePathToElement(parentSegments);
        if (parentEl == null) {
            return null;
        }
        if (parentEl.isJsonObject()) {
            JsonObject parentObj = parentEl.getAsJsonObject();
            if (requireExisting && !parentObj.has(lastSegment)) {
                return null;
            }
            PathResult r = new PathResult();
            r.parentObject = parentObj;
            r.lastKey = lastSegment;
            return r;
        }
        if (parentEl.isJsonArray()) {
            int index = parseIndex(lastSegment);
            if (index < 0) {
                return null;
            }
            JsonArray parentArr = parentEl.getAsJsonArray();
            if (requireExisting && index >= parentArr.size()) {
                return null;
            }
            PathResult r = new PathResult();
            r.parentArray = parentArr;
            r.lastIndex = index;
            return r;
        }
        return null;
    }

    @Nullable
    private JsonElement resolvePathToElement(@Nonnull String path) {
        List<String> segments = splitPath(path);
        return resolvePathToElement(segments);
    }

    @Nullable
    private JsonElement resolvePathToElement(@Nonnull List<String> segments) {
        if (segments.isEmpty()) {
            // No segments means the root itself, e.g. for a path of "." or " ".
            return root;
        }
        JsonElement current = root;
        for (String segment : segments) {
            if (current == null) return null;
            if (current.isJsonObject()) {
                JsonObject obj = current.getAsJsonObject();
                if (!obj.has(segment)) return null;
                current = obj.get(segment);
            } else if (current.isJsonArray()) {
                int index = parseIndex(segment);
                if (index < 0) return null;
                JsonArray arr = current.getAsJsonArray();
                if (index >= arr.size()) return null;
                current = arr.get(index);
            } else {
                return null;
            }
        }
        return current;
    }

    private static List<String> splitPath(@Nonnull String path) {
        List<String> out = new ArrayList<>();
        // Limit -1 keeps trailing empty parts, but blank segments are dropped afterwards, so "A..B
        // " resolves like "A.B".
        for (String s : path.split("\\.", -1)) {
            String t = s.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    private static int parseIndex(@Nonnull String segment) {
        try {
            // Negative input like "-1" is returned as is, and callers treat any negative result as
            // invalid, the same as non-numeric text.
            return Integer.parseInt(segment);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JsonElement valueToJsonElement(@Nullable Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Number) {
            Number num = (Number) value;
            // Whole-number doubles (as Gson parses them) are written back as integers.
            if (num instanceof Double && num.doubleValue() == Math.floor(num.doubleValue()) && !Double.isInfinite(num.doubleValue())) {
                return new JsonPrimitive(num.longValue());
            }
            // Fractional values such as 2.5, NaN and infinities keep their original Number form.
            return new JsonPrimitive(num);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof List) {
            JsonArray arr = new JsonArray();
            for (Object el : (List<?>) value) {
                arr.add(valueToJsonElement(el));
            }
            return arr;
        }
        if (value instanceof Map) {
            JsonObject obj = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                obj.add(String.valueOf(e.getKey()), valueToJsonElement(e.getValue()));
            }
            return obj;
        }
        // Any other object, including a string, is stored as the text from String.valueOf.
        return new JsonPrimitive(String.valueOf(value));
    }

    /**
     * Holds either parentObject with lastKey or parentArray with lastIndex; lastIndex stays -1
     * when the parent is an object.
     */
    private static class PathResult {
        JsonObject parentObject;
        JsonArray parentArray;
        String lastKey;
        int lastIndex = -1;
    }
}
