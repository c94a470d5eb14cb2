// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;
import java.util.function.Supplier;

/**
 * Names a component kind. A type with an id and a codec is persistent: the host saves it with the
 * entity. A type is itself the query "has this component".
 */
public final class ComponentType<ECS_TYPE, T extends Component<ECS_TYPE>> implements Query<ECS_TYPE> {
    private final Class<? super T> type;
    private final String id;
    private final Codec<T> codec;
    private final Supplier<T> supplier;

    public ComponentType(Class<? super T> type, String id, Codec<T> codec, Supplier<T> supplier) {
        this.type = type;
        this.id = id;
        this.codec = codec;
        this.supplier = supplier;
    }

    public Class<? super T> getTypeClass() {
        return type;
    }

    /** The key under which a persistent component is saved, or null. */
    public String getId() {
        return id;
    }

    /** The codec of a persistent component, or null. */
    public Codec<T> getCodec() {
        return codec;
    }

    public T create() {
        return supplier != null ? supplier.get() : null;
    }

    @Override
    public boolean test(Set<ComponentType<ECS_TYPE, ?>> present) {
        return present.contains(this);
    }

    @Override
    public String toString() {
        return "ComponentType[" + (id != null ? id : type.getSimpleName()) + "]";
    }
}
