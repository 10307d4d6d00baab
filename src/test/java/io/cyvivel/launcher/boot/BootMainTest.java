/*
 * Tests BootMain end to end against a local artifact repository. Class setup publishes launcher
 * versions 1.0 and 2.0 into a temporary folder with stubs/publish, then runs stubs/Repository.java
 * as a child process and reads the port it prints. Before each test, user.home points at a fresh
 * folder, the boot properties are set and System.out is captured, so assertions can look for the
 * "Launcher from <jar>" line that the started jar prints. The cache helper seeds .cyvivel with a
 * copied jar and a .version file naming it, and tearDown restores stdout and user.home and clears
 * the property of every Options constant.
 */
package io.cyvivel.launcher.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootMainTest {

    private static final String PREFIX = "io.cyvivel.launcher.boot.";
    private static final String JAR1 = "io.cyvivel.launcher.load-1.0.jar";
    private static final String JAR2 = "io.cyvivel.launcher.load-2.0.jar";

    @ClassRule
    public static TemporaryFolder repo = new TemporaryFolder();
    private static Process server;
    private static String baseurl;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private Path cyvivel;
    private final String userHome = System.getProperty("user.home");
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void startRepository() throws Exception {
        for (String version : new String[] {"1.0", "2.0"}) {
            // Setup fails unless each publish run exits with 0.
            assertEquals(0, new ProcessBuilder("bash", "stubs/publish", version, repo.getRoot().getPath())
                .inheritIO().start().waitFor());
        }
        server = new ProcessBuilder(java(), "stubs/Repository.java", "0", repo.getRoot().getPath()).start();
        // Blocks until the repository prints its first line, which is the port it bound;
        // Repository prints that only after its server has started.
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // This path must match the context that Repository serves.
        baseurl = "http://localhost:" + port + "/service/local/artifact/maven/content";
    }

    @AfterClass
    public static void stopRepository() {
        server.destroy();
    }

    @Before
    public void setUp() {
        // BootMain's .cyvivel folder then lands inside the temporary home, which is why cyvivel is
        // resolved from it below.
        System.setProperty("user.home", home.getRoot().getPath());
        System.setProperty(PREFIX + "baseurl", baseurl);
        System.setProperty(PREFIX + "debug", "true");
        System.setOut(new PrintStream(out, true));
        cyvivel = home.getRoot().toPath().resolve(".cyvivel");
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        System.setProperty("user.home", userHome);
        for (Options option : Options.values()) {
            System.clearProperty(PREFIX + option.name());
        }
    }

    @Test
    public void firstStartDownloadsRecordsAndStartsLauncherWithArguments() throws Exception {
        BootMain.main("hello", "world");
        assertTrue(out.toString(), out.toString().contains(
            "Launcher from " + cyvivel.resolve(JAR2) + " with arguments: hello world"));
        assertEquals(JAR2, version());
        // The Last-Modified header carries whole seconds, so the published time is rounded down to
        // match, for example 1234567 ms becomes 1234000.
        assertEquals(published("2.0").lastModified() / 1000 * 1000, cyvivel.resolve(JAR2).toFile().lastModified());
    }

    @Test
    public void laterStartUsesRecordedJarWithoutAskingRepository() throws Exception {
        cache("1.0", JAR1);
        // Port 1 is unreachable, so the test can only pass if no request is made when .version
        // names an existing jar.
        System.setProperty(PREFIX + "baseurl", "http://localhost:1/unreachable");
        assertStarts(JAR1);
    }

    @Test
    public void updateDownloadsNewJarThenUsesCachedOne() throws Exception {
        cache("1.0", JAR1);
        System.setProperty(PREFIX + "update", "true");
        assertStarts(JAR2);
        assertTrue(out.toString().contains("Downloading " + JAR2));
        assertEquals(JAR2, version());
        // Clears the captured output so the next check sees only the second run.
        out.reset();
        assertStarts(JAR2);
        assertTrue(out.toString().contains("Using cached " + JAR2));
    }

    @Test
    public void failedUpdateFallsBackToNewestCachedJar() throws Exception {
        cache("1.0", "old-launcher.jar");
        cache("2.0", "new-launcher.jar");
        // With no .version, the boot has to choose among the cached jars.
        Files.delete(cyvivel.resolve(".version"));
        // Setting the old jar's time a minute ahead makes it the newest by modification time, so
        // the expected pick shows the choice goes by time, not by name or version.
        cyvivel.resolve("old-launcher.jar").toFile().setLastModified(System.currentTimeMillis() + 60000);
        // No such artifact is published, so the repository answers 404.
        System.setProperty(PREFIX + "artifact", "missing");
        assertStarts("old-launcher.jar");
        assertTrue(out.toString().contains("Not Found!"));
        HttpServer cut = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cut.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"cut-launcher.jar\"");
            // The response announces 2 bytes but writes only 1, a cut download that must not be
            // kept as cut-launcher.jar.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write(1);
            exchange.close();
        });
        cut.start();
        System.setProperty(PREFIX + "baseurl", "http://localhost:" + cut.getAddress().getPort() + "/");
        out.reset();
        assertStarts("old-launcher.jar");
        cut.stop(0);
        assertFalse(cyvivel.resolve("cut-launcher.jar").toFile().exists());
    }

    @Test
    public void unusableVersionFileLeadsToDownload() throws Exception {
        // The jar is copied outside .cyvivel and .version records a path that leaves the folder;
        // the test expects this record to be ignored and 2.0 to be downloaded.
        cache("1.0", "../" + JAR1);
        assertStarts(JAR2);
        // A .version naming a file that does not exist should fall back to the jar already cached.
        Files.write(cyvivel.resolve(".version"), "gone-launcher.jar".getBytes(StandardCharsets.UTF_8));
        assertStarts(JAR2);
        assertTrue(out.toString().contains("Using cached " + JAR2));
    }

    @Test
    public void settingsComeFromPropertyElseEnvironmentElseDefault() throws Exception {
        // Uses a separate JVM because environment variables can only be set for a child process;
        // this requires compiled classes in target/classes.
        ProcessBuilder boot = new ProcessBuilder(java(), "-cp", "target/classes", "-Duser.home=" + home.getRoot(),
            "-D" + PREFIX + "debug=false", BootMain.class.getName(), "hi");
        // The debug property says false while the environment says true. With stderr merged in, a
        // first line that is the launcher's shows that the property won.
        boot.environment().put("IO_CYVIVEL_LAUNCHER_BOOT_DEBUG", "true");
        boot.environment().put("IO_CYVIVEL_LAUNCHER_BOOT_BASEURL", baseurl);
        // No property is set for these two, so the environment supplies them and version 1.0 is
        // expected.
        boot.environment().put("IO_CYVIVEL_LAUNCHER_BOOT_VERSION", "1.0");
        Process process = boot.redirectErrorStream(true).start();
        String printed = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertEquals(0, process.waitFor());
        assertEquals("Launcher from " + cyvivel.resolve(JAR1) + " with arguments: hi", printed);
    }

    private void assertStarts(String jar) throws Exception {
        BootMain.main();
        // The trailing space makes the whole jar path match rather than a prefix of a longer name.
        assertTrue(out.toString(), out.toString().contains("Launcher from " + cyvivel.resolve(jar) + " "));
    }

    private void cache(String version, String name) throws Exception {
        Files.createDirectories(cyvivel);
        Files.copy(published(version).toPath(), cyvivel.resolve(name));
        // Records the bare name with no trailing newline, as version() reads it back.
        Files.write(cyvivel.resolve(".version"), name.getBytes(StandardCharsets.UTF_8));
    }

    private String version() throws Exception {
        return new String(Files.readAllBytes(cyvivel.resolve(".version")), StandardCharsets.UTF_8);
    }

    private static File published(String version) {
        // Follows the releases/group/artifact/version layout that Repository resolves.
        return new File(repo.getRoot(), "releases/io/cyvivel/launcher/io.cyvivel.launcher.load/" + version
            + "/io.cyvivel.launcher.load-" + version + ".jar");
    }

    private static String java() {
        return System.getProperty("java.home") + "/bin/java";
    }
}
