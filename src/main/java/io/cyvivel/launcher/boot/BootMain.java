/*
 * Starts the real launcher: it picks a launcher jar in the .cyvivel folder under the user's home,
 * loads that jar's Main-Class in a new class loader and calls its static main with the same
 * arguments. load tries jars in a fixed order: first the name stored in .version (unless the
 * update option is on), then a fresh download from the artifact service, then the newest cached
 * file whose name matches the launcher pattern. download writes the fetched name into .version, so
 * later starts can reuse the jar without a network call.
 */
package io.cyvivel.launcher.boot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class BootMain {

    @ExcludeFromCodeCoverage
    public static void main(String... args) {
        try {
            // The cast passes the whole array as the single String[] parameter instead of
            // spreading it as varargs.
            getLauncherMain().invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            // Wraps the launcher's own exception rather than the reflection wrapper.
            throw new AssertionError(e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @ExcludeFromCodeCoverage
    static Method getLauncherMain() {
        try {
            return new BootMain().load().getDeclaredMethod("main", String[].class);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }


    Class<?> load() {
        try {
            Path jrhome = Paths.get(System.getProperty("user.home"), ".cyvivel");
            if (!jrhome.toFile().exists()) {
                log("Creating %s", jrhome);
                check(jrhome.toFile().mkdirs(), () -> "Failed to create " + jrhome);
            }

            Path fjar = null;
            Path fversion = jrhome.resolve(".version");

            // With update enabled, .version is ignored and a download is always attempted.
            if (fversion.toFile().exists() && !Options.update.isEnabled()) {
                fjar = resolve(jrhome, fversion);
            }

            // Also downloads when the stored name resolves outside the folder (null) or the jar
            // has been deleted.
            if (fjar == null || !fjar.toFile().exists()) {
                log("Updating launcher...");
                try {
                    fjar = download(jrhome, fversion);
                } catch (BootException e) {
                    log("%s", e.getMessage());
                }
            }

            if (fjar == null || !fjar.toFile().exists()) {
                // findJar gives null when no file matches, and check then aborts with a
                // BootException.
                fjar = findJar(jrhome);
                log("Launcher update failed. Trying to fallback to latest cached: %s", fjar);
                check(fjar != null, () -> "No cached launcher in " + jrhome);
            }

            return loadClass(fjar);

        } catch (IOException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    private Class<?> loadClass(Path fjar) {
        log("Using %s (lastModified: %s)",
            fjar.getFileName(),
            new Date(fjar.toFile().lastModified())
        );
        try (JarFile jar = new JarFile(fjar.toFile())) {
            String maincls = jar.getManifest().getMainAttributes().getValue("Main-Class");
            // The system class loader is the parent. The loader is not closed here because the
            // returned class loads its other classes through it.
            ClassLoader cl = new URLClassLoader(new URL[] {fjar.toUri().toURL()}, ClassLoader.getSystemClassLoader());
            return cl.loadClass(maincls);
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }

    private Path resolve(Path jrhome, Path fversion) throws IOException {
        return resolveInside(jrhome, new String(Files.readAllBytes(fversion), StandardCharsets.UTF_8).trim());
    }

    /**
     * Returns null unless the name lands strictly inside base after normalizing. For example, base
     * /h/.cyvivel with "../x.jar" gives /h/x.jar, which fails startsWith; "." gives the root
     * itself, which is rejected too.
     */
    private static Path resolveInside(Path base, String name) {
        Path root = base.toAbsolutePath().normalize();
        Path p = root.resolve(name).normalize();
        return p.startsWith(root) && !p.equals(root) ? p : null;
    }

    private Path download(Path jrhome, Path fversion) {
        try {

            // With the defaults the query is
            // ?r=releases&g=io.cyvivel.launcher&a=io.cyvivel.launcher.load&v=LATEST&e=jar appended
            // to baseurl.
            String surl = String.format(
                "%s?r=%s&g=%s&a=%s&v=%s&e=jar",
                Options.baseurl.get(),
                Options.repo.get(),
                Options.group.get(),
                Options.artifact.get(),
                Options.version.get()
            );

            URL url = new URL(surl);
            log("Checking %s", url);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // getResponseCode sends the request. Only 404 is treated as absent; any other code
            // goes on, and the next check fails if no Content-Disposition header came back.
            int rc = con.getResponseCode();
            if (rc == HttpURLConnection.HTTP_NOT_FOUND) {
                log("Not Found!");
                con.disconnect();
                return null;
            }

            check(con.getHeaderField("Content-Disposition") != null, () -> "No file name in HTTP " + rc);
            // For example, attachment; filename="launcher-1.2.jar" yields launcher-1.2.jar. When
            // the pattern doesn't match, the whole header value is kept as the name.
            String fname = con.getHeaderField("Content-Disposition").replaceFirst(".*filename=\"(.*)\"$", "$1");
            long lastModified = con.getLastModified();

            Path fjar = resolveInside(jrhome, fname);
            if (fjar == null) {
                log("Invalid file name: %s", fname);
                return null;
            }
            // A jar already present under the server's name is reused without writing .version
            // again.
            if (fjar.toFile().exists()) {
                log("Using cached %s", fname);
                con.disconnect();
            } else {
                log("Downloading %s", fname);
                try (InputStream in = con.getInputStream()) {
                    // Files.copy without REPLACE_EXISTING needs a missing target, which the exists
                    // check above ensures. A copy shorter than Content-Length counts as
                    // interrupted. An unknown length reads as -1, so the copy passes.
                    if (Files.copy(in, fjar) < con.getContentLengthLong()) {
                        throw new IOException("Download of " + fname + " interrupted");
                    }
                } catch (IOException e) {
                    // Removes the partial file so neither this branch nor findJar picks it up
                    // later.
                    Files.deleteIfExists(fjar);
                    throw e;
                }
                // Stamps the server's Last-Modified time so findJar's newest-first order follows
                // that time and not the download time.
                fjar.toFile().setLastModified(lastModified);
                Files.write(fversion, fname.getBytes(StandardCharsets.UTF_8));
            }

            return fjar;

        } catch (IOException e) {
            throw new BootException(e);
        }
    }

    private Path findJar(Path jrhome) {
        try (Stream<Path> files = Files.list(jrhome)) {
            // matches needs the whole name to fit, so any name containing "launcher" and ending in
            // "jar", such as launcher-2.jar, qualifies. The newest by modification time wins.
            return files
                        .filter(p -> p.toFile().getName().matches(".*launcher.*jar"))
                        .sorted(Collections.reverseOrder(Comparator.comparingLong(BootMain::lastModified)))
                        .findFirst()
                        .orElse(null);
        } catch (IOException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    private void log(String msg, Object... args) {
        if (Options.debug.isEnabled()) {
            System.out.printf("[BOOT] %s%n", String.format(msg, args));
        }
    }

    private static long lastModified(Path path) {
        return path.toFile().lastModified();
    }

    /**
     * The message supplier runs only when the check fails.
     */
    private static void check(boolean condition, Supplier<String> msg) {
        if (!condition) throw new BootException(msg.get());
    }

}
