// Stand-in for Minecraft's ReloadableResourceManagerImpl (class_3304): the client's resources, which
// are the assets the mods carry on the class path (Fabric loads each mod as a resource pack):
// assets/<namespace>/<path>. Minecraft's own assets are not on the class path, so none of those is
// found.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Resolves ids against the class path rather than against packs. When several roots hold the same
 * id, findResources keeps the first one found, whereas in Minecraft the resource from the
 * higher-priority pack replaces the one from the lower pack.
 */
public class class_3304 implements class_3300 {
    private final ClassLoader classLoader = class_3304.class.getClassLoader();

    /** getResource */
    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        URL url = classLoader.getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        return url == null ? Optional.empty() : Optional.of(new class_3298(url::openStream));
    }

    /** findResources: every resource under the folder, in every namespace, whose id passes the filter. */
    @Override
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        Map<class_2960, class_3298> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = classLoader.getResources("assets");
            while (roots.hasMoreElements()) {
                Path assets = path(roots.nextElement());
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path namespace : namespaces.toList()) {
                        Path folder = namespace.resolve(startingPath);
                        if (!Files.isDirectory(folder)) {
                            continue;
                        }
                        try (Stream<Path> files = Files.walk(folder)) {
                            files.filter(Files::isRegularFile).forEach(file -> {
                                class_2960 id = class_2960.method_60655(namespace.getFileName().toString().replace("/", ""),
                                        namespace.relativize(file).toString().replace('\\', '/'));
                                if (allowedPathPredicate.test(id)) {
                                    found.putIfAbsent(id, new class_3298(() -> Files.newInputStream(file)));
                                }
                            });
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new UncheckedIOException(new IOException("Could not list the resources under " + startingPath, e));
        }
        return found;
    }

    private static Path path(URL url) throws IOException, URISyntaxException {
        if (!"jar".equals(url.getProtocol())) {
            return Path.of(url.toURI());
        }
        FileSystem jar;
        try {
            jar = FileSystems.getFileSystem(url.toURI());
        } catch (FileSystemNotFoundException e) {
            jar = FileSystems.newFileSystem(url.toURI(), Map.of());
        }
        return jar.getPath("/assets");
    }
}
