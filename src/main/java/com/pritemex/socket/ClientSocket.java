/*
 * WebSocket client that only logs its open, message, close and error events under the tag TAG; it
 * sends nothing by itself and does not act on what it receives.
 */
package com.pritemex.socket;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The in-app client of the ServerSocket bridge, opened by ClientManager.
 */
public class ClientSocket extends WebSocketClient {

    /**
     * Connecting is left to the caller, as with any WebSocketClient.
     */
    public ClientSocket(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.i("TAG","ClientSocket Open...");
    }

    @Override
    public void onMessage(String message) {
        Log.i("TAG","ClientSocket OnMessage:"+message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i("TAG","ClientSocket Close...");
    }

    @Override
    public void onError(Exception ex) {
        Log.i("TAG","ClientSocket Exception:"+ex.toString());
    }
}
