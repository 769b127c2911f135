/*
 * Fetches a player's skin by username from the public Mojang services in three blocking HTTP steps
 * and stores it in the mod's skin folder. The steps turn the username into a UUID, turn the UUID
 * into a session profile whose base64 textures property holds the skin URL, and then fetch the
 * image bytes. Before writing, it takes a SHA-256 hash of the bytes and compares it with each file
 * that NpcSkinStorage lists, reusing an identical skin instead of saving a duplicate. Otherwise it
 * picks a file name that does not collide. Outcomes come back as a DownloadResult, which can be
 * turned into a resource id or SkinData.
 */
package com.ralrilio.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.RalriLioMod;
import com.ralrilio.data.SkinData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import net.minecraft.class_310;

public final class MojangSkinResolver {
    /**
     * Sent as the User-Agent header on each of the three requests.
     */
    private static final String USER_AGENT = "NPC studio";
    /**
     * Segment placed between the namespace and the catalog path in storedSkinFileForRelativePath.
     */
    private static final String SKIN_RESOURCE_PREFIX = "textures/skins/";

    private MojangSkinResolver() {
    }

    public static DownloadResult downloadUsernameToSkinRoot(class_310 client, String username) {
        if (client == null) {
            return DownloadResult.fail("Minecraft client unavailable.", username);
        }

        return downloadUsernameToSkinRoot(NpcSkinStorage.getSkinRoot(client), username);
    }

    /**
     * Validation runs before any network access. The later steps are blocking calls with 5 to 10
     * second timeouts, so a caller can wait through up to three round trips.
     */
    public static DownloadResult downloadUsernameToSkinRoot(Path skinRoot, String username) {
        // The trimmed form is used both for validation and for the file name, so " Steve " is
        // treated as "Steve".
        String trimmedUsername = username == null ? "" : username.trim();
        if (!isValidMinecraftUsername(trimmedUsername)) {
            return DownloadResult.fail("Invalid Minecraft username.", trimmedUsername);
        }

        if (skinRoot == null) {
            return DownloadResult.fail("Skin folder unavailable.", trimmedUsername);
        }

        String requestedName = NpcSkinStorage.toSkinFileName(trimmedUsername);
        if (requestedName.isEmpty()) {
            return DownloadResult.fail("Invalid skin file name.", trimmedUsername);
        }

        // Exceptions from the requests, JSON parsing or file writes below are logged and turned
        // into a generic failure result.
        try {
            String uuid = fetchUuidForUsername(trimmedUsername);
            if (uuid == null || uuid.isBlank()) {
                return DownloadResult.fail("Username not found.", trimmedUsername);
            }

            String skinUrl = fetchSkinUrl(uuid);
            if (skinUrl == null || skinUrl.isBlank()) {
                return DownloadResult.fail("Skin not found for " + trimmedUsername + ".", trimmedUsername);
            }

            byte[] skinBytes = downloadSkinBytes(skinUrl);
            if (skinBytes == null || skinBytes.length == 0) {
                return DownloadResult.fail("Failed to download skin.", trimmedUsername);
            }

            // This normalized absolute root is the reference for every startsWith containment
            // check that follows.
            Path root = skinRoot.toAbsolutePath().normalize();
            Files.createDirectories(root);

            // On a hash match nothing is written; the result succeeds with reusedExisting set, and
            // both fileName and existingSkinName hold the matched relative path.
            byte[] skinHash = hashBytes(skinBytes);
            String existingSkinName = findExistingSkinName(root, skinHash);
            if (!existingSkinName.isBlank()) {
                return DownloadResult.success(
                        "Skin already installed as " + existingSkinName + ".",
                        trimmedUsername,
                        existingSkinName,
                        existingSkinName,
                        requestedName,
                        true
                );
            }

            Path target = root.resolve(requestedName).toAbsolutePath().normalize();
            // Rejects names that resolve outside the skin root, such as ones that climb out
            // through "..".
            if (!target.startsWith(root)) {
                return DownloadResult.fail("Invalid skin file name.", trimmedUsername);
            }

            String resolvedName = requestedName;
            // A different file already holds this name, since an identical one would have matched
            // above, so a suffixed name is chosen, e.g. "a.png" becomes "a_1.png".
            if (Files.exists(target)) {
                resolvedName = uniqueCatalogSafeFileName(root, requestedName);
                target = root.resolve(resolvedName).toAbsolutePath().normalize();
                if (!target.startsWith(root)) {
                    return DownloadResult.fail("Invalid skin file name.", trimmedUsername);
                }
            }
            Files.write(target, skinBytes);
            NpcSkinStorage.modernizeSkinFileIfLegacy(target);
            // An empty existingSkinName marks a newly written file, as opposed to a reused one.
            return DownloadResult.success("Skin saved as " + resolvedName + ".", trimmedUsername, resolvedName, "", requestedName, false);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to download skin for {}", trimmedUsername, ex);
            return DownloadResult.fail("Failed to download skin.", trimmedUsername);
        }
    }

    /**
     * Checks only the exact file name derived from the username, so suffixed copies or reused
     * skins stored under other names are not found; the result is a resource id or "".
     */
    public static String findStoredSkinFileForUsername(class_310 client, String username) {
        if (client == null || !isValidMinecraftUsername(username)) {
            return "";
        }

        String fileName = NpcSkinStorage.toSkinFileName(username);
        if (fileName.isEmpty()) {
            return "";
        }

        Path root = NpcSkinStorage.getSkinRoot(client).toAbsolutePath().normalize();
        Path candidate = root.resolve(fileName).toAbsolutePath().normalize();
        if (!candidate.startsWith(root) || !Files.isRegularFile(candidate)) {
            return "";
        }

        return storedSkinFileForRelativePath(fileName);
    }

    /**
     * Yields "ralrilio:textures/skins/" followed by the catalog path, or "" when there is no
     * catalog path.
     */
    public static String storedSkinFileForRelativePath(String relativePath) {
        String catalogPath = NpcSkinStorage.toCatalogRelativePath(relativePath);
        if (catalogPath == null || catalogPath.isBlank()) {
            return "";
        }

        return "ralrilio:" + SKIN_RESOURCE_PREFIX + catalogPath;
    }

    /**
     * Accepts 3 to 16 characters after trimming, using only ASCII letters, digits and underscore,
     * e.g. "Steve_01" passes while "ab" and "a-b" fail.
     */
    public static boolean isValidMinecraftUsername(String username) {
        if (username == null) {
            return false;
        }

        String trimmed = username.trim();
        int length = trimmed.length();
        if (length < 3 || length > 16) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            char c = trimmed.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '_') {
                return false;
            }
        }

        return true;
    }

    /**
     * Any non-200 status, not only 204 or 404, yields null, so the caller reports "Username not
     * found." for server errors too.
     */
    private static String fetchUuidForUsername(String username) throws IOException {
        String encoded = URLEncoder.encode(username, StandardCharsets.UTF_8);
        URL url = new URL("https://api.mojang.com/users/profiles/minecraft/" + encoded);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);

        int code = connection.getResponseCode();
        if (code == 204 || code == 404) {
            connection.disconnect();
            return null;
        }

        if (code != 200) {
            connection.disconnect();
            return null;
        }

        String body = readResponseBody(connection, code);
        if (body == null || body.isBlank()) {
            return null;
        }

        JsonObject payload = JsonParser.parseString(body).getAsJsonObject();
        if (payload == null || !payload.has("id")) {
            return null;
        }

        // The id string is used as-is in the session server path by fetchSkinUrl.
        return payload.get("id").getAsString();
    }

    /**
     * A non-200 status yields null, which the caller reports as skin not found. Otherwise the
     * method scans the profile properties for the "textures" entry, decodes its base64 value as
     * JSON and reads textures.SKIN.url, and the first such entry wins.
     */
    private static String fetchSkinUrl(String uuid) throws IOException {
        URL url = new URL("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid + "?unsigned=false");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);

        int code = connection.getResponseCode();
        if (code != 200) {
            return null;
        }

        String body = readResponseBody(connection, code);
        if (body == null || body.isBlank()) {
            return null;
        }

        JsonObject payload = JsonParser.parseString(body).getAsJsonObject();
        JsonArray properties = payload != null ? payload.getAsJsonArray("properties") : null;
        if (properties == null || properties.isEmpty()) {
            return null;
        }

        for (int i = 0; i < properties.size(); i++) {
            JsonObject entry = properties.get(i).getAsJsonObject();
            if (entry == null || !entry.has("name") || !entry.has("value")) {
                continue;
            }

            if (!"textures".equals(entry.get("name").getAsString())) {
                continue;
            }

            String value = entry.get("value").getAsString();
            if (value == null || value.isBlank()) {
                continue;
            }

            // A malformed base64 value throws IllegalArgumentException here, which the catch in
            // downloadUsernameToSkinRoot logs as a download failure.
            String decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            JsonObject texturesPayload = JsonParser.parseString(decoded).getAsJsonObject();
            JsonObject textures = texturesPayload != null ? texturesPayload.getAsJsonObject("textures") : null;
            JsonObject skin = textures != null ? textures.getAsJsonObject("SKIN") : null;
            if (skin != null && skin.has("url")) {
                return skin.get("url").getAsString();
            }
        }

        return null;
    }

    private static String readResponseBody(HttpURLConnection connection, int code) throws IOException {
        // Status 400 and above is read from the error stream, which may be null and then gives "".
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            return "";
        }

        try (stream) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Unlike the two lookups, a non-200 status throws here, so the caller logs it and reports
     * "Failed to download skin."; the read timeout is longer for the image body.
     */
    private static byte[] downloadSkinBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);

        int code = connection.getResponseCode();
        if (code != 200) {
            throw new IOException("Unexpected response " + code);
        }

        try (InputStream input = connection.getInputStream()) {
            return input.readAllBytes();
        }
    }

    /**
     * An empty array means there is no hash, and findExistingSkinName treats it as never matching,
     * so deduplication is skipped if SHA-256 is unavailable.
     */
    private static byte[] hashBytes(byte[] data) {
        if (data == null) {
            return new byte[0];
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(data);
        } catch (NoSuchAlgorithmException ex) {
            return new byte[0];
        }
    }

    private static byte[] hashFile(Path path) throws IOException {
        if (path == null) {
            return new byte[0];
        }

        return hashBytes(Files.readAllBytes(path));
    }

    /**
     * Returns the first matching file in listing order as a root-relative path with forward
     * slashes, e.g. "sub/a.png". Files that cannot be read are logged and skipped.
     */
    private static String findExistingSkinName(Path root, byte[] skinHash) {
        if (root == null || skinHash == null || skinHash.length == 0) {
            return "";
        }

        for (Path file : NpcSkinStorage.listSkinFiles(root)) {
            try {
                byte[] fileHash = hashFile(file);
                if (fileHash.length == 0 || !MessageDigest.isEqual(skinHash, fileHash)) {
                    continue;
                }
                return root.relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
            } catch (IOException ex) {
                RalriLioMod.LOGGER.warn("Failed to hash skin {}", file, ex);
            }
        }

        return "";
    }

    /**
     * Splits at the last dot and counts up from 1 with no upper limit; with "a.png" and "a_1.png"
     * both present, the result is "a_2.png", and a name with no dot gets the suffix at its end.
     */
    private static String uniqueCatalogSafeFileName(Path root, String requestedName) {
        if (root == null || requestedName == null || requestedName.isBlank()) {
            return requestedName == null ? "" : requestedName;
        }

        if (!Files.exists(root.resolve(requestedName))) {
            return requestedName;
        }

        String base = requestedName;
        String ext = "";
        int dot = requestedName.lastIndexOf('.');
        if (dot >= 0) {
            base = requestedName.substring(0, dot);
            ext = requestedName.substring(dot);
        }

        int counter = 1;
        String candidate;
        do {
            candidate = base + "_" + counter + ext;
            counter++;
        } while (Files.exists(root.resolve(candidate)));

        return candidate;
    }

    /**
     * fileName is the name written or reused, existingSkinName is set only when an identical skin
     * was reused, and requestedName is the name derived from the username.
     */
    public record DownloadResult(
            boolean success,
            String message,
            String username,
            String fileName,
            String existingSkinName,
            String requestedName,
            boolean reusedExisting
    ) {
        private static DownloadResult success(
                String message,
                String username,
                String fileName,
                String existingSkinName,
                String requestedName,
                boolean reusedExisting
        ) {
            return new DownloadResult(true, message, username, fileName, existingSkinName, requestedName, reusedExisting);
        }

        private static DownloadResult fail(String message, String username) {
            // Failures carry empty names, so storedSkinFile and toSkinData produce an empty
            // resource id for them.
            return new DownloadResult(false, message, username, "", "", "", false);
        }

        public String storedSkinFile() {
            return success ? storedSkinFileForRelativePath(fileName) : "";
        }

        public SkinData toSkinData() {
            // Passes "file", the username (or "" when null), the stored resource id and an empty
            // last field.
            return new SkinData("file", username != null ? username : "", storedSkinFile(), "");
        }
    }
}
