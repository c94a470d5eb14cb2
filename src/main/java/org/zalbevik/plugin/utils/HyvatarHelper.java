/*
 * Downloads a player's portrait PNG from the avatar renderer: the head render for the HUD and page
 * avatar and the full-body render for the profile. The renderer's base address is the
 * AvatarServiceUrl setting, and AvatarBackupServiceUrl is tried when that one fails. Each request
 * is a blocking HTTP GET of <base>/head/<name> or <base>/full/<name>, so callers run it off the
 * world thread. A result counts only when the answer is 200 with a PNG body; otherwise, or on any
 * network error, the next site is tried and null comes back when both fail. Every outcome is
 * counted in NearbyDebugFile for the portrait row of the debug checks.
 */
package org.zalbevik.plugin.utils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.debug.NearbyDebugFile;

public final class HyvatarHelper {

    private static final DebugLogger DEBUG = DebugLogger.forClass(HyvatarHelper.class);

    /** The eight bytes every PNG file starts with. */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    /** JVM settings naming the renderers, and the addresses used when they are not set. */
    public static final String PRIMARY_SETTING = "rpgleveling.avatarServiceUrl";
    public static final String BACKUP_SETTING = "rpgleveling.avatarBackupServiceUrl";
    private static final String DEFAULT_PRIMARY = "https://hyvatar.io";
    private static final String DEFAULT_BACKUP = "https://hytale.photo";

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    /** One shared client; it is thread-safe and keeps connections to the renderer alive. */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private HyvatarHelper() {
    }

    /** Head render of the player, or null when neither site delivered one. */
    @Nullable
    public static byte[] downloadHeadPng(@Nonnull String username) {
        return download("head", username);
    }

    /** Full-body render of the player, or null when neither site delivered one. */
    @Nullable
    public static byte[] downloadFullPng(@Nonnull String username) {
        return download("full", username);
    }

    @Nullable
    private static byte[] download(@Nonnull String kind, @Nonnull String username) {
        LevelingConfig config = getConfig();
        String primary = baseUrl(PRIMARY_SETTING, DEFAULT_PRIMARY);
        String backup = baseUrl(BACKUP_SETTING, DEFAULT_BACKUP);

        byte[] png = fetch(config, primary, kind, username);
        if (png != null) {
            NearbyDebugFile.count("portrait.fetch.hyvatar");
            return png;
        }
        png = fetch(config, backup, kind, username);
        if (png != null) {
            NearbyDebugFile.count("portrait.fetch.fallback");
            return png;
        }
        NearbyDebugFile.countFailure("portrait.fetch.failed", kind + " of " + username);
        return null;
    }

    /** One GET against one site; null for any answer that is not a PNG. */
    @Nullable
    private static byte[] fetch(@Nullable LevelingConfig config, @Nonnull String baseUrl, @Nonnull String kind,
            @Nonnull String username) {
        // The name is a path segment, so it is percent-encoded (a space becomes %20, not +).
        String name = URLEncoder.encode(username, StandardCharsets.UTF_8).replace("+", "%20");
        String url = baseUrl + "/" + kind + "/" + name;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "image/png")
                    .GET()
                    .build();
            HttpResponse<byte[]> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
            byte[] body = response.body();
            if (response.statusCode() != 200 || !isPng(body)) {
                DEBUG.warning(config, () -> "[ProfilePicture] " + url + " answered " + response.statusCode()
                        + " without a PNG");
                return null;
            }
            return body;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            // Covers a malformed base address as well as connection failures and timeouts.
            DEBUG.warning(config, () -> "[ProfilePicture] " + url + " failed: " + e);
            return null;
        }
    }

    private static boolean isPng(@Nullable byte[] body) {
        if (body == null || body.length < PNG_SIGNATURE.length) return false;
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (body[i] != PNG_SIGNATURE[i]) return false;
        }
        return true;
    }

    /** The setting's address without a trailing slash; blank or unset gives the default. */
    @Nonnull
    private static String baseUrl(@Nonnull String setting, @Nonnull String fallback) {
        String value = System.getProperty(setting);
        String url = value == null || value.isBlank() ? fallback : value.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Nullable
    private static LevelingConfig getConfig() {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        return plugin != null ? plugin.getLevelingConfig() : null;
    }
}
