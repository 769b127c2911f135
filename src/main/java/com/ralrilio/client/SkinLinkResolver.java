/*
 * Turns a skin link typed by the user into validated skin PNG bytes. download makes the text an
 * HTTPS URI. resolveSkinUri rewrites NameMC and SkinMC page links into direct image addresses, and
 * looks up a NameMC profile's skin through the Mojang APIs. request then fetches the image,
 * follows redirects itself and reads at most a size limit. Every URI, including each redirect
 * target, must use HTTPS and must not resolve to a local or private address. Every failure comes
 * back as a DownloadResult with a message for the user.
 */
package com.ralrilio.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import net.minecraft.class_1011;

public final class SkinLinkResolver {
    private static final String USER_AGENT = "NPC studio";
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 10_000;
    private static final int MAX_REDIRECTS = 5;
    /**
     * Limit for the skin image itself; the JSON lookups use the smaller MAX_RESPONSE_BYTES.
     */
    private static final int MAX_SKIN_BYTES = 8 * 1024 * 1024;
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    /**
     * Largest accepted skin width; validateSkinPng also requires a multiple of 64, so 64, 128 and
     * so on up to 2048.
     */
    private static final int MAX_SKIN_DIMENSION = 2048;

    private SkinLinkResolver() {
    }

    /**
     * Null or blank input fails before any network access. LinkException messages are passed to
     * the user unchanged; any other exception, such as a JSON or I/O error, gets a generic
     * message. On success the bytes are the downloaded file unchanged.
     */
    public static DownloadResult download(String rawLink) {
        String link = rawLink == null ? "" : rawLink.trim();
        if (link.isEmpty()) {
            return DownloadResult.fail("Skin link required.");
        }

        try {
            URI uri = parseUserLink(link);
            URI skinUri = resolveSkinUri(uri);
            byte[] bytes = requestBytes(skinUri, MAX_SKIN_BYTES);
            String validationError = validateSkinPng(bytes);
            return validationError == null ? DownloadResult.success(bytes) : DownloadResult.fail(validationError);
        } catch (LinkException exception) {
            return DownloadResult.fail(exception.getMessage());
        } catch (Exception exception) {
            return DownloadResult.fail("Failed to download skin from that link.");
        }
    }

    private static URI parseUserLink(String rawLink) throws LinkException {
        String normalized = rawLink.contains("://") ? rawLink : "https://" + rawLink;
        try {
            URI uri = URI.create(normalized).normalize();
            validateRemoteUri(uri);
            return uri;
        } catch (IllegalArgumentException exception) {
            throw new LinkException("Invalid skin link.");
        }
    }

    /**
     * A NameMC link must be a direct image, a skin page or a profile page, or it fails. A SkinMC
     * skin page maps to that site's render endpoint. Any other host, and a SkinMC link without a
     * skins segment, is downloaded as given.
     */
    private static URI resolveSkinUri(URI uri) throws IOException, LinkException {
        String host = normalizedHost(uri);
        String[] segments = pathSegments(uri);

        if (isNameMcHost(host)) {
            // A direct image link has exactly the path i followed by a name of 16 to 64 hex digits
            // ending in .png.
            if ("s.namemc.com".equals(host) && segments.length == 2 && "i".equalsIgnoreCase(segments[0])
                    && segments[1].matches("[0-9a-fA-F]{16,64}\\.png")) {
                return uri;
            }

            // The segment after skin is the skin id; it is lowercased and put into the image
            // host's i path with .png added.
            int skinIndex = findSegment(segments, "skin");
            if (skinIndex >= 0 && skinIndex + 1 < segments.length) {
                String skinId = segments[skinIndex + 1];
                if (!skinId.matches("[0-9a-fA-F]{16,64}")) {
                    throw new LinkException("Invalid NameMC skin link.");
                }
                return URI.create("https://s.namemc.com/i/" + skinId.toLowerCase(Locale.ROOT) + ".png");
            }

            int profileIndex = findSegment(segments, "profile");
            if (profileIndex >= 0 && profileIndex + 1 < segments.length) {
                // The profile segment is URL-decoded and a trailing dot-number is removed, so
                // Name.2 becomes Name. A UUID with or without dashes is used directly; anything
                // else must be a valid username and is looked up.
                String identity = URLDecoder.decode(segments[profileIndex + 1], StandardCharsets.UTF_8)
                        .replaceFirst("\\.\\d+$", "");
                String uuid = normalizeUuid(identity);
                if (uuid == null) {
                    if (!MojangSkinResolver.isValidMinecraftUsername(identity)) {
                        throw new LinkException("Invalid NameMC profile link.");
                    }
                    uuid = fetchUuidForUsername(identity);
                }
                if (uuid == null || uuid.isBlank()) {
                    throw new LinkException("Player in NameMC link was not found.");
                }
                URI skinUri = fetchSkinUri(uuid);
                if (skinUri == null) {
                    throw new LinkException("No skin was found for that NameMC profile.");
                }
                return skinUri;
            }

            throw new LinkException("Use a NameMC skin or profile link.");
        }

        if (isSkinMcHost(host)) {
            int skinsIndex = findSegment(segments, "skins");
            if (skinsIndex >= 0 && skinsIndex + 1 < segments.length) {
                String skinId = segments[skinsIndex + 1];
                if (!isUuid(skinId)) {
                    throw new LinkException("Invalid SkinMC skin link.");
                }
                return URI.create("https://skinmc.net/api/v1/renders/skins/" + skinId + "/skin");
            }
        }

        return uri;
    }

    /**
     * Statuses 204 and 404 mean no such player and return null, which the caller reports as not
     * found; any other status except 200 is a lookup failure. The id is normalized to 32 lowercase
     * hex digits.
     */
    private static String fetchUuidForUsername(String username) throws IOException, LinkException {
        String encoded = URLEncoder.encode(username, StandardCharsets.UTF_8);
        URI uri = URI.create("https://api.mojang.com/users/profiles/minecraft/" + encoded);
        HttpResponse response = request(uri, MAX_RESPONSE_BYTES);
        if (response.statusCode() == 204 || response.statusCode() == 404) {
            return null;
        }
        if (response.statusCode() != 200) {
            throw new LinkException("Could not resolve the NameMC profile right now.");
        }
        JsonObject payload = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        return payload != null && payload.has("id") ? normalizeUuid(payload.get("id").getAsString()) : null;
    }

    /**
     * Takes the first textures property that has a skin URL, Base64-decodes its value as JSON and
     * returns textures.SKIN.url. A non-200 status, no properties or no skin URL gives null, which
     * the caller reports as no skin found.
     */
    private static URI fetchSkinUri(String uuid) throws IOException, LinkException {
        URI uri = URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid + "?unsigned=false");
        HttpResponse response = request(uri, MAX_RESPONSE_BYTES);
        if (response.statusCode() != 200) {
            return null;
        }

        JsonObject payload = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        JsonArray properties = payload != null ? payload.getAsJsonArray("properties") : null;
        if (properties == null) {
            return null;
        }

        for (int index = 0; index < properties.size(); index++) {
            JsonObject property = properties.get(index).getAsJsonObject();
            if (property == null || !property.has("name") || !property.has("value")
                    || !"textures".equals(property.get("name").getAsString())) {
                continue;
            }
            String decoded = new String(Base64.getDecoder().decode(property.get("value").getAsString()), StandardCharsets.UTF_8);
            JsonObject texturesPayload = JsonParser.parseString(decoded).getAsJsonObject();
            JsonObject textures = texturesPayload != null ? texturesPayload.getAsJsonObject("textures") : null;
            JsonObject skin = textures != null ? textures.getAsJsonObject("SKIN") : null;
            if (skin == null || !skin.has("url")) {
                continue;
            }
            String skinUrl = skin.get("url").getAsString();
            // Texture URLs given as plain http are switched to https, because every fetch must
            // pass the HTTPS check.
            if (skinUrl != null && skinUrl.startsWith("http://textures.minecraft.net/")) {
                skinUrl = "https://" + skinUrl.substring("http://".length());
            }
            URI skinUri = URI.create(skinUrl);
            validateRemoteUri(skinUri);
            return skinUri;
        }
        return null;
    }

    /**
     * Any status other than 200 fails with the status in the message, so a 404 is reported as HTTP
     * 404.
     */
    private static byte[] requestBytes(URI uri, int maxBytes) throws IOException, LinkException {
        HttpResponse response = request(uri, maxBytes);
        if (response.statusCode() != 200) {
            throw new LinkException("Skin website returned HTTP " + response.statusCode() + ".");
        }
        return response.body();
    }

    /**
     * Redirects are turned off on the connection and followed here, so each hop is checked again.
     * A 3xx Location is resolved against the current URI and the loop repeats. The loop runs at
     * most six times, the first request plus five redirects; one more redirect fails. Other
     * responses, errors included, are returned with their body so callers can check the status.
     */
    private static HttpResponse request(URI initialUri, int maxBytes) throws IOException, LinkException {
        URI uri = initialUri;
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            validateRemoteUri(uri);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept", "image/png,application/json;q=0.9,*/*;q=0.5");
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);

                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isBlank()) {
                        throw new LinkException("Skin website returned an invalid redirect.");
                    }
                    uri = uri.resolve(location);
                    continue;
                }

                // A declared Content-Length above the limit fails before any reading. An unknown
                // length (-1) passes here, and readLimited enforces the limit while reading.
                long contentLength = connection.getContentLengthLong();
                if (contentLength > maxBytes) {
                    throw new LinkException("Skin download is too large.");
                }
                // Error statuses deliver their body on the error stream; a null stream gives an
                // empty body.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] body = stream == null ? new byte[0] : readLimited(stream, maxBytes);
                return new HttpResponse(status, body);
            } finally {
                // Also runs on the redirect path and on exceptions, so each hop's connection is
                // released.
                connection.disconnect();
            }
        }
        throw new LinkException("Skin website redirected too many times.");
    }

    /**
     * Counts bytes as they arrive and fails as soon as the total passes maxBytes, so at most one
     * buffer past the limit is read. The try block closes the stream it was given.
     */
    private static byte[] readLimited(InputStream original, int maxBytes) throws IOException, LinkException {
        try (InputStream stream = original; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                total += read;
                if (total > maxBytes) {
                    throw new LinkException("Skin download is too large.");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Returns null when the image is valid, otherwise the message to show. The width must be a
     * multiple of 64 from 64 to 2048, and the height must equal the width or half of it: 64x64,
     * 64x32 and 128x128 pass, while 64x48 and 96x96 fail. A decode error gets its own message.
     */
    private static String validateSkinPng(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "Skin website returned an empty file.";
        }
        try (class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes))) {
            int width = image.method_4307();
            int height = image.method_4323();
            boolean validClassic = width >= 64 && width <= MAX_SKIN_DIMENSION && width % 64 == 0
                    && (height == width || height == width / 2);
            return validClassic ? null : "Link is not a supported Minecraft skin PNG.";
        } catch (Exception exception) {
            return "Link did not return a valid PNG image.";
        }
    }

    /**
     * Requires the https scheme and a host, then resolves the host and rejects it if any of its
     * addresses is wildcard, loopback, link-local, site-local, multicast or IPv6 unique local. A
     * failed lookup is reported as an unresolved host.
     */
    private static void validateRemoteUri(URI uri) throws LinkException {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new LinkException("Skin links must use HTTPS.");
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                byte[] raw = address.getAddress();
                // Unique local IPv6 is fc00::/7, and a first byte masked with 0xFE that equals
                // 0xFC matches it; InetAddress has no check of its own for this range.
                boolean uniqueLocalIpv6 = raw.length == 16 && (raw[0] & 0xFE) == 0xFC;
                if (address.isAnyLocalAddress()
                        || address.isLoopbackAddress()
                        || address.isLinkLocalAddress()
                        || address.isSiteLocalAddress()
                        || address.isMulticastAddress()
                        || uniqueLocalIpv6) {
                    throw new LinkException("Local or private skin links are not allowed.");
                }
            }
        } catch (LinkException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new LinkException("Skin link host could not be resolved.");
        }
    }

    private static String normalizedHost(URI uri) {
        String host = uri.getHost();
        return host == null ? "" : host.toLowerCase(Locale.ROOT);
    }

    /**
     * Matches the bare domain and any subdomain; notnamemc.com does not match, because the suffix
     * needs the leading dot.
     */
    private static boolean isNameMcHost(String host) {
        return "namemc.com".equals(host) || host.endsWith(".namemc.com");
    }

    private static boolean isSkinMcHost(String host) {
        return "skinmc.net".equals(host) || host.endsWith(".skinmc.net");
    }

    /**
     * Splits the path on slashes and drops empty pieces, so /skin//abc/ gives skin and abc.
     */
    private static String[] pathSegments(URI uri) {
        String path = uri.getPath();
        if (path == null || path.isBlank()) {
            return new String[0];
        }
        return Arrays.stream(path.split("/")).filter(segment -> !segment.isBlank()).toArray(String[]::new);
    }

    /**
     * Case-insensitive search that returns the first matching index, or -1.
     */
    private static int findSegment(String[] segments, String expected) {
        for (int index = 0; index < segments.length; index++) {
            if (expected.equalsIgnoreCase(segments[index])) {
                return index;
            }
        }
        return -1;
    }

    private static boolean isUuid(String value) {
        return normalizeUuid(value) != null;
    }

    /**
     * Removes every dash and accepts exactly 32 hex digits, returned in lowercase; a dashed
     * 36-character UUID gives its 32-digit form, and anything else gives null.
     */
    private static String normalizeUuid(String value) {
        if (value == null) {
            return null;
        }
        String compact = value.replace("-", "");
        return compact.matches("[0-9a-fA-F]{32}") ? compact.toLowerCase(Locale.ROOT) : null;
    }

    /**
     * On failure skinBytes is an empty array rather than null and message holds the reason; on
     * success message is Downloaded.
     */
    public record DownloadResult(boolean success, String message, byte[] skinBytes) {
        private static DownloadResult success(byte[] skinBytes) {
            return new DownloadResult(true, "Downloaded", skinBytes);
        }

        private static DownloadResult fail(String message) {
            return new DownloadResult(false, message, new byte[0]);
        }
    }

    private record HttpResponse(int statusCode, byte[] body) {
    }

    /**
     * Checked exception whose message is meant for the user; download passes it through unchanged.
     */
    private static final class LinkException extends Exception {
        private LinkException(String message) {
            super(message);
        }
    }
}
