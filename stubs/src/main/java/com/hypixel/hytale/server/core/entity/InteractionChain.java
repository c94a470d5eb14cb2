// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;

/**
 * One running interaction of an entity (e.g. holding Primary on a block): its input, what it
 * acts on, and how far the client and the server have got with it.
 */
public class InteractionChain {
    private final int chainId;
    private final InteractionType type;
    private final InteractionChainData chainData;
    private volatile InteractionState clientState = InteractionState.NotFinished;
    private volatile InteractionState serverState = InteractionState.NotFinished;

    public InteractionChain(int chainId, InteractionType type, InteractionChainData chainData) {
        this.chainId = chainId;
        this.type = type;
        this.chainData = chainData;
    }

    public int getChainId() {
        return chainId;
    }

    public InteractionType getType() {
        return type;
    }

    public InteractionChainData getChainData() {
        return chainData;
    }

    public InteractionState getClientState() {
        return clientState;
    }

    public void setClientState(InteractionState clientState) {
        this.clientState = clientState;
    }

    public InteractionState getServerState() {
        return serverState;
    }

    public void setServerState(InteractionState serverState) {
        this.serverState = serverState;
    }
}
