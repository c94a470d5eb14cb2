/*
 * Turns rpgleveling and rpglevelling tokens into values from a Snapshot of one player's level,
 * experience, class and zenith data. Tokens may be written as %ns_key% or {ns_key} and are matched
 * without regard to case. apply scans a whole string and leaves unknown keys as they were written.
 * applyForPlaceholderExpansion resolves one bare key and returns an empty string for anything it
 * cannot resolve. The snapshot comes from the live entity store when the entity reference is
 * valid, and from a retry on the player's world thread when that read throws. Otherwise it comes
 * from the holder and the leveling service. Every call builds a fresh snapshot, so values match
 * the player's state at the moment of replacement.
 */
package org.zalbevik.plugin.chat;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.classes.RpgClass;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;

/**
 * Replaces {@code %rpglevelling_…%} and {@code {rpglevelling_…}} tokens in strings (chat, PlaceholderAPI).
 *
 * <p>Uses {@link RPGLevelingAPI} for live data.</p>
 */
public final class RpgChatPlaceholders {

    /** Namespace prefix for chat tokens. */
    public static final String TOKEN_PREFIX = "%rpglevelling_";

    private RpgChatPlaceholders() {
    }

    // Accept both `rpgleveling` and `rpglevelling` namespaces.
    private static final java.util.regex.Pattern PERCENT_TOKEN =
        java.util.regex.Pattern.compile("(?i)%(rpglevelling|rpgleveling)_([a-z0-9_]+)%");
    /**
     * Uses the same namespaces and key alphabet as the percent form. Keys may contain only
     * letters, digits and underscores, so a key with spaces or dashes is never matched and stays
     * literal.
     */
    private static final java.util.regex.Pattern BRACE_TOKEN =
        java.util.regex.Pattern.compile("(?i)\\{(rpglevelling|rpgleveling)_([a-z0-9_]+)\\}");

    /**
     * A quick check that every caller runs before building a snapshot. Because of the
     * case-insensitive flag, "hi {RPGLEVELING_level}" also matches.
     */
    public static boolean containsOurTokens(@Nonnull String raw) {
        return PERCENT_TOKEN.matcher(raw).find() || BRACE_TOKEN.matcher(raw).find();
    }

    /**
     * Returns the input unchanged when it holds no tokens or the API singleton is missing, so a
     * snapshot is built only when there is something to replace. One snapshot serves every token
     * in the string.
     */
    @Nonnull
    public static String apply(@Nonnull RPGLevelingPlugin plugin, @Nonnull PlayerRef sender, @Nonnull String raw) {
        if (!containsOurTokens(raw)) {
            return raw;
        }
        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api == null) {
            return raw;
        }
        Snapshot snap = resolveSnapshot(plugin, api, sender);
        return replaceAllTokens(raw, snap);
    }

    /**
     * PlaceholderAPI params match {@code %rpgleveling_<params>%} without the wrapper.
     *
     * @return value string ({@code ""} if unknown)
     */
    @Nullable
    public static String applyForPlaceholderExpansion(@Nonnull RPGLevelingPlugin plugin, @Nullable PlayerRef playerRef, @Nonnull String params) {
        // Unlike apply, a null player or missing API gives an empty string rather than the raw
        // text. params is trimmed here and lowercased in expandParam, so " Level " resolves the
        // same as "level".
        if (playerRef == null) {
            return "";
        }
        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api == null) {
            return "";
        }
        Snapshot snap = resolveSnapshot(plugin, api, playerRef);
        String v = expandParam(snap, params.trim());
        return v != null ? v : "";
    }

    @Nonnull
    private static String replaceAllTokens(@Nonnull String s, @Nonnull Snapshot snap) {
        // Each pass runs over the output of the one before it, so percent tokens are expanded
        // first.
        s = replacePattern(s, PERCENT_TOKEN, snap);
        s = replacePattern(s, BRACE_TOKEN, snap);
        return s;
    }

    @Nonnull
    private static String replacePattern(@Nonnull String input, @Nonnull java.util.regex.Pattern pattern, @Nonnull Snapshot snap) {
        // Rebuilds the string one match at a time. An unknown key is written back as its full
        // matched text, so %rpglevelling_foo% stays exactly as written.
        java.util.regex.Matcher m = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // group(1) = namespace (rpgleveling/rpglevelling), group(2) = token name
            String param = m.group(2);
            String val = expandParam(snap, param);
            if (val != null) {
                // quoteReplacement keeps $ and backslash in values such as class names from being
                // read as group references.
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(val));
            } else {
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(m.group(0)));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Nullable
    private static String expandParam(@Nonnull Snapshot snap, @Nonnull String param) {
        // Lowercasing with the root locale makes key matching independent of the server's default
        // locale.
        String p = param.toLowerCase(Locale.ROOT);
        return switch (p) {
            case "level" -> String.valueOf(snap.level);
            // xp and xp_to_next are doubles, so String.valueOf prints an experience of 150 as
            // "150.0".
            case "xp" -> String.valueOf(snap.xp);
            // Both aliases give the same value.
            case "xp_to_next", "xp_to_level" -> String.valueOf(snap.xpToNext);
            case "max_level" -> String.valueOf(snap.maxLevel);
            // Printed as the literal words true or false.
            case "is_max_level" -> snap.maxLevelReached ? "true" : "false";
            case "class", "class_display" -> snap.classDisplay;
            case "class_name" -> snap.classNameRaw;
            case "class_id" -> snap.classId;
            case "class_tier" -> snap.classTier;
            case "zenith" -> String.valueOf(snap.zenithRank);
            case "zenith_color" -> snap.zenithColor;
            // Empty for rank 0; otherwise "Z" followed by the rank, so rank 3 gives "Z3".
            case "zenith_prefix" -> snap.zenithRank > 0 ? "Z" + snap.zenithRank : "";
            // null marks an unknown key. replacePattern then keeps the token text, and
            // applyForPlaceholderExpansion returns an empty string.
            default -> null;
        };
    }

    /**
     * Fixed values captured once per replacement call, so every token in one string reads the same
     * state. The String fields are never null, because snapshotFrom puts empty strings in place of
     * missing values.
     */
    private static final class Snapshot {
        final int level;
        final double xp;
        final double xpToNext;
        final int maxLevel;
        final boolean maxLevelReached;
        @Nonnull
        final String classId;
        @Nonnull
        final String classDisplay;
        @Nonnull
        final String classNameRaw;
        @Nonnull
        final String classTier;
        final int zenithRank;
        @Nonnull
        final String zenithColor;

        Snapshot(int level,
                 double xp,
                 double xpToNext,
                 int maxLevel,
                 boolean maxLevelReached,
                 @Nonnull String classId,
                 @Nonnull String classDisplay,
                 @Nonnull String classNameRaw,
                 @Nonnull String classTier,
                 int zenithRank,
                 @Nonnull String zenithColor) {
            this.level = level;
            this.xp = xp;
            this.xpToNext = xpToNext;
            this.maxLevel = maxLevel;
            this.maxLevelReached = maxLevelReached;
            this.classId = classId;
            this.classDisplay = classDisplay;
            this.classNameRaw = classNameRaw;
            this.classTier = classTier;
            // Negative ranks are clamped to 0, so zenith never prints below 0 and zenith_prefix
            // stays empty for them.
            this.zenithRank = Math.max(0, zenithRank);
            this.zenithColor = zenithColor;
        }
    }

    /**
     * Only a RuntimeException from getStore or buildSnapshot leads to the world-thread retry.
     * Every path ends in a non-null snapshot.
     */
    @Nonnull
    private static Snapshot resolveSnapshot(@Nonnull RPGLevelingPlugin plugin, @Nonnull RPGLevelingAPI api, @Nonnull PlayerRef playerRef) {
        // Read the store directly; if that fails (e.g. off the world thread), retry on the world thread.
        // Without a valid entity ref, fall back to holder / offline data.
        Ref<EntityStore> entityRef = playerRef.getReference();
        if (entityRef == null || !entityRef.isValid()) {
            return fromHolder(plugin, api, playerRef);
        }
        try {
            Store<EntityStore> store = entityRef.getStore();
            return buildSnapshot(plugin, api, playerRef, entityRef, store);
        } catch (RuntimeException ignored) {
            return resolveSnapshotOnWorldThread(plugin, api, playerRef, entityRef);
        }
    }

    /**
     * Sends buildSnapshot to the world's executor and blocks the calling thread for up to 3
     * seconds waiting for the result. A missing or dead world, a timeout, an execution failure or
     * an interrupt all end in fromHolder. Inside the task, any throwable completes the future with
     * holder data, so the wait ends as soon as the task has run.
     */
    @Nonnull
    private static Snapshot resolveSnapshotOnWorldThread(@Nonnull RPGLevelingPlugin plugin,
                                         @Nonnull RPGLevelingAPI api,
                                         @Nonnull PlayerRef playerRef,
                                         @Nonnull Ref<EntityStore> entityRef) {
        UUID worldUuid = playerRef.getWorldUuid();
        World world = worldUuid != null ? Universe.get().getWorld(worldUuid) : null;
        if (world == null || !world.isAlive()) {
            return fromHolder(plugin, api, playerRef);
        }
        CompletableFuture<Snapshot> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                Store<EntityStore> store = entityRef.getStore();
                done.complete(buildSnapshot(plugin, api, playerRef, entityRef, store));
            } catch (Throwable t) {
                done.complete(fromHolder(plugin, api, playerRef));
            }
        });
        try {
            return done.get(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see it, then falls through
            // to the holder data.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
        }
        return fromHolder(plugin, api, playerRef);
    }

    /**
     * Level info comes from the API using the live store. Class data is read from the entity
     * first, then from the holder if the entity has none. A missing component becomes a default
     * PlayerClassData, so later code needs no null check. Level data may be null, and snapshotFrom
     * handles that case.
     */
    @Nonnull
    private static Snapshot buildSnapshot(@Nonnull RPGLevelingPlugin plugin,
                                          @Nonnull RPGLevelingAPI api,
                                          @Nonnull PlayerRef playerRef,
                                          @Nonnull Ref<EntityStore> entityRef,
                                          @Nonnull Store<EntityStore> store) {
        RPGLevelingAPI.PlayerLevelInfo info = api.getPlayerLevelInfo(playerRef, store);
        PlayerClassData classData = store.getComponent(entityRef, plugin.getPlayerClassDataType());
        if (classData == null) {
            Holder<EntityStore> holder = playerRef.getHolder();
            if (holder != null) {
                classData = holder.getComponent(plugin.getPlayerClassDataType());
            }
        }
        if (classData == null) {
            classData = new PlayerClassData();
        }
        PlayerLevelData levelData = store.getComponent(entityRef, plugin.getLevelingService().getPlayerLevelDataType());
        return snapshotFrom(plugin, info, classData, levelData);
    }

    /**
     * Used when no live store read is possible. It asks the API by UUID, and if the API has
     * nothing, builds the level info from leveling-service data. Class data comes only from the
     * holder. Level data comes from getPlayerData with null as its second argument.
     */
    @Nonnull
    private static Snapshot fromHolder(@Nonnull RPGLevelingPlugin plugin, @Nonnull RPGLevelingAPI api, @Nonnull PlayerRef playerRef) {
        RPGLevelingAPI.PlayerLevelInfo info = api.getPlayerLevelInfo(playerRef.getUuid());
        if (info == null) {
            info = buildLevelInfoFromHolder(plugin, playerRef);
        }
        PlayerClassData classData = null;
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            classData = holder.getComponent(plugin.getPlayerClassDataType());
        }
        if (classData == null) {
            classData = new PlayerClassData();
        }
        PlayerLevelData levelData = plugin.getLevelingService().getPlayerData(playerRef, null);
        return snapshotFrom(plugin, info, classData, levelData);
    }

    /**
     * Builds the same shape of info the API returns. maxLevelReached is level >= maxLevel, so
     * level 50 with a maximum of 50 gives true. XP needed comes from the service for the current
     * level and config.
     */
    @Nonnull
    private static RPGLevelingAPI.PlayerLevelInfo buildLevelInfoFromHolder(@Nonnull RPGLevelingPlugin plugin,
                                                                         @Nonnull PlayerRef playerRef) {
        PlayerLevelData data = plugin.getLevelingService().getPlayerData(playerRef, null);
        LevelingConfig config = plugin.getLevelingConfig();
        int level = data.getLevel();
        double experience = data.getExperience();
        double xpNeededForNext = plugin.getLevelingService().getXPNeededForNextLevel(level, config);
        int maxLevel = config.getMaxLevel();
        return new RPGLevelingAPI.PlayerLevelInfo(
            playerRef.getUuid(),
            playerRef.getUsername(),
            level,
            experience,
            xpNeededForNext,
            maxLevel,
            level >= maxLevel
        );
    }

    /**
     * A null class id becomes empty, and a blank id skips the lookups, leaving name, display and
     * tier empty. For a set id, the raw name comes from the class service and is empty if the id
     * is unknown. The tier comes from the class data. The display name comes from the message
     * service when it exists, which is given the raw name as a fallback. Without level data the
     * zenith rank is 0. Without level data or a zenith service the colour is a fixed default
     * string.
     */
    @Nonnull
    private static Snapshot snapshotFrom(@Nonnull RPGLevelingPlugin plugin,
                                         @Nonnull RPGLevelingAPI.PlayerLevelInfo info,
                                         @Nonnull PlayerClassData classData,
                                         @Nullable PlayerLevelData levelData) {
        String id = classData.getSelectedClassId();
        String classId = id != null ? id : "";
        String classNameRaw = "";
        String classDisplay = "";
        String classTier = "";
        if (!classId.isBlank()) {
            RpgClass clazz = plugin.getClassService().getClassById(classId).orElse(null);
            if (clazz != null) {
                classNameRaw = clazz.getDisplayName();
            }
            classTier = String.valueOf(classData.getTier(classId));
            if (plugin.getMessageService() != null) {
                classDisplay = plugin.getMessageService().getClassName(classId, classNameRaw);
            } else {
                classDisplay = classNameRaw;
            }
        }
        return new Snapshot(
            info.getLevel(),
            info.getExperience(),
            info.getXpNeededForNext(),
            info.getMaxLevel(),
            info.isMaxLevel(),
            classId,
            classDisplay,
            classNameRaw,
            classTier,
            levelData != null ? levelData.getZenithRank() : 0,
            (levelData != null && plugin.getZenithService() != null)
                ? plugin.getZenithService().colorFor(levelData.getZenithRank())
                : "#9aa3ad"
        );
    }
}
