// Stand-in helper with no Minecraft counterpart: reads the resource/data files of every class path root (directories and jars), as the game's resource manager would.
package net.minecraft.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ClassPathResources {
    /**
     * Every file under the top directory {@code root} ("assets" or "data") of every class path
     * root whose path (relative to the class path root, '/'-separated, e.g.
     * "data/dordalin/damage_type/x.json") matches {@code regex}; each as (path, UTF-8 text),
     * in class path order. An unreadable root is skipped.
     */
    public static List<Map.Entry<String, String>> readAll(String root, String regex) {
        Pattern pattern = Pattern.compile(regex);
        List<Map.Entry<String, String>> out = new ArrayList<>();
        Set<String> seenRoots = new LinkedHashSet<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = ClassPathResources.class.getClassLoader();
            Enumeration<URL> roots = cl.getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (!seenRoots.add(url.toString())) continue;
                try {
                    if ("file".equals(url.getProtocol())) {
                        Path dir = Path.of(url.toURI());
                        Path base = dir.getParent();
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                                String rel = base.relativize(file).toString().replace('\\', '/');
                                if (Files.isRegularFile(file) && pattern.matcher(rel).matches()) {
                                    out.add(new AbstractMap.SimpleImmutableEntry<>(rel, Files.readString(file, StandardCharsets.UTF_8)));
                                }
                            }
                        }
                    } else {
                        URLConnection conn = url.openConnection();
                        if (conn instanceof JarURLConnection jarConn) {
                            JarFile jar = jarConn.getJarFile();
                            Enumeration<JarEntry> entries = jar.entries();
                            while (entries.hasMoreElements()) {
                                JarEntry e = entries.nextElement();
                                if (!e.isDirectory() && pattern.matcher(e.getName()).matches()) {
                                    try (InputStream in = jar.getInputStream(e)) {
                                        out.add(new AbstractMap.SimpleImmutableEntry<>(e.getName(),
                                                new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // This root adds nothing.
                }
            }
        } catch (IOException e) {
            // No roots found.
        }
        return out;
    }
}
