/*
 * Stand-in for the marketplace app's socket.io server (Constant.baseSocket), written from the contract
 * the app's code expects: Engine.IO v3 via netty-socketio on 127.0.0.1, the `token` query names
 * the user, event `context` "login" joins the user's room, NEW_MESSAGE goes to the other member's room.
 */
package com.dalnedex.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class SocketServer {
    final int port;
    private final SocketIOServer io;

    SocketServer(ApiServer api) throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAuthorizationListener(data -> api.userForToken(data.getSingleUrlParam("token")) != null);
        io = new SocketIOServer(config);
        io.addConnectListener(client -> {
            JSONObject user = api.userForToken(client.getHandshakeData().getSingleUrlParam("token"));
            if (user == null) client.disconnect();
            else client.set("userId", user.optString("_id"));
        });
        io.addEventListener("context", String.class, (client, data, ack) -> {
            String userId = client.get("userId");
            if ("login".equals(data) && userId != null) client.joinRoom(userId);
        });
        io.start();
    }

    boolean online(String userId) {
        return !io.getRoomOperations(userId).getClients().isEmpty();
    }

    void send(String userId, String event, Object payload) {
        io.getRoomOperations(userId).sendEvent(event, payload);
    }
}
