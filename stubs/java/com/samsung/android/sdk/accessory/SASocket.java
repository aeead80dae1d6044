package com.samsung.android.sdk.accessory;

import java.io.IOException;

/**
 * Stand-in for the Samsung Accessory SDK's socket (not served here): the phone's end of the link to
 * one watch (SAPeerAgent).
 */
public abstract class SASocket {
    private SAPeerAgent peer;

    protected SASocket(String name) {
    }

    void join(SAPeerAgent peer) {
        this.peer = peer;
        peer.join(this);
    }

    /**
     * In this stub channelId is ignored and the bytes reach the peer within this call, unlike the
     * SDK, which sends them on the given channel.
     */
    public void send(int channelId, byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IOException("Not connected");
        }
        peer.receive(data);
    }

    public boolean isConnected() {
        return peer != null;
    }

    public void close() {
        peer = null;
    }

    /**
     * The watch dropped the link.
     */
    void lose(int reason) {
        peer = null;
        onServiceConnectionLost(reason);
    }

    public abstract void onReceive(int channelId, byte[] data);

    public abstract void onError(int channelId, String errorMessage, int error);

    protected abstract void onServiceConnectionLost(int reason);
}
