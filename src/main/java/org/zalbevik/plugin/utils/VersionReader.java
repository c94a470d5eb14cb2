/*
 * Reports the plugin version from the first source that yields one: a version property in
 * gradle.properties beside or above the working directory, then the Version field of a
 * manifest.json on the classpath, then a fixed default. Whichever value it settles on is cached.
 */
package org.zalbevik.plugin.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.annotation.Nonnull;

public class VersionReader {

    private static final String DEFAULT_VERSION = "0.2.0";
    /**
     * Once set, including to the default, this value is returned on every call until clearCache
     * resets it, so neither source is read again.
     */
    private static String cachedVersion = null;

    @Nonnull
    public static String getVersion() {
        if (cachedVersion != null) {
            return cachedVersion;
        }

        String version = readFromGradleProperties();
        if (version != null) {
            cachedVersion = version;
            return version;
        }

        version = readFromManifest();
        if (version != null) {
            cachedVersion = version;
            return version;
        }

        cachedVersion = DEFAULT_VERSION;
        return cachedVersion;
    }

    private static String readFromGradleProperties() {
        try {
            String workingDir = System.getProperty("user.dir");
            if (workingDir == null || workingDir.isEmpty()) {
                return null;
            }

            // The working directory is checked first, then its parent, and the first file with a
            // non-blank version wins.
            Path[] possiblePaths = {
                Paths.get(workingDir, "gradle.properties"),
                Paths.get(workingDir).getParent().resolve("gradle.properties")
            };

            for (Path gradlePropsPath : possiblePaths) {
                File gradlePropsFile = gradlePropsPath.toFile();

                if (gradlePropsFile.exists() && gradlePropsFile.isFile()) {

                    Properties props = new Properties();
                    try (FileInputStream fis = new FileInputStream(gradlePropsFile)) {
                        props.load(fis);
                        String version = props.getProperty("version");
                        if (version != null && !version.trim().isEmpty()) {
                            return version.trim();
                        }
                    }
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String readFromManifest() {
        try (InputStream is = VersionReader.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (is == null) {
                return null;
            }

            String content = new String(is.readAllBytes());
            JsonObject manifest = JsonParser.parseString(content).getAsJsonObject();
            // The key is matched exactly, so a manifest without Version falls back to the default.
            // A non-string value makes getAsString throw, and the catch turns that into null as
            // well.
            if (!manifest.has("Version")) {
                return null;
            }

            return manifest.get("Version").getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearCache() {
        cachedVersion = null;
    }
}
