// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.asset.common;

import com.hypixel.hytale.protocol.Asset;

import java.lang.foreign.MemorySegment;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

/** A file the server sends to clients, named by its path and hashed by its bytes. */
public abstract class CommonAsset {
    private final String name;
    private final String hash;

    protected CommonAsset(String name, byte[] data) {
        this.name = name;
        try {
            this.hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public String getHash() {
        return hash;
    }

    public CompletableFuture<byte[]> getBlob() {
        return getBlob0();
    }

    protected abstract CompletableFuture<byte[]> getBlob0();

    protected abstract MemorySegment readBlobPrefix(int length);

    public Asset toPacket() {
        return new Asset(hash, name);
    }
}
