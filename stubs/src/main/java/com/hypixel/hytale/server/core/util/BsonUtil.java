// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.BsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/** Reads and writes BSON documents as JSON files. */
public final class BsonUtil {
    private static final JsonWriterSettings SETTINGS = JsonWriterSettings.builder()
            .indent(true).outputMode(JsonMode.RELAXED).build();

    private BsonUtil() {
    }

    public static void writeDocument(Path path, BsonDocument document) throws IOException {
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        Files.writeString(path, document.toJson(SETTINGS), StandardCharsets.UTF_8);
    }

    public static BsonDocument readDocument(Path path) throws IOException {
        return BsonDocument.parse(Files.readString(path, StandardCharsets.UTF_8));
    }
}
