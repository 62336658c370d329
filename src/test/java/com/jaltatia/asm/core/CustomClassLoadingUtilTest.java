package com.jaltatia.asm.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Also on the test class path, so the jar's copy only wins if the loader is child-first. */
class ClProbe {
    public ClProbe(String s) {
    }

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
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", dir.toString(), src.toString()));
        File jar = dir.resolve("probe.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("com/jaltatia/asm/core/ClProbe.class"));
            out.write(Files.readAllBytes(dir.resolve("com/jaltatia/asm/core/ClProbe.class")));
        }

        ClassLoader cl = CustomClassLoadingUtil.createCustomClassLoader(
                new File[] { new File(dir.toFile(), "missing.jar"), jar });
        assertEquals(1, ((URLClassLoader) cl).getURLs().length);
        Object o = CustomClassLoadingUtil.load("com.jaltatia.asm.core.ClProbe",
                new Class<?>[] { String.class }, new Object[] { "x" }, cl);
        assertEquals("jar x", o.toString());
        assertSame(cl, o.getClass().getClassLoader());
        // Classes not in the jar still come from the parent.
        assertSame(String.class, cl.loadClass("java.lang.String"));
    }
}
