// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.ToClientPacket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One client's connection; the stand-in keeps what was written to it. */
public class PacketHandler {
    private final List<ToClientPacket> sent = new CopyOnWriteArrayList<>();

    public void write(ToClientPacket... packets) {
        sent.addAll(List.of(packets));
    }

    public List<ToClientPacket> getSentPackets() {
        return sent;
    }
}
