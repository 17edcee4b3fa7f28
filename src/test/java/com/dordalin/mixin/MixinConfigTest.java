/*
 * Reads dordalin.mixins.json from the test class path and checks it against the compiled mixin
 * classes in both directions. Listed names come from the mixins and client arrays, prefixed with
 * the config's package. Built names come from walking each file-system directory for that package
 * and keeping every .class file whose bytecode carries @Mixin. readMixin parses class files with
 * ASM, so it finds the annotation and its targets without loading the mixin itself. Each target is
 * then resolved with Class.forName without initialising it, and all problems are gathered so one
 * failure reports them all.
 */
package com.dordalin.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** The mixin config joins every built mixin to the host, and every one it names is there with its targets. */
class MixinConfigTest {
    private static final String PACKAGE = "com.dordalin.mixin";
    private static final String MIXIN_DESC = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final ClassLoader LOADER = MixinConfigTest.class.getClassLoader();

    @Test
    void configListsEveryBuiltMixinAndEachTargetResolves() throws Exception {
        JsonObject config;
        try (InputStream in = LOADER.getResourceAsStream("dordalin.mixins.json")) {
            assertNotNull(in, "dordalin.mixins.json is not on the class path");
            config = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals(PACKAGE, config.get("package").getAsString());
        List<String> listed = new ArrayList<>();
        for (String list : new String[] {"mixins", "client"}) {
            // A missing array counts as empty, so a config with only one of the two lists still
            // passes.
            JsonArray names = config.has(list) ? config.getAsJsonArray(list) : new JsonArray();
            for (JsonElement e : names) listed.add(PACKAGE + "." + e.getAsString());
        }
        // A name listed twice, even once in each array, makes the list longer than its
        // de-duplicated set.
        assertEquals(new LinkedHashSet<>(listed).size(), listed.size(), "a mixin is listed twice");

        // Every compiled class under com/dordalin/mixin that carries @Mixin must be listed.
        Set<String> built = new TreeSet<>();
        for (URL url : Collections.list(LOADER.getResources(PACKAGE.replace('.', '/')))) {
            // Only directory class-path entries are walked; mixins inside a jar never reach built.
            if (!"file".equals(url.getProtocol())) continue;
            Path root = Path.of(url.toURI());
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    // Makes the path relative to the package root and turns separators into dots,
                    // so sub/FooMixin.class becomes sub.FooMixin.class before the suffix is cut.
                    String rel = root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), ".");
                    String name = PACKAGE + "." + rel.substring(0, rel.length() - ".class".length());
                    if (readMixin(name) != null) built.add(name);
                }
            }
        }
        // A floor on the count catches a walk that found nothing, since the unlisted check would
        // then pass with no classes at all.
        assertTrue(built.size() >= 100, "found only " + built.size() + " compiled mixins");
        Set<String> unlisted = new TreeSet<>(built);
        unlisted.removeAll(listed);
        assertTrue(unlisted.isEmpty(), "built but not in the config: " + unlisted);

        // Every listed class exists, carries @Mixin, and each of its targets loads.
        List<String> faults = new ArrayList<>();
        for (String name : listed) {
            List<String> targets = readMixin(name);
            if (targets == null) {
                faults.add(name + ": missing or not a @Mixin");
                continue;
            }
            // A @Mixin with neither value nor targets entries gives an empty list, which is
            // reported apart from a missing class.
            if (targets.isEmpty()) faults.add(name + ": no target");
            for (String target : targets) {
                try {
                    // Passing false means no static initialiser runs. LinkageError is caught as
                    // well, so a target that exists but fails to link is reported too.
                    Class.forName(target, false, LOADER);
                } catch (ClassNotFoundException | LinkageError e) {
                    faults.add(name + ": target " + target + " does not resolve");
                }
            }
        }
        assertTrue(faults.isEmpty(), String.join("\n", faults));
    }

    /** The targets of the class's @Mixin (value types and targets strings), or null if it is absent or no mixin. */
    private static List<String> readMixin(String className) throws IOException {
        try (InputStream in = LOADER.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) return null;
            List<String> targets = new ArrayList<>();
            // A one-element array lets the anonymous visitor set the flag from inside.
            boolean[] isMixin = {false};
            // SKIP_CODE: only annotations are read, so method bodies are not parsed.
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    // Returning null makes ASM skip the contents of every other annotation.
                    if (!MIXIN_DESC.equals(desc)) return null;
                    isMixin[0] = true;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            // Both value (class literals) and targets (strings) feed the same
                            // list; any other attribute is skipped.
                            if (!"value".equals(name) && !"targets".equals(name)) return null;
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String n, Object value) {
                                    // Class literals arrive as ASM Types and give dotted names
                                    // through getClassName; strings may use slashes, so a/b/C
                                    // becomes a.b.C.
                                    targets.add(value instanceof Type t ? t.getClassName() : ((String) value).replace('/', '.'));
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
            // A class without @Mixin gives null, the same as a missing file, so callers treat both
            // as not a mixin.
            return isMixin[0] ? targets : null;
        }
    }
}
