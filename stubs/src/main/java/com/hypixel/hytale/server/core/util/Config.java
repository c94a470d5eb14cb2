// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/** A JSON settings file in the plugin's data folder, read and written through its codec. */
public class Config<T> {
    private final Path path;
    private final BuilderCodec<T> codec;
    private volatile T value;

    public Config(Path path, BuilderCodec<T> codec) {
        this.path = path;
        this.codec = codec;
    }

    public Path getPath() {
        return path;
    }

    /** The loaded value; loads the file on first use. */
    public T get() {
        if (value == null) {
            load().join();
        }
        return value;
    }

    /** Reads the file again, or the codec's defaults when there is none. */
    public CompletableFuture<T> load() {
        try {
            value = Files.exists(path)
                    ? codec.decode(BsonUtil.readDocument(path), new ExtraInfo())
                    : codec.getDefaultValue();
            return CompletableFuture.completedFuture(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public CompletableFuture<Void> save() {
        try {
            BsonUtil.writeDocument(path, codec.encode(get(), new ExtraInfo()));
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
