// Stand-in for the Graph service's GET /v1.0/me/: a loopback HTTP server that answers with the profile
// of the signed-in account whose access token is in the Authorization header, 401 for any other token.
// start() points the "graph.url" system property, which the sign-in manager reads, at it.
package com.microsoft.identity.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GraphStandIn {
    private static String s_sUrl;

    /** Starts the server once per process on a free loopback port; returns its /me URL. */
    public static synchronized String start() throws IOException {
        if (null == s_sUrl) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/v1.0/me/", GraphStandIn::handleMe);
            server.start();
            s_sUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0/me/";
        }
        System.setProperty("graph.url", s_sUrl);
        return s_sUrl;
    }

    private static void handleMe(HttpExchange exchange) throws IOException {
        int status;
        String body;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        SignedInAccount account = null != auth && auth.startsWith("Bearer ")
                ? SingleAccountApplication.findByAccessToken(auth.substring(7)) : null;
        try {
            if (!"GET".equals(exchange.getRequestMethod()) || !"/v1.0/me/".equals(exchange.getRequestURI().getPath())) {
                status = 404;
                body = new JSONObject().put("error", new JSONObject().put("code", "Request_ResourceNotFound")).toString();
            } else if (null == account) {
                status = 401;
                body = new JSONObject().put("error", new JSONObject().put("code", "InvalidAuthenticationToken")).toString();
            } else {
                status = 200;
                // The profile holds only id, userPrincipalName and a mail equal to the username;
                // Microsoft Graph also returns fields such as displayName, givenName and surname,
                // and its mail may differ from the principal name or be null.
                body = new JSONObject()
                        .put("id", account.getObjectId())
                        .put("userPrincipalName", account.getUsername())
                        .put("mail", account.getUsername())
                        .toString();
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
