/*
 * Builds a class loader over a set of jar files plus the jars their manifest Class-Path entries
 * name, and creates objects reflectively through such a loader. createCustomClassLoader turns each
 * existing file into a URL, adds the URLs found by allURLsOf, and hands the deduplicated set to
 * CustomClassLoader with this class's own loader as the fallback parent. allURLsOf reads each
 * jar's Class-Path through classPathInManifest, resolves every entry by bare file name through
 * findFile against a fixed directory list, and recurses into the jars it finds. load works on its
 * own and takes any ClassLoader, such as one returned by createCustomClassLoader.
 */
package com.jaltatia.asm.core;

import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class CustomClassLoadingUtil {
    private static final Logger log = AsmLogger.getLogger(CustomClassLoadingUtil.class);
    /**
     * Directories where manifest Class-Path entries are looked up; the directory part of an entry
     * is dropped, so only files sitting in these directories can become dependencies.
     */
    private static final List<File> JAR_SEARCH_DIRS = Arrays.asList(
            new File("/opt/Jaltatia/CommonServerPlatform/lib/jgroups"));
    private static final String CLASS_PATH_ATTR = "Class-Path";
    /**
     * Together with the finest log level this gates the per-argument logging in load; both must be
     * on for that output.
     */
    private static boolean debug = false;

    public static ClassLoader createCustomClassLoader(File customJars[]) {
        // The HashSet drops URLs repeated across jars, so two input jars sharing a dependency
        // contribute it once; the order of URLs given to the loader is therefore not the input
        // order.
        Set<URL> allURLs = new HashSet<URL>();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < customJars.length; i++) {
            File customJar = customJars[i];
            // A failure on one file is logged and the loop goes on, so one bad jar does not stop
            // the loader from being built from the rest.
            try {
                if (customJar.exists()) {
                    sb.append(customJar.getName() +
                            ((i + 1 == customJars.length) ? "" : ", "));
                    allURLs.add(customJar.getAbsoluteFile().toURI()
                            .toURL());
                    allURLs.addAll(allURLsOf(customJar, new HashSet<File>()));
                } else {
                    log.warn(customJar.getName()
                            + " does not exist.");
                }
            } catch (Exception e) {
                log.warn("Failed to find or read the file ("
                        + customJar.getPath() + "): " + e + ": "
                        + e.getCause());
            }
        }

        if (log.isFineEnabled()) {
            log.fine("Custom loading jars: " + sb.toString());
        }

        // CustomClassLoader tries findClass before delegating to this parent, so classes in these
        // jars take precedence over same-named classes visible to this utility's own loader.
        return new CustomClassLoader(
                allURLs.toArray(new URL[allURLs.size()]),
                CustomClassLoadingUtil.class.getClassLoader());
    }

    public static Object load(String className, Class<?> ctrArgs[],
            Object ctrVal[], ClassLoader classLoader) throws Exception {

        // The log loop reads ctrVal at every index of ctrArgs, so both arrays are expected to have
        // the same length.
        if (log.isFinestEnabled() && debug) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ctrArgs.length; i++) {
                sb.append(ctrArgs[i] + "=" + ctrVal[i] +
                        ((i + 1 == ctrArgs.length) ? "" : "\n"));
            }
            log.finest("Trying to construct " + className +
                    " with provided " + "args: " + sb.toString());
        }

        // Construct the class with the supplied classloader
        Class<?> clazz = Class.forName(className, true, classLoader);
        // getConstructor finds only a public constructor whose parameter types match ctrArgs
        // exactly, and Class.forName with true has already run static initializers; a missing
        // class, a missing constructor or a throwing constructor all reach the caller as
        // exceptions.
        Constructor<?> constructor = clazz.getConstructor(ctrArgs);

        return constructor.newInstance(ctrVal);
    }

    /**
     * Returns a list of all URLs of files that 'file' depends on. 'visited' holds the jars already
     * recursed into on this walk, so jars whose manifests name each other end the walk.
     */
    protected static List<URL> allURLsOf(File file, Set<File> visited) {
        List<URL> dependencies = new ArrayList<URL>();

        // A directory goes on the classpath as it is; no manifest is read and nothing under it is
        // searched.
        if (file.isDirectory()) {
            // Just put the directory on the classpath and go home
            try {
                dependencies.add(file.getAbsoluteFile().toURI().toURL());
                if (log.isFinerEnabled()) {
                    log.finer("Adding directory " +
                            file.getAbsolutePath() +
                            " to the set");
                }
            } catch (MalformedURLException e) {
                log.warn("Not able to make URL out of "
                        + file.getAbsolutePath(), e);
            }
            return dependencies;
        }

        // Class-Path is split on single spaces, so repeated spaces yield empty pieces, which the
        // check below skips.
        for (String entry : classPathInManifest(file).split(" ")) {
            if (!entry.equals("")) {

                if (entry.equals(file.getName())) {
                    // It's a circular reference to 'file' - adjust the
                    // entry
                    entry = file.getName();
                }

                if (log.isFineEnabled()) {
                    log.fine(file.getName() + " depends on ~"
                            + entry + "~");
                }
                // Only the last name segment of the entry is used, e.g. "lib/x.jar" is looked up
                // as "x.jar" in each search directory; entries not found there are dropped with a
                // log line.
                File jar = findFile(new File(entry).getName());
                if (jar == null) {
                    if (log.isFineEnabled()) {
                        log.finer("Didn't find copy of " + entry
                                + " anywhere");
                    }
                } else {
                    try {
                        // The list already holds URLs merged in from earlier recursive calls, so a
                        // dependency reached twice is skipped along with its recursion. Example:
                        // a.jar lists "b.jar c.jar" and b.jar lists "c.jar"; recursing into b adds
                        // c, then a's own c entry is skipped, giving [b, c].
                        if (dependencies.contains(jar
                                .getAbsoluteFile()
                                .toURI().toURL())) {
                            if (log.isFinerEnabled()) {
                                log.finer("Skipping "
                                        + jar.getAbsolutePath()
                                        + " - already in the list");
                            }
                            continue;
                        } else {
                            if (log.isFinerEnabled()) {
                                log.finer("Adding "
                                        + jar.getAbsolutePath()
                                        + " to set");
                            }
                            dependencies.add(jar.getAbsoluteFile().toURI().toURL());
                        }
                    } catch (MalformedURLException e) {
                        log.warn("Not able to make URL out of " + file.getAbsolutePath(), e);
                    }

                    // A jar that names itself in its Class-Path, or that this walk has already
                    // recursed into, is not recursed into again.
                    if (!file.getName().equals(entry) && visited.add(jar)) {
                        // Recurse to get all dependencies of 'jar'
                        dependencies.addAll(allURLsOf(jar, visited));
                    }
                }
            }
        }

        if (log.isFineEnabled()) {
            log.fine("Returning these URLs: " + Arrays.toString(dependencies.toArray()));
        }

        return dependencies;
    }

    /**
     * Returns the first search directory's file of that name, or null when no directory holds one.
     */
    private static File findFile(String name) {
        File file = null;
        for (File dir : JAR_SEARCH_DIRS) {
            if (log.isFinestEnabled()) {
                log.finest("Looking for " + name + " in " + dir.getAbsolutePath());
            }
            file = new File(dir.getAbsolutePath() + "/" + name);
            if (file.exists()) {
                if (log.isFinestEnabled()) {
                    log.finest("Found " + file.getAbsolutePath());
                }
                break;
            } else {
                file = null;
            }
        }
        return file;
    }

    /**
     * Returns "" when the jar has no manifest, has no Class-Path main attribute or cannot be read,
     * so callers see no dependencies in each of these cases; the jar is closed in finally on every
     * path.
     */
    private static String classPathInManifest(File file) {
        String classPath = "";
        JarFile jar = null;
        try {
            jar = new JarFile(file);
            Manifest manifest = jar.getManifest();
            if (null == manifest) {
                return classPath;
            }
            for (Map.Entry<Object, Object> entry : manifest
                    .getMainAttributes().entrySet()) {
                if (entry.getKey().toString().equals(CLASS_PATH_ATTR)) {
                    if (log.isFinestEnabled()) {
                        log.finest("Returning " + entry.getValue());
                    }
                    classPath = (String) entry.getValue();
                    break;
                }
            }
        } catch (IOException e) {
            log.warn("Not able to read from "
                    + file.getAbsolutePath(), e);
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                    log.error(
                            "CustomClassLoadingUtil: Error closing JAR "
                                    + file, e);
                }
            }
        }

        return classPath;
    }
}
