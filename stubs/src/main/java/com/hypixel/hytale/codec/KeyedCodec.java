// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.codec;

/** A codec for the value under one key of a document. */
public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getChildCodec() {
        return codec;
    }
}
