/*
 * Checks CustomClassLoadingUtil's loader against jars built on the fly in a temp folder. A class
 * compiled into a jar must win over the same-named class on the test class path, and a missing jar
 * is skipped. Jars whose manifest Class-Path entries name each other must be added only once.
 */
package com.jaltatia.asm.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Also on the test class path, so the jar's copy only wins if the loader is child-first. */
class ClProbe {
    public ClProbe(String s) {
    }

    /**
     * The jar's copy prints "jar " plus its argument, so "parent" here would show that the class
     * came from the parent loader.
     */
    public String toString() {
        return "parent";
    }
}

class CustomClassLoadingUtilTest {

    @Test
    void loadsClassFromJarChildFirstSkippingMissingJar(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("ClProbe.java");
        Files.writeString(src, "package com.jaltatia.asm.core; public class ClProbe { String s;"
                + " public ClProbe(String s) { this.s = s; } public String toString() { return \"jar \" + s; } }");
        // Compiles the probe source with the JDK's compiler, which returns 0 on success;
        // getSystemJavaCompiler gives null on a runtime without a compiler.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", dir.toString(), src.toString()));
        File jar = dir.resolve("probe.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("com/jaltatia/asm/core/ClProbe.class"));
            out.write(Files.readAllBytes(dir.resolve("com/jaltatia/asm/core/ClProbe.class")));
        }

        ClassLoader cl = CustomClassLoadingUtil.createCustomClassLoader(
                new File[] { new File(dir.toFile(), "missing.jar"), jar });
        // Two files were given, but only the jar that exists becomes a URL.
        assertEquals(1, ((URLClassLoader) cl).getURLs().length);
        Object o = CustomClassLoadingUtil.load("com.jaltatia.asm.core.ClProbe",
                new Class<?>[] { String.class }, new Object[] { "x" }, cl);
        assertEquals("jar x", o.toString());
        // Being defined by cl rather than by the parent is what shows child-first loading.
        assertSame(cl, o.getClass().getClassLoader());
        // Classes not in the jar still come from the parent.
        assertSame(String.class, cl.loadClass("java.lang.String"));
    }

    @Test
    void jarsWhoseManifestsNameEachOtherAreEachAddedOnce(@TempDir Path dir) throws Exception {
        for (String[] jar : new String[][] { { "a.jar", "b.jar" }, { "b.jar", "a.jar" } }) {
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, jar[1]);
            // Empty jars that hold only a manifest: a.jar's Class-Path names b.jar and b.jar's
            // names a.jar, which forms a cycle.
            new JarOutputStream(new FileOutputStream(dir.resolve(jar[0]).toFile()), manifest).close();
        }
        Field field = CustomClassLoadingUtil.class.getDeclaredField("JAR_SEARCH_DIRS");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<File> searchDirs = (List<File>) field.get(null);
        // Swaps the first entry of the private static JAR_SEARCH_DIRS for the temp folder; the
        // finally block restores it, because the static list outlives this test.
        File searchDir = searchDirs.set(0, dir.toFile());
        try {
            ClassLoader cl = CustomClassLoadingUtil.createCustomClassLoader(new File[] { dir.resolve("a.jar").toFile() });
            // Expects a.jar and b.jar once each despite the cycle.
            assertEquals(2, ((URLClassLoader) cl).getURLs().length);
        } finally {
            searchDirs.set(0, searchDir);
        }
    }
}
