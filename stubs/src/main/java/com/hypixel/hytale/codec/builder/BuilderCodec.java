// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.function.consumer.TriConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Decodes a document into a new object through the appended setters, and encodes it through the
 * appended getters. A key absent from the document leaves the object's own default.
 */
public class BuilderCodec<T> implements Codec<T> {
    private final Class<T> type;
    private final Supplier<T> supplier;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Class<T> type, Supplier<T> supplier, List<Field<T, ?>> fields) {
        this.type = type;
        this.supplier = supplier;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(type, supplier);
    }

    public Class<T> getType() {
        return type;
    }

    public T getDefaultValue() {
        return supplier.get();
    }

    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        T object = supplier.get();
        if (value instanceof BsonDocument doc) {
            for (Field<T, ?> field : fields) {
                field.read(object, doc, extraInfo);
            }
        }
        return object;
    }

    @Override
    public BsonDocument encode(T value, ExtraInfo extraInfo) {
        BsonDocument doc = new BsonDocument();
        for (Field<T, ?> field : fields) {
            field.write(value, doc, extraInfo);
        }
        return doc;
    }

    private record Field<T, F>(KeyedCodec<F> key, TriConsumer<T, F, ExtraInfo> setter, BiFunction<T, ExtraInfo, F> getter) {
        void read(T object, BsonDocument doc, ExtraInfo extraInfo) {
            if (doc.containsKey(key.getKey())) {
                setter.accept(object, key.getChildCodec().decode(doc.get(key.getKey()), extraInfo), extraInfo);
            }
        }

        void write(T object, BsonDocument doc, ExtraInfo extraInfo) {
            F value = getter.apply(object, extraInfo);
            if (value != null) {
                doc.put(key.getKey(), key.getChildCodec().encode(value, extraInfo));
            }
        }
    }

    public static class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> supplier;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Class<T> type, Supplier<T> supplier) {
            this.type = type;
            this.supplier = supplier;
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(key, (o, v, i) -> setter.accept(o, v), (o, i) -> getter.apply(o)));
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, TriConsumer<T, F, ExtraInfo> setter,
                                             BiFunction<T, ExtraInfo, F> getter) {
            return new FieldBuilder<>(this, new Field<>(key, setter, getter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(type, supplier, fields);
        }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> parent;
        private final Field<T, F> field;

        FieldBuilder(Builder<T> parent, Field<T, F> field) {
            this.parent = parent;
            this.field = field;
        }

        public Builder<T> add() {
            parent.fields.add(field);
            return parent;
        }
    }
}
