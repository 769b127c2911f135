// Stand-in for Fabric Loader's FabricLoader: finds the mods on the class path by their
// fabric.mod.json, says which are loaded, creates their entrypoints, and names the game folder.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final List<JsonObject> mods = new ArrayList<>();

    private FabricLoader() {
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the mods' fabric.mod.json", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Only mods found through a fabric.mod.json count, unlike Fabric Loader, which also reports
     * built-in mods such as minecraft as loaded.
     */
    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(mod -> id.equals(mod.get("id").getAsString()));
    }

    public Path getGameDir() {
        return Paths.get(System.getProperty("fabric.gameDir", ".")).toAbsolutePath().normalize();
    }

    /** Creates every entrypoint listed under the key, in mod order, as Fabric does. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            JsonArray listed = all == null ? null : all.getAsJsonArray(key);
            if (listed == null) {
                continue;
            }
            for (JsonElement entry : listed) {
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    // Each call builds fresh instances, unlike Fabric Loader, which creates each
                    // entrypoint once and also accepts field and method references.
                    entrypoints.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + className + " of mod " + mod.get("id"), e);
                }
            }
        }
        return entrypoints;
    }
}
