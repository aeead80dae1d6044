package com.samsung.android.sdk.accessory;

import android.content.Context;

/**
 * Stand-in for the Samsung Accessory SDK's agent (not served here): the app's side of the service
 * that watches connect to. A connection to a peer makes a socket of the agent's class, joined to
 * that peer.
 */
public abstract class SAAgentV2 {
    private final Class<? extends SASocket> socketClass;

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    /**
     * Connects at once and reports result 0 within the same call, where the SDK answers later
     * through its service.
     */
    private void connect(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            socket = socketClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            onError(peerAgent, e.toString(), 0);
            return;
        }
        socket.join(peerAgent);
        onServiceConnectionResponse(peerAgent, socket, 0);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }
}
