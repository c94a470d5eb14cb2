/*
 * Stores a player's selected class id, a last-class-change timestamp in epoch milliseconds, and
 * per-class tier and kill progress as an entity component. Progress is held only as one text
 * string, "id:tier:kills" entries joined by commas. Every read parses that string into a fresh
 * ordered map, and every write re-parses, updates and re-serializes it. The codec persists all
 * three values as strings and turns missing values into empty strings or zero.
 */
package org.zalbevik.plugin.components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Player class selection and per-class tier/kill progress.
 *
 * - SelectedClassId: "" if not selected
 * - ClassProgress: "Fighter:0:120,Ranger:1:5" (tier:killsInCurrentTier)
 */
public class PlayerClassData implements Component<EntityStore> {

    /**
     * Holds one class's progress; the constructor clamps both values and there are no setters, so
     * instances never change afterwards.
     */
    public static final class ClassProgress {
        private int tier;               // 0..4
        private int killsInCurrentTier; // current bracket progress

        public ClassProgress(int tier, int killsInCurrentTier) {
            // Tier is forced into 0..4, so 7 becomes 4 and -2 becomes 0; negative kills become 0.
            this.tier = Math.max(0, Math.min(4, tier));
            this.killsInCurrentTier = Math.max(0, killsInCurrentTier);
        }

        public int getTier() { return tier; }
        public int getKillsInCurrentTier() { return killsInCurrentTier; }
    }

    /**
     * The timestamp is written as a string, and a value of 0 or less is written as "", which
     * parseEpochMs reads back as 0.
     */
    public static final BuilderCodec<PlayerClassData> CODEC = BuilderCodec.builder(
                    PlayerClassData.class,
                    PlayerClassData::new
            )
            .append(
                    new KeyedCodec<>("SelectedClassId", Codec.STRING),
                    (data, value) -> data.selectedClassId = value != null ? value : "",
                    data -> data.selectedClassId != null ? data.selectedClassId : ""
            )
            .add()
            .append(
                    new KeyedCodec<>("ClassProgress", Codec.STRING),
                    (data, value) -> data.classProgressRaw = value != null ? value : "",
                    data -> data.classProgressRaw != null ? data.classProgressRaw : ""
            )
            .add()
            .append(
                    new KeyedCodec<>("LastClassChangeEpochMs", Codec.STRING),
                    (data, value) -> data.lastClassChangeEpochMs = parseEpochMs(value),
                    data -> data.lastClassChangeEpochMs > 0L
                            ? Long.toString(data.lastClassChangeEpochMs)
                            : ""
            )
            .add()
            .build();

    private String selectedClassId = "";
    /**
     * Raw progress text is the only place progress is kept; there is no cached map, so it cannot
     * go stale.
     */
    private String classProgressRaw = "";
    private long lastClassChangeEpochMs = 0L;

    @Nonnull
    public String getSelectedClassId() {
        return selectedClassId != null ? selectedClassId : "";
    }

    public void setSelectedClassId(@Nullable String selectedClassId) {
        this.selectedClassId = selectedClassId != null ? selectedClassId : "";
    }

    public long getLastClassChangeEpochMs() {
        return lastClassChangeEpochMs;
    }

    public void setLastClassChangeEpochMs(long epochMs) {
        // Negative input is stored as 0, which the codec treats as unset.
        this.lastClassChangeEpochMs = Math.max(0L, epochMs);
    }

    /**
     * Blank or non-numeric text yields 0 instead of throwing, so bad saved data loads as "never
     * changed".
     */
    private static long parseEpochMs(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    public int getTier(@Nonnull String classId) {
        // A class with no entry reports tier 0; each call parses the whole progress string again.
        return getProgressMap().getOrDefault(classId, new ClassProgress(0, 0)).getTier();
    }

    public int getKillsInCurrentTier(@Nonnull String classId) {
        return getProgressMap().getOrDefault(classId, new ClassProgress(0, 0)).getKillsInCurrentTier();
    }

    /**
     * Blank ids are ignored. An existing id keeps its position in the ordered map and a new id is
     * appended at the end.
     */
    public void setProgress(@Nonnull String classId, int tier, int killsInCurrentTier) {
        if (classId.isBlank()) {
            return;
        }
        Map<String, ClassProgress> progressMap = getProgressMapMutable();
        progressMap.put(classId, new ClassProgress(tier, killsInCurrentTier));
        classProgressRaw = serializeProgress(progressMap);
    }

    @Nonnull
    public Map<String, ClassProgress> getProgressMap() {
        // Returns a read-only wrapper over a freshly parsed copy, so later setProgress calls do
        // not show up in it.
        return Collections.unmodifiableMap(getProgressMapMutable());
    }

    @Nonnull
    private Map<String, ClassProgress> getProgressMapMutable() {
        return parseProgress(classProgressRaw);
    }

    @Nonnull
    public String getClassProgressRaw() {
        return classProgressRaw != null ? classProgressRaw : "";
    }

    @Nonnull
    public static Map<String, ClassProgress> parseProgress(@Nullable String raw) {
        Map<String, ClassProgress> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }

        String[] entries = raw.split(",");
        for (String entry : entries) {
            // The limit of 3 leaves any extra colons in the kills part, which then fails parsing
            // and drops the entry; "Fighter:1" splits into only 2 parts and is skipped.
            String[] parts = entry.split(":", 3);
            if (parts.length != 3) {
                continue;
            }

            String id = parts[0].trim();
            if (id.isEmpty()) {
                continue;
            }

            try {
                int tier = Integer.parseInt(parts[1].trim());
                int kills = Integer.parseInt(parts[2].trim());
                // A repeated id overwrites the earlier one, and the constructor clamps values, so
                // "Ranger:9:-3" loads as tier 4, kills 0.
                map.put(id, new ClassProgress(tier, kills));
            } catch (NumberFormatException ignored) {
                // Skip malformed entries.
            }
        }
        return map;
    }

    @Nonnull
    public static String serializeProgress(@Nonnull Map<String, ClassProgress> map) {
        if (map.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (var e : map.entrySet()) {
            // Entries with a null or blank key or a null value are dropped. Ids must not contain
            // "," or ":" if they are to read back unchanged.
            if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) {
                continue;
            }
            // The first flag stops a leading comma even when earlier entries were skipped.
            if (!first) {
                sb.append(",");
            }
            sb.append(e.getKey())
                    .append(":")
                    .append(e.getValue().getTier())
                    .append(":")
                    .append(e.getValue().getKillsInCurrentTier());
            first = false;
        }
        return sb.toString();
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        // Strings are immutable, so copying the references gives a copy that does not depend on
        // this instance.
        PlayerClassData copy = new PlayerClassData();
        copy.selectedClassId = getSelectedClassId();
        copy.classProgressRaw = getClassProgressRaw();
        copy.lastClassChangeEpochMs = this.lastClassChangeEpochMs;
        return copy;
    }
}
