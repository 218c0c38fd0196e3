// Stand-in for Mojang's profile and session services: an HTTP server on loopback answering from a
// profiles file ("name uuid skin-url" a line), with textures signed under a key pair made at start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class MojangServer {
    private record Profile(String name, String id, String skin) {
    }

    private final List<Profile> profiles = new ArrayList<>();
    private final KeyPair keys;
    private final HttpServer http;

    private MojangServer() throws Exception {
        String file = System.getProperty("mojang.profiles");
        String text;
        try (InputStream in = file != null ? Files.newInputStream(Path.of(file)) : MojangServer.class.getResourceAsStream("profiles.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String line : text.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 3 && !line.startsWith("#")) profiles.add(new Profile(parts[0], parts[1].replace("-", ""), parts[2]));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/users/profiles/minecraft/", this::byName);
        http.createContext("/session/minecraft/profile/", this::byId);
        http.start();
    }

    public static MojangServer start() throws Exception {
        return new MojangServer();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void byName(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/users/profiles/minecraft/".length());
        for (Profile profile : profiles) {
            if (profile.name.equalsIgnoreCase(name)) {
                reply(exchange, "{\"id\":\"" + profile.id + "\",\"name\":\"" + profile.name + "\"}");
                return;
            }
        }
        reply(exchange, null);
    }

    private void byId(HttpExchange exchange) throws IOException {
        // The query string is ignored, so the signed textures property is always returned, while
        // Mojang's session service adds the signature only when the request asks with
        // unsigned=false.
        String id = exchange.getRequestURI().getPath().substring("/session/minecraft/profile/".length()).replace("-", "");
        for (Profile profile : profiles) {
            if (profile.id.equalsIgnoreCase(id)) {
                String textures = "{\"timestamp\":" + System.currentTimeMillis() + ",\"profileId\":\"" + profile.id + "\",\"profileName\":\""
                        + profile.name + "\",\"textures\":{\"SKIN\":{\"url\":\"" + profile.skin + "\"}}}";
                String value = Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8));
                reply(exchange, "{\"id\":\"" + profile.id + "\",\"name\":\"" + profile.name + "\",\"properties\":[{\"name\":\"textures\",\"value\":\""
                        + value + "\",\"signature\":\"" + sign(value) + "\"}]}");
                return;
            }
        }
        reply(exchange, null);
    }

    private String sign(String value) throws IOException {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** 200 with the body, or 204 when there is none. */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
