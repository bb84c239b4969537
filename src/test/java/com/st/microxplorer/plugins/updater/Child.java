/*
 * Starts the given main class in a separate JVM with that JVM's own java binary, user.home set to
 * the given folder and a class path made of the tests' path plus any URLs of the context class
 * loader. The caller waits on the returned Process and reads stdout and stderr together from the
 * output file.
 */
package com.st.microxplorer.plugins.updater;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * Runs a program of the project in a JVM of its own (for the programs that end with System.exit),
 * with the class path of the tests and a home folder of its own.
 */
public final class Child {

    private Child() {
    }

    /** Starts the main class; its output and errors go to the file. */
    public static Process start(Path home, Path output, Class<?> main, String... args) throws Exception {
        StringJoiner classPath = new StringJoiner(File.pathSeparator).add(System.getProperty("java.class.path"));
        // a launcher that loads the tests itself (JUnit's console launcher) has them on a class loader of its own
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                // Going through toURI decodes escaped characters such as %20, so each entry is a
                // plain file path usable in the -cp value.
                classPath.add(Paths.get(url.toURI()).toString());
            }
        }
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", classPath.toString(), main.getName()));
        command.addAll(Arrays.asList(args));
        // Since stderr is merged into stdout and sent to a file, each start replaces that file's
        // content, so a second start with the same output path drops the first run's text.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
    }
}
