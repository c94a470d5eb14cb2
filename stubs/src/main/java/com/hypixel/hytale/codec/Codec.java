// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.codec;

import org.bson.BsonBoolean;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

/** Turns a value into BSON and back. */
public interface Codec<T> {
    T decode(BsonValue value, ExtraInfo extraInfo);

    BsonValue encode(T value, ExtraInfo extraInfo);

    Codec<String> STRING = of(v -> v.isString() ? v.asString().getValue() : null, BsonString::new);
    Codec<Boolean> BOOLEAN = of(v -> v.isBoolean() ? v.asBoolean().getValue() : null, BsonBoolean::new);
    Codec<Double> DOUBLE = of(v -> v.isNumber() ? v.asNumber().doubleValue() : null, BsonDouble::new);
    Codec<Integer> INTEGER = of(v -> v.isNumber() ? v.asNumber().intValue() : null, BsonInt32::new);
    Codec<Long> LONG = of(v -> v.isNumber() ? v.asNumber().longValue() : null, BsonInt64::new);

    private static <T> Codec<T> of(java.util.function.Function<BsonValue, T> read,
                                   java.util.function.Function<T, BsonValue> write) {
        return new Codec<>() {
            @Override
            public T decode(BsonValue value, ExtraInfo extraInfo) {
                return value == null || value.isNull() ? null : read.apply(value);
            }

            @Override
            public BsonValue encode(T value, ExtraInfo extraInfo) {
                return write.apply(value);
            }
        };
    }
}
