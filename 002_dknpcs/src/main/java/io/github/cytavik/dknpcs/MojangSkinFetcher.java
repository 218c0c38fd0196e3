/*
 * Resolves a name to a signed skin in two requests: the profile API gives the account id, and the
 * session profile for that id gives properties whose textures entry carries a value and a
 * signature. get maps 204 and 404 to null and any other non-200 code to IOException, and fetch
 * turns each missing step into an IOException, so a caller gets either SkinData or an exception.
 */
package io.github.cytavik.dknpcs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a player's signed skin: the UUID from the profile API (mojang.api.url), then the textures
 * from the session service (mojang.session.url). Both default to Mojang's own addresses.
 */
final class MojangSkinFetcher {
    private static final int TIMEOUT_MS = 5000;

    private MojangSkinFetcher() {
    }

    static SkinData fetch(String name) throws IOException {
        String api = System.getProperty("mojang.api.url", "https://api.mojang.com");
        String session = System.getProperty("mojang.session.url", "https://sessionserver.mojang.com");
        JsonObject profile = get(api + "/users/profiles/minecraft/" + URLEncoder.encode(name, StandardCharsets.UTF_8));
        if (profile == null) {
            throw new IOException("jogador " + name + " nao existe");
        }
        // The id goes on as returned; unsigned=false asks the session service to include the
        // signature SkinData needs.
        JsonObject textures = get(session + "/session/minecraft/profile/" + profile.get("id").getAsString() + "?unsigned=false");
        // A null answer, or a properties list with no textures entry, falls through to the
        // not-found exception.
        if (textures != null) {
            for (JsonElement element : textures.getAsJsonArray("properties")) {
                JsonObject property = element.getAsJsonObject();
                if ("textures".equals(property.get("name").getAsString())) {
                    return new SkinData(property.get("value").getAsString(), property.get("signature").getAsString());
                }
            }
        }
        throw new IOException("skin de " + name + " nao encontrada");
    }

    /**
     * Returns null when Mojang answers that there is no such profile (204 or 404).
     */
    private static JsonObject get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code == 204 || code == 404) {
            return null;
        }
        if (code != 200) {
            throw new IOException("Mojang respondeu HTTP " + code);
        }
        // The body is read only on 200 and parsed as one JSON object.
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
