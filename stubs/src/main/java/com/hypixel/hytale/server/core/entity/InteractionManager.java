// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An entity's running interaction chains by id; its component type is
 * {@code InteractionModule.get().getInteractionManagerComponent()}. The host starts a chain when a
 * player begins an interaction and removes it when the interaction ends.
 */
public class InteractionManager implements Component<EntityStore> {
    private final Map<Integer, InteractionChain> chains = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** The running chains by id (a live, read-only view). */
    public Map<Integer, InteractionChain> getChains() {
        return Collections.unmodifiableMap(chains);
    }

    /** Starts a chain, not finished on either side yet. */
    public InteractionChain startChain(InteractionType type, InteractionChainData data) {
        InteractionChain chain = new InteractionChain(nextId.getAndIncrement(), type, data);
        chains.put(chain.getChainId(), chain);
        return chain;
    }

    public void removeChain(int chainId) {
        chains.remove(chainId);
    }

    @Override
    public InteractionManager clone() {
        InteractionManager copy = new InteractionManager();
        copy.chains.putAll(chains);
        copy.nextId.set(nextId.get());
        return copy;
    }
}
